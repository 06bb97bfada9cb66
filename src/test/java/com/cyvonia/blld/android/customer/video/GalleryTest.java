package com.cyvonia.blld.android.customer.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.Screens;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.video.activity.MediaGalleryActivity;
import com.cyvonia.blld.android.customer.video.activity.VideoPlayerActivity;
import com.cyvonia.blld.android.customer.video.adapter.ImageScaleAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import standin.host.Host;

public class GalleryTest extends AppTest {

	@Before
	public void grant() {
		// Location and storage permissions are granted before each test, so the device screens and
		// the downloads run without stopping at a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The device's media in the gallery, a page each: its picture downloaded and shown, its video with a play button. */
	@Test
	public void devicePicturesOpenInTheGallery() {
		Host host = deviceGallery();
		ViewPager pages = view(host, R.id.viewpager);
		pages.setCurrentItem(0);
		host.settle();
		assertEquals("1/2", ((TextView) view(host, R.id.tv_title)).getText().toString());
		File picture = new File(FileUtils.getImagePath(), "fd1pic.cam");
		// The picture first has to be downloaded into the image folder. Then the page's
		// `ImageView` has to hold a decoded bitmap of the expected width. Each of these waits is
		// given up to 5000 ms.
		host.until(picture::isFile, 5000);
		// the device's picture is 160×120
		host.until(() -> shownWidth(host) == 160, 5000);
		pages.setCurrentItem(1);
		host.settle();
		assertEquals("2/2", ((TextView) view(host, R.id.tv_title)).getText().toString());
		// The second page is the video injected by `deviceGallery`. Its page shows the play
		// button.
		assertEquals(View.VISIBLE, page(host).findViewById(R.id.img_play).getVisibility());
		host.click(view(host, R.id.rl_back));
		// Back closes the gallery and leaves the device detail screen on top.
		host.top(DeviceDetailActivity.class);
	}

	/** A video of the device plays from the store: the player asks for its download url. */
	@Test
	public void deviceVideoPlaysFromTheStore() {
		Host host = deviceGallery();
		ViewPager pages = view(host, R.id.viewpager);
		pages.setCurrentItem(1);
		host.settle();
		host.click(page(host).findViewById(R.id.img_play));
		VideoPlayerActivity player = host.top(VideoPlayerActivity.class);
		VideoView video = all(player.getWindow().getDecorView(), VideoView.class).get(0);
		String key;
		synchronized (backend.db) {
			// The file row is read under the db's monitor. The expected player path is the backend
			// base plus `/files/get/` plus that row's key.
			key = backend.db.find("files", "fileid", "fvideo").getString("key");
		}
		assertEquals(backend.base + "/files/get/" + key, shadowOf(video).getVideoPath());
	}

	/** The gallery that may delete: the page shown goes, the rest come back to the screen that opened it. */
	@Test
	public void deletingLeavesTheOthers() throws Exception {
		ArrayList<PicInfo> pictures = new ArrayList<>();
		for (String name : new String[] {"a", "b", "c"}) {
			// The same thumbnail is copied into three cache files, giving three distinct paths
			// "a", "b" and "c".
			File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
			Files.copy(Paths.get("stubs/backend/files/video-thumb.jpg"), file.toPath());
			PicInfo picture = new PicInfo();
			picture.setPath(file.getPath());
			pictures.add(picture);
		}
		Host host = Host.open(new Intent(RuntimeEnvironment.getApplication(), MediaGalleryActivity.class)
				.putExtra("list", pictures).putExtra("offset", 2).putExtra("needdelete", true));
		MediaGalleryActivity gallery = host.top(MediaGalleryActivity.class);
		assertEquals("3/3", ((TextView) view(host, R.id.tv_title)).getText().toString());
		// Deleting the shown page, "c", leaves two, and the title becomes "2/2".
		host.click(view(host, R.id.rl_operate));
		assertEquals("2/2", ((TextView) view(host, R.id.tv_title)).getText().toString());
		host.click(view(host, R.id.rl_back));
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		// The result list holds "a" and "b" in order, so index 1 is the path of the second
		// original picture.
		ArrayList<PicInfo> left = (ArrayList<PicInfo>) shadowOf(gallery).getResultIntent().getSerializableExtra("list");
		assertEquals(2, left.size());
		assertEquals(pictures.get(1).getPath(), left.get(1).getPath());
	}

	/** Device 1号空压机 (with a picture and, added here, a video), its pictures' carousel tapped. */
	private Host deviceGallery() {
		// A media entry that pairs the thumbnail `fvideothumb` with the video `fvideo` is appended
		// to device d1's media before the app launches. The app's first fetch of the device
		// therefore lists a picture and this video, two pages in all.
		JSONObject video = new JSONObject();
		video.put("id", "fvideothumb");
		video.put("videoid", "fvideo");
		video.put("length", 3000);
		synchronized (backend.db) {
			backend.db.find("devices", "id", "d1").getJSONArray("media").add(video);
		}
		Host host = launchAs("u1");
		DeviceDetailActivity detail = Screens.device(host, "1号空压机");
		// The first shown `ImageView` with id `imageview` on the device screen opens the gallery.
		host.click(all(detail.getWindow().getDecorView(), ImageView.class).stream()
				.filter(image -> image.getId() == R.id.imageview && image.isShown()).findFirst().get());
		host.top(MediaGalleryActivity.class);
		return host;
	}

	/** The page the gallery shows. */
	private static View page(Host host) {
		ViewPager pages = view(host, R.id.viewpager);
		return ((ImageScaleAdapter) pages.getAdapter()).getPrimaryItem();
	}

	/** The width of the picture the page shows. */
	private static int shownWidth(Host host) {
		ImageView picture = page(host).findViewById(R.id.pv);
		// Gives 0 until the page holds a `BitmapDrawable`, so a wait on a width keeps polling
		// while the picture is still loading.
		return picture.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() : 0;
	}
}

/*
 * Seeds the media library with a camera photo, a camera video and a screenshot, opens the picker
 * from the chat tools, and sends the photo and video from the Camera album. It then waits for
 * three uploaded rows with the upload service stopped. The video's row is checked by MD5 against
 * the file on disk, and the picture rows are checked by size.
 */
package com.cyvonia.blld.android.customer.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.Screens;
import com.cyvonia.blld.android.customer.picture.activity.PhotoActivity;
import com.cyvonia.blld.android.customer.picture.service.UploadPicService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.host.Host;

public class PhotoPickUploadTest extends AppTest {

	/** From the camera album: a photo (compressed to fit 1080×720) and a video over 10 MiB (re-encoded). */
	@Test
	public void pickedPhotoAndVideoAreCompressedAndUploaded() throws Exception {
		Album.install();
		// The screenshot lies in a second folder, so choosing the Camera album must shrink the
		// grid from 3 items to 2.
		Album.photo("DCIM/Camera", "IMG_0001.jpg", 2000, 1500, 1700000300);
		// 11 << 20 bytes is 11 MiB.
		File video = Album.video("DCIM/Camera", "VID_0002.mp4", 11 << 20, 3000, Color.RED, 1700000200);
		Album.photo("Pictures/Screenshots", "Screenshot_0003.jpg", 720, 1280, 1700000100);
		Host host = Screens.chat(launchAs("u1"));
		Screens.chatTool(host, 0);
		host.top(PhotoActivity.class);
		GridView grid = view(host, R.id.multiple_photo_grid);
		assertEquals(3, grid.getAdapter().getCount());

		host.click(view(host, R.id.chose_lay));
		ListView albums = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.dir_list);
		pick(host, albums, "Camera");
		assertEquals("Camera", ((TextView) view(host, R.id.chose)).getText().toString());
		assertEquals(2, grid.getAdapter().getCount());
		tick(host, grid, 0);
		tick(host, grid, 1);
		assertEquals("完成(2/9)", ((TextView) view(host, R.id.preview)).getText().toString());
		host.click(view(host, R.id.preview));

		// Three rows: the photo, the video and a picture from the video, which must be 320×240.
		// The upload service must also have stopped.
		host.until(() -> Screens.uploaded(backend).size() == 3 && host.service(UploadPicService.class) == null, 20000);
		List<List<Integer>> pictures = new ArrayList<>();
		for (JSONObject row : Screens.uploaded(backend)) {
			if (row.getString("name").endsWith(".mp4")) {
				assertEquals(Screens.md5(video), row.getString("md5"));
			} else {
				pictures.add(Screens.size(backend, row));
			}
		}
		// the photo, 2000×1500, decoded at half size: within 1080×720 no more; the video's middle frame
		assertTrue(pictures.contains(Arrays.asList(1000, 750)));
		assertTrue(pictures.contains(Arrays.asList(320, 240)));
	}

	/**
	 * Builds the item view for the position from the adapter and taps its toggle button.
	 */
	private static void tick(Host host, GridView grid, int position) {
		View item = grid.getAdapter().getView(position, null, grid);
		host.click(item.findViewById(R.id.toggle_button));
	}
}

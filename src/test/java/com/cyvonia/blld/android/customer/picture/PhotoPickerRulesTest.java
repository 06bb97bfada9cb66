/*
 * Tests two rules of the photo picker. The first opens the picker directly with max_num 2 and
 * pic_num 1, then ticks grid items and checks the done label, the toast and the returned paths.
 * The second sends two videos from a chat and matches each message's thumbnail colour against its
 * video. It uses the files' MD5s to lead each backend row back to the colour the video was made
 * with.
 */
package com.cyvonia.blld.android.customer.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.Screens;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.picture.activity.PhotoActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.service.UploadPicService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.host.Host;

public class PhotoPickerRulesTest extends AppTest {

	/** With room for one more (2 at most, 1 held): a second pick is refused until the first is taken back. */
	@Test
	public void picksAreLimitedToTheRoomLeft() throws Exception {
		Album.install();
		Album.photo("DCIM/Camera", "IMG_0001.jpg", 64, 48, 1700000300);
		Album.photo("DCIM/Camera", "IMG_0002.jpg", 64, 48, 1700000200);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// max_num 2 with pic_num 1 leaves room for one pick, so the label counts against 1 and
		// reads 1/1 after the first tick.
		Host host = Host.open(new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
				.putExtra("max_num", 2).putExtra("pic_num", 1));
		PhotoActivity picker = host.top(PhotoActivity.class);
		GridView grid = view(host, R.id.multiple_photo_grid);
		TextView done = view(host, R.id.preview);

		tick(host, grid, 0);
		assertEquals("完成(1/1)", done.getText().toString());
		// The second tick is refused: the toast names the total of 2, the toggle is left unchecked
		// and the count stays 1/1.
		ToggleButton second = tick(host, grid, 1);
		assertEquals("最多只能选2张", lastToast());
		assertFalse(second.isChecked());
		assertEquals("完成(1/1)", done.getText().toString());
		// Unticking item 0 frees the room, so ticking item 1 then succeeds and the result holds
		// only IMG_0002.jpg.
		tick(host, grid, 0);
		assertEquals("完成(0/1)", done.getText().toString());
		tick(host, grid, 1);
		host.click(done);
		ArrayList<PicInfo> picked = (ArrayList<PicInfo>) shadowOf(picker).getResultIntent().getSerializableExtra("paths");
		assertEquals(1, picked.size());
		assertTrue(picked.get(0).getPath().endsWith("IMG_0002.jpg"));
	}

	/** Two videos sent at once: each message gets its own video's thumbnail (its middle frame). */
	@Test
	public void eachVideoKeepsItsOwnThumbnail() throws Exception {
		Album.install();
		// The lengths 64 << 10 and 65 << 10 differ, so the two files' MD5s can tell the videos
		// apart in the backend.
		File red = Album.video("DCIM/Camera", "VID_0001.mp4", 64 << 10, 2000, Color.RED, 1700000300);
		File blue = Album.video("DCIM/Camera", "VID_0002.mp4", 65 << 10, 2000, Color.BLUE, 1700000200);
		Map<String, Integer> colours = new HashMap<>();
		colours.put(Screens.md5(red), Color.RED);
		colours.put(Screens.md5(blue), Color.BLUE);
		Host host = Screens.chat(launchAs("u1"));
		Screens.chatTool(host, 0);
		host.top(PhotoActivity.class);
		GridView grid = view(host, R.id.multiple_photo_grid);
		tick(host, grid, 0);
		tick(host, grid, 1);
		host.click(view(host, R.id.preview));
		// Four uploads must appear, and the upload service must have stopped, within 20 seconds.
		host.until(() -> Screens.uploaded(backend).size() == 4 && host.service(UploadPicService.class) == null, 20000);

		List<PicInfo> videos = new ArrayList<>();
		// Messages that carry a picInfo are the video messages here, and there must be exactly
		// two.
		for (ChatBean message : Screens.messages(host)) {
			if (message.picInfo != null) {
				videos.add(message.picInfo);
			}
		}
		assertEquals(2, videos.size());
		// after the upload each message names its video and its thumbnail by their ids in the store
		for (PicInfo video : videos) {
			// The message's file id leads to the backend row, and that row's MD5 leads back to the
			// colour the video was made with.
			int colour = colours.get(row(video.getFileId()).getString("md5"));
			// The thumbnail is read from the backend's store under its id. The red and blue of
			// pixel (5,5) must each be within 40 of the video's colour.
			int pixel = BitmapFactory.decodeFile(new File(backend.store, video.thumbId).getPath()).getPixel(5, 5);
			assertEquals(Color.red(colour), Color.red(pixel), 40);
			assertEquals(Color.blue(colour), Color.blue(pixel), 40);
		}
	}

	private JSONObject row(String fileId) {
		synchronized (backend.db) {
			return backend.db.find("files", "fileid", fileId);
		}
	}

	/**
	 * Returns the toggle so that a test can see whether the tap left it checked.
	 */
	private static ToggleButton tick(Host host, GridView grid, int position) {
		View item = grid.getAdapter().getView(position, null, grid);
		ToggleButton toggle = item.findViewById(R.id.toggle_button);
		host.click(toggle);
		return toggle;
	}
}

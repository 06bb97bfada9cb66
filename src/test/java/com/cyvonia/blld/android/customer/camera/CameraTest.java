package com.cyvonia.blld.android.customer.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.camera.activity.VideoCameraActivity;
import com.cyvonia.blld.android.customer.file.Screens;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.service.UploadPicService;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.host.Host;

public class CameraTest extends AppTest {

	/** A shot in the chat's camera (640×480, held upright: EXIF says turn 90°) arrives in the store upright. */
	@Test
	public void photoIsTakenCompressedAndUploaded() {
		Host host = Screens.chat(launchAs("u1"));
		Screens.chatTool(host, 1);
		host.top(VideoCameraActivity.class);
		host.click(view(host, R.id.img_camera));
		host.click(view(host, R.id.submit_text));
		host.top(ChatActivity.class);
		// Waits for both the stored row and the stopped service, for up to 10000 ms, so that the
		// assertion runs only after the upload has fully ended.
		host.until(() -> Screens.uploaded(backend).size() == 1 && host.service(UploadPicService.class) == null, 10000);
		// Screens.size decodes only the bounds of the stored file. Expecting width 480 and height
		// 640 means the 640×480 shot was turned by its EXIF rotation of 90°.
		assertEquals(Arrays.asList(480, 640), Screens.size(backend, Screens.uploaded(backend).get(0)));
	}

	/** A short video in the chat's camera: recorded (720×480), its first frame the thumbnail, both uploaded. */
	@Test
	public void videoIsRecordedAndUploadedWithItsThumbnail() throws Exception {
		Host host = Screens.chat(launchAs("u1"));
		Screens.chatTool(host, 1);
		host.top(VideoCameraActivity.class);
		// Switches to video mode first. After that, the first shutter click starts recording and
		// the second stops it.
		host.click(view(host, R.id.tv_mode_video));
		host.click(view(host, R.id.img_camera));
		// The record timer shows only while recording, so this proves the first click started it.
		assertEquals(View.VISIBLE, view(host, R.id.tv_record_time).getVisibility());
		host.click(view(host, R.id.img_camera));
		host.click(view(host, R.id.submit_text));
		host.top(ChatActivity.class);
		// Two stored rows are expected: the video and its thumbnail.
		host.until(() -> Screens.uploaded(backend).size() == 2 && host.service(UploadPicService.class) == null, 10000);
		// The newest message in the chat's list is the video just sent.
		PicInfo video = Screens.messages(host).get(Screens.messages(host).size() - 1).picInfo;
		assertEquals(1, video.mediaType);
		// Requires a duration of at least 1000, however long the recording actually ran.
		assertTrue(video.duration >= 1000);
		// The thumbnail is the stored row whose name ends in ".cam". Its 720×480 bounds match the
		// recorded frame.
		assertEquals(Arrays.asList(720, 480), Screens.size(backend, Screens.uploaded(backend, ".cam")));
		JSONObject mp4 = Screens.uploaded(backend, ".mp4");
		byte[] head = Files.readAllBytes(new File(backend.store, mp4.getString("fileid")).toPath());
		// Bytes 4 to 7 of an MP4 file hold the type of its first box, "ftyp", so this checks that
		// the stored upload is a real MP4.
		assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
	}
}

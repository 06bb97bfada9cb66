/*
 * Opens the inspection camera with a picture name, takes a shot and submits it. The shot must land
 * in the app's waiting-upload image folder under that exact name, as a decodable image whose EXIF
 * orientation is ROTATE_90. Submitting must return RESULT_OK with the same picture name.
 */
package com.cyvonia.blld.android.customer.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.picture.activity.CaptureInspectionActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.host.Host;

public class CaptureInspectionTest extends AppTest {

	@Test
	public void shotIsSavedUnderItsNameAndReturned() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureInspectionActivity.class)
				.putExtra("picname", "inspect1.cam");
		Host host = Host.open(intent);
		CaptureInspectionActivity camera = host.top(CaptureInspectionActivity.class);
		host.click(view(host, R.id.img_camera));
		// The file keeps the name from the intent exactly, .cam ending included.
		File shot = new File(FileUtils.getWaitUpImagePathDir(FileUtils.waitImgPathDir), "inspect1.cam");
		assertTrue(shot.isFile());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Decoding only the bounds reads the header without building a bitmap; a width above zero
		// shows that the file is an image.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(shot.getPath(), bounds);
		assertTrue(bounds.outWidth > 0);
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
				new ExifInterface(shot.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		host.click(view(host, R.id.submit_text));
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertEquals("inspect1.cam", shadowOf(camera).getResultIntent().getStringExtra("picname"));
	}
}

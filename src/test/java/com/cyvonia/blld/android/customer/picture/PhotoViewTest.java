/*
 * Tests the full-size picture viewer in four ways. The avatar opened from settings is downloaded,
 * shown, zoomed and closed. A broken download is tried again on reopen. A local photo with EXIF
 * rotation is shown turned. A deleted picture is left out of the returned list. Permissions are
 * granted before each test. The helpers read the shown bitmap and the image matrix's x scale, and
 * make taps as down and up events in the image's middle.
 */
package com.cyvonia.blld.android.customer.picture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.Screens;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.picture.activity.PhotoFilterActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.module.set.activity.SetActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import standin.host.Host;

public class PhotoViewTest extends AppTest {

	@Before
	public void grant() {
		// Granted on the application before each test starts any screen.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
	}

	/** The big avatar: its original (800×600) is downloaded and shown; a double tap zooms (×1.75), a tap closes. */
	@Test
	public void avatarOriginalIsDownloadedZoomedAndClosed() throws Exception {
		Host host = settings();
		host.click(view(host, R.id.user_face));
		host.top(PhotoFilterActivity.class);
		// The original lands in the image folder as original_fphoto.cam. The test waits up to 5
		// seconds for it and then checks its MD5.
		File original = new File(FileUtils.getImagePath(), "original_fphoto.cam");
		host.until(original::isFile, 5000);
		assertEquals("5A840520B8A60CFCDC840B674E83A18E", Screens.md5(original));
		ImageView image = view(host, R.id.image_detail_image);
		// The test waits until the shown bitmap is 800 wide, the original's width, and then checks
		// that its height is 600.
		host.until(() -> shown(image).getWidth() == 800, 5000);
		assertEquals(600, shown(image).getHeight());

		// Two taps 150 ms apart make a double tap, which must scale the matrix to 1.75 times its
		// earlier x scale.
		float before = scale(image);
		long now = SystemClock.uptimeMillis();
		tap(image, now);
		tap(image, now + 150);
		assertEquals(1.75f * before, scale(image), 0.01f);
		host.settle();
		// After settling, a single tap closes the viewer, so settings must be on top again.
		tap(image, SystemClock.uptimeMillis());
		host.settle();
		host.top(SetActivity.class);
	}

	/** An original whose download broke off is asked for again when the avatar is opened again. */
	@Test
	public void brokenDownloadIsTriedAgainOnReopen() throws Exception {
		Host host = settings();
		synchronized (backend.db) {
			// dropafter is put on fphoto's row before the avatar is opened. The first open must
			// end in the download-failed toast.
			backend.db.find("files", "fileid", "fphoto").put("dropafter", 3000);
		}
		host.click(view(host, R.id.user_face));
		host.until(() -> "图片下载失败".equals(lastToast()), 5000);
		host.back();
		// Opening again must start a fresh download that ends with the full 800-wide original
		// shown.
		host.click(view(host, R.id.user_face));
		ImageView image = view(host, R.id.image_detail_image);
		host.until(() -> shown(image).getWidth() == 800, 5000);
	}

	/** A photo whose EXIF says "turned 90°" is shown turned upright. */
	@Test
	public void photoIsShownAsItsExifTurnsIt() throws Exception {
		// A 64×48 photo marked ROTATE_90 must be shown 48 wide and 64 tall.
		File photo = Album.photo("DCIM/Camera", "IMG_0001.jpg", 64, 48, 1700000000);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// Only the path and name are set on the picture; it carries no file id.
		PicInfo picture = new PicInfo();
		picture.setPath(photo.getPath());
		picture.setPicName(photo.getName());
		ArrayList<PicInfo> pictures = new ArrayList<>();
		pictures.add(picture);
		Host host = Host.open(new Intent(RuntimeEnvironment.getApplication(), PhotoFilterActivity.class).putExtra("image_urls", pictures));
		ImageView image = view(host, R.id.image_detail_image);
		assertEquals(48, shown(image).getWidth());
		assertEquals(64, shown(image).getHeight());
	}

	/** Deleting (when the caller allows it) drops the picture from the list the viewer returns. */
	@Test
	public void deletedPictureIsLeftOutOfTheResult() {
		// Two pictures with deletion allowed; the title shows position over count, 1/2.
		Host host = Host.open(viewer(true, "fphoto", "fvideothumb"));
		PhotoFilterActivity viewer = host.top(PhotoFilterActivity.class);
		assertEquals("1/2", ((TextView) view(host, R.id.photo_filter_title_text)).getText().toString());
		host.click(view(host, R.id.photo_filter_delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals("1/1", ((TextView) view(host, R.id.photo_filter_title_text)).getText().toString());
		host.back();
		ArrayList<PicInfo> left = (ArrayList<PicInfo>) shadowOf(viewer).getResultIntent().getSerializableExtra("piclist");
		assertEquals(1, left.size());
		assertEquals("fvideothumb", left.get(0).getFileId());
	}

	/** u1, whose avatar is the photo fphoto, on the settings screen (My, 设置). */
	private Host settings() {
		synchronized (backend.db) {
			// The avatar is set in the database before launch, so the settings screen shows
			// fphoto.
			backend.db.find("users", "userid", "u1").put("headfileid", "fphoto");
		}
		Host host = launchAs("u1");
		// Child 2 of the bottom bar is the My tab.
		host.click(((ViewGroup) view(host, R.id.cbl_bottom_lay)).getChildAt(2));
		host.click(view(host, R.id.setting_lay));
		host.top(SetActivity.class);
		return host;
	}

	private static Intent viewer(boolean canDelete, String... fileIds) {
		ArrayList<PicInfo> pictures = new ArrayList<>();
		for (String fileId : fileIds) {
			// Each picture is built from its file id alone by the app's ImageUtils.
			pictures.add(ImageUtils.buildPicInfo(fileId));
		}
		return new Intent(RuntimeEnvironment.getApplication(), PhotoFilterActivity.class)
				.putExtra("image_urls", pictures).putExtra("image_index", 0).putExtra("is_self_can_del", canDelete);
	}

	private static Bitmap shown(ImageView image) {
		// Casts to BitmapDrawable, so any other drawable fails the check with a
		// ClassCastException.
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private static float scale(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// MSCALE_X of the image matrix is the horizontal zoom.
		return values[Matrix.MSCALE_X];
	}

	/** A finger down and up (50 ms later) in the image's middle, at the time. */
	private static void tap(ImageView image, long now) {
		// The middle of the view in its own coordinates.
		float x = image.getWidth() / 2f;
		float y = image.getHeight() / 2f;
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}

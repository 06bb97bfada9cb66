/*
 * Exercises the settings screen reached from the My tab: the auto-download switch, changing the
 * avatar through the album or camera, and opening the avatar big. Each test adds the user and
 * opens the screen through openSettings, which grants storage and camera permissions before
 * launch. The avatar tests go through changeAvatar. It answers the app's outgoing album or camera
 * intent with a function the test supplies and submits the crop. It then waits until the app's
 * self user has a new header file id, and checks that id against the backend's users and files
 * rows.
 */
package com.cyvonia.blld.android.customer.module.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.main.MainScreenBase;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.module.set.activity.ImageProcessingActivity;
import com.cyvonia.blld.android.customer.module.set.activity.SetActivity;
import com.cyvonia.blld.android.customer.picture.activity.PhotoFilterActivity;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.widget.SlipButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.function.Function;

import standin.host.Host;

public class SettingsTest extends MainScreenBase {

	/** The user's settings screen, opened from the My tab; the user granted the storage permissions. */
	private Host openSettings() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		Host host = launchAs(USER);
		// Tab index 2 is the My tab, which holds the settings row.
		host.click(tab(host.top(CBLActivity.class), 2));
		host.click(view(host, R.id.setting_lay));
		host.top(SetActivity.class);
		return host;
	}

	/**
	 * Writes a 300×200 picture of one colour as a JPEG at quality 95 and closes the stream itself,
	 * so callers never close it. A close failure fails the test.
	 */
	private static void writePicture(OutputStream out, int color) {
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		try {
			out.close();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A missing parent directory shows up as FileNotFoundException and fails the test, so callers
	 * create the DCIM folder first.
	 */
	private static void writePicture(File file, int color) {
		try {
			writePicture(new FileOutputStream(file), color);
		} catch (FileNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Picks the avatar dialog's button; the other app (album or camera) answers what it was asked;
	 * the picture is cropped and saved; returns when the upload gave the user a new avatar.
	 */
	private String changeAvatar(Host host, int button, Function<Intent, Intent> otherApp) throws Exception {
		host.click(view(host, R.id.modify_avatar_lay));
		host.click(ShadowDialog.getLatestDialog().findViewById(button));
		host.top(ImageProcessingActivity.class);
		// The first intent sent outside the app is the pick or capture the chosen button started.
		// It is answered with RESULT_OK and whatever the test's function returns, which is null
		// for the camera.
		Intent asked = host.outside.get(0);
		host.answer(asked, Activity.RESULT_OK, otherApp.apply(asked));
		host.click(view(host, R.id.tv_submit));
		host.top(SetActivity.class);
		// The self user's header file id stays empty until the upload has given a new one, so this
		// polls for up to 10 seconds.
		host.until(() -> !"".equals(BLApp.getInstance().getSelfUser().headerfileid), 10000);
		String fileId = BLApp.getInstance().getSelfUser().headerfileid;
		// Both rows are read under the database's lock: the user row must point at the new file,
		// and that file's row must be marked stored.
		synchronized (backend.db) {
			assertEquals(fileId, backend.db.find("users", "userid", USER).getString("headfileid"));
			assertTrue(backend.db.find("files", "fileid", fileId).getBooleanValue("stored"));
		}
		return fileId;
	}

	@Test
	public void autoDownloadSwitchIsStored() {
		addUser(4095);
		Host host = openSettings();
		View slip = view(host, R.id.switch_autodownload);
		// A down at (1,1) and an up 50 ms later make one tap, which must turn the switch on both
		// in the app and in the backend.
		long now = SystemClock.uptimeMillis();
		slip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		slip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		host.settle();
		assertTrue(BLApp.getInstance().getAutoDownload());
		synchronized (backend.db) {
			assertTrue(backend.db.find("users", "userid", USER).getBooleanValue("autodownload"));
		}
		// Leaving settings and opening it again proves the switch is drawn from the stored value,
		// not from the view that was tapped.
		host.back();
		host.click(view(host, R.id.setting_lay));
		assertTrue(((SlipButton) view(host, R.id.switch_autodownload)).getStatus());
	}

	@Test
	public void avatarFromAlbumIsCroppedUploadedAndShownInSettingsAndMy() throws Exception {
		addUser(4095);
		Host host = openSettings();
		String avatar = changeAvatar(host, R.id.choose_album, pick -> {
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/garden.jpg");
			picked.getParentFile().mkdirs();
			writePicture(picked, Color.GREEN);
			return new Intent().setData(Uri.fromFile(picked));
		});
		assertTrue(stored(avatar, Color.GREEN));
		// The thumbnail is polled for up to 5 seconds. After going back, the My tab's own face
		// view must show the same file.
		host.until(() -> showsThumbnail(view(host, R.id.user_face), avatar), 5000);
		host.back();
		host.top(CBLActivity.class);
		assertTrue(showsThumbnail(view(host, R.id.user_face), avatar));
	}

	/** An album that answers with an address that names no file: the screen says so, it does not crash. */
	@Test
	public void albumPictureWithoutAFilePathIsReported() {
		addUser(4095);
		Host host = openSettings();
		host.click(view(host, R.id.modify_avatar_lay));
		host.click(ShadowDialog.getLatestDialog().findViewById(R.id.choose_album));
		host.top(ImageProcessingActivity.class);
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/garden.jpg");
		picked.getParentFile().mkdirs();
		writePicture(picked, Color.GREEN);
		Uri shared = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.cyvonia.blld.android.customer.fileprovider", picked);
		host.answer(host.outside.get(0), Activity.RESULT_OK, new Intent().setData(shared));
		assertEquals("未在存储卡中找到这个文件", lastToast());
	}

	/** The camera app writes its picture where the intent says, through the app's file provider. */
	@Test
	public void avatarFromCameraIsCroppedAndUploaded() throws Exception {
		addUser(4095);
		Host host = openSettings();
		String avatar = changeAvatar(host, R.id.choose_cam, capture -> {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
			// The camera writes to the EXTRA_OUTPUT address the app put in the intent and answers
			// with no data, so the app must read the red picture back from that address.
			Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			try {
				writePicture(RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output), Color.RED);
			} catch (FileNotFoundException e) {
				throw new AssertionError(e);
			}
			return null;
		});
		assertTrue(stored(avatar, Color.RED));
		host.until(() -> showsThumbnail(view(host, R.id.user_face), avatar), 5000);
	}

	@Test
	public void tapOnTheAvatarShowsItBig() throws Exception {
		addUser(4095);
		// The blue picture is stored and linked as the user's head file before launch, so settings
		// shows it without any upload.
		String avatar = storePicture("fat2", Color.BLUE);
		synchronized (backend.db) {
			backend.db.find("users", "userid", USER).put("headfileid", avatar);
		}
		Host host = openSettings();
		host.click(view(host, R.id.user_face));
		// The viewer must get a one-item list holding the avatar, index 0 and deletion off. The
		// defaults -1 and true make a missing extra fail these checks.
		PhotoFilterActivity viewer = host.top(PhotoFilterActivity.class);
		@SuppressWarnings("unchecked")
		ArrayList<PicInfo> pictures = (ArrayList<PicInfo>) viewer.getIntent().getSerializableExtra("image_urls");
		assertEquals(avatar, pictures.get(0).getFileId());
		assertEquals(0, viewer.getIntent().getIntExtra("image_index", -1));
		assertFalse(viewer.getIntent().getBooleanExtra("is_self_can_del", true));
	}
}

/*
 * Checks the version check on the about screen, reached from the My tab, against the version
 * object in the backend's settings. checkUpdate stops right after the check tap, so each test then
 * reads the dialog or toast that follows. serverVersion rewrites the number the backend reports,
 * under the database lock. The download test counts the update service's progress broadcasts and
 * opens the saved APK once an install intent has gone out.
 */
package com.cyvonia.blld.android.customer.module.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.main.MainScreenBase;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.module.main.service.UpdateService;
import com.cyvonia.blld.android.customer.module.set.activity.AboutActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import standin.host.Host;

public class UpdateCheckTest extends MainScreenBase {

	/** The about screen, opened from the My tab, after a tap on "check for updates". */
	private Host checkUpdate() {
		Host host = launchAs("u1");
		host.click(tab(host.top(CBLActivity.class), 2));
		host.click(view(host, R.id.about_lay));
		host.top(AboutActivity.class);
		host.click(view(host, R.id.check_update));
		return host;
	}

	/**
	 * Only versionno is replaced; the rest of the version object keeps its seeded values.
	 */
	private void serverVersion(int versionno) {
		synchronized (backend.db) {
			backend.db.settings().getJSONObject("version").put("versionno", versionno);
		}
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
		List<Integer> progress = new ArrayList<>();
		// Registered before the check so that no progress broadcast is missed; -1 marks a
		// broadcast without the progress extra.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(intent.getIntExtra(UpdateService.PROGRESS, -1));
			}
		}, new IntentFilter(UpdateService.UPDATE_FILTER));
		Host host = checkUpdate();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("版本更新", text(dialog, R.id.title));
		assertTrue(text(dialog, R.id.dialog_content).contains("设备详情页加载更快"));
		host.click(dialog.findViewById(R.id.positive));

		// The install intent is the first intent sent outside the app, so its arrival marks the
		// end of the download; the wait allows 10 seconds.
		host.until(() -> !host.outside.isEmpty(), 10000);
		Intent install = host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The last progress report seen must be 100.
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		File apk = new File(Environment.getExternalStorageDirectory(), "/blld/" + UpdateService.APK_NAME);
		// The downloaded file is read as a zip; its assets/version.txt must hold exactly "3
		// 1.0.2".
		try (ZipFile zip = new ZipFile(apk)) {
			assertEquals("3 1.0.2", new String(zip.getInputStream(zip.getEntry("assets/version.txt")).readAllBytes(), "UTF-8"));
		}
		assertFalse(BLApp.getInstance().isDownloadingApk);
	}

	@Test
	public void sameVersionIsLatest() {
		// With the server's number set to 2, the check must end in the already-latest toast
		// instead of a dialog.
		serverVersion(2);
		checkUpdate().until(() -> "您已是最新版本".equals(lastToast()), 5000);
	}

	/** "Later" with the box ticked skips that version only: a newer one is offered again. */
	@Test
	public void skippedVersionIsNotOfferedAgainButANewerOneIs() {
		Host host = checkUpdate();
		Dialog offered = ShadowDialog.getLatestDialog();
		// Ticking the skip box before Later marks that version as skipped. The next check opens no
		// new dialog, so the latest dialog is still the dismissed one.
		host.click(offered.findViewById(R.id.updatedialog_updatepass_layout));
		host.click(offered.findViewById(R.id.negative));
		assertFalse(offered.isShowing());

		host.click(view(host, R.id.check_update));
		assertSame(offered, ShadowDialog.getLatestDialog());

		// With the server's number raised to 4, the offer no longer matches the skipped version,
		// so a new dialog must show.
		serverVersion(4);
		host.click(view(host, R.id.check_update));
		assertNotSame(offered, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}

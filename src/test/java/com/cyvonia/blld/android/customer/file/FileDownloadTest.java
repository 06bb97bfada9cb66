package com.cyvonia.blld.android.customer.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.file.service.FileDownloadService;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.host.Host;

public class FileDownloadTest extends AppTest {
	/**
	 * These names must match the store's rows, because clickable finds the list entry by this
	 * text.
	 */
	private static final String MANUAL = "LG-55A空压机使用说明书.pdf";
	private static final String QUOTE = "SG-2023-015配件报价单.pdf";

	@Before
	public void grant() {
		// Runs before each test, so the permissions are in place before launchAs starts the app.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The device's manual: 615 bytes, sent at 200 bytes a second; the first GET breaks off after 400. */
	@Test
	public void documentDownloadShowsProgressAndResumesAfterABreak() throws Exception {
		setStore("rate", 200);
		// At 200 bytes a second, the first 400 bytes take about two seconds, which leaves time to
		// see the progress while the download runs.
		setStore("dropafter", 400);
		Host host = launchAs("u1");
		Screens.device(host, "1号空压机");
		ListView documents = fileLists(host).get(0);
		final FileBean manual = (FileBean) documents.getAdapter().getItem(0);
		assertEquals(MANUAL, manual.getName());
		assertEquals(5, manual.getStatus());

		host.click(clickable(documents, MANUAL));
		// While running, the progress must lie strictly between 0 and 100. With 400 of 615 bytes
		// it cannot pass about 65.
		host.until(() -> manual.getStatus() == 12 && manual.getProgress() > 0 && manual.getProgress() < 100, 5000);
		host.until(() -> manual.getStatus() == 9, 5000);
		File local = new File(manual.getPath());
		// After the break, the partial file keeps exactly the 400 bytes received.
		assertEquals(400, local.length());

		// the rest only: a GET of the whole file would break off again after 215 bytes
		setStore("dropafter", 215);
		host.click(clickable(documents, MANUAL));
		// Status 4 can only be reached if the app asked for bytes 400 to 614, because a full
		// re-download would stop at 215.
		host.until(() -> manual.getStatus() == 4, 5000);
		// An MD5 over all 615 bytes proves the two parts were joined in order.
		assertEquals("E6B32A950FA7D0187CDD6C3BC7541C98", Screens.md5(local));
		// Lets pending work finish before checking that the service has ended.
		host.settle();
		assertNull(host.service(FileDownloadService.class));
	}

	/** A paper the store has lost: the download fails with the store's reason and ends the service. */
	@Test
	public void fileTheStoreLacksFailsWithItsReason() {
		// Removing path and stored makes the store lack this file's content while its row stays
		// listed.
		synchronized (backend.db) {
			JSONObject quote = backend.db.find("files", "fileid", "fd1quote");
			quote.remove("path");
			quote.remove("stored");
		}
		Host host = launchAs("u1");
		Screens.device(host, "1号空压机");
		// Index 1 is the purchase papers list, which fileLists places after the documents list.
		ListView purchases = fileLists(host).get(1);
		FileBean quote = (FileBean) purchases.getAdapter().getItem(0);
		host.click(clickable(purchases, QUOTE));
		host.until(() -> quote.getStatus() == 9 && host.service(FileDownloadService.class) == null, 5000);
		assertEquals("文件“" + QUOTE + "”下载失败", lastToast());
		// lastToast holds only the newest toast, so showedToast checks that the store's reason was
		// shown as well.
		assertTrue(ShadowToast.showedToast("文件不存在"));
	}

	/**
	 * Writes into the manual's row (fd1manual) under the db lock. The fields used are rate and
	 * dropafter.
	 */
	private void setStore(String field, long value) {
		synchronized (backend.db) {
			backend.db.find("files", "fileid", "fd1manual").put(field, value);
		}
	}

	/** The device detail's lists of files: its documents, its purchase papers. */
	private static List<ListView> fileLists(Host host) {
		List<ListView> lists = new ArrayList<>();
		// Walks every view in the detail window. Both lists share the id file_list, so their order
		// here is the order in which all returns them.
		for (ListView list : all(host.top(DeviceDetailActivity.class).getWindow().getDecorView(), ListView.class)) {
			if (list.getId() == R.id.file_list) {
				lists.add(list);
			}
		}
		return lists;
	}
}

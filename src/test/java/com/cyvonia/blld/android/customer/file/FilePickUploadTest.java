/*
 * Tests the chat's file tool end to end. It writes files into external Documents, opens u1's chat
 * through Screens, picks tool 2, opens the Documents folder and ticks files, then sends. After
 * FileUploadService stops, it compares the chat's file rows with the store's rows for the same
 * files. The second test seeds a file whose content the store already holds and checks that no new
 * store row appears.
 */
package com.cyvonia.blld.android.customer.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.activity.FileActivity;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.file.service.FileUploadService;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.host.Host;

public class FilePickUploadTest extends AppTest {

	@Test
	public void pickedFilesAreUploadedToTheStore() throws Exception {
		File docs = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS);
		docs.mkdirs();
		File record = new File(docs, "检修记录.txt");
		// UTF-8 text with a non-ASCII name and content, and 4096 zero bytes for the sheet, give
		// two files with distinct MD5s.
		Files.write(record.toPath(), "1号空压机 排气温度 92℃".getBytes(StandardCharsets.UTF_8));
		File sheet = new File(docs, "点检表.xls");
		Files.write(sheet.toPath(), new byte[4096]);
		Host host = Screens.chat(launchAs("u1"));
		Screens.chatTool(host, 2);
		host.top(FileActivity.class);
		ListView list = view(host, R.id.local_file_list);
		// Tapping the item layout opens the folder. The separate select layout ticks a file.
		host.click(row(list, "Documents").findViewById(R.id.item_local_layout));
		host.click(row(list, "检修记录.txt").findViewById(R.id.item_local_file_select_layout));
		host.click(row(list, "点检表.xls").findViewById(R.id.item_local_file_select_layout));
		TextView send = view(host, R.id.chat_choose_file_multi_send);
		// The send button counts the ticks, here 2.
		assertEquals("完成(2)", send.getText().toString());
		host.click(send);

		host.top(ChatActivity.class);
		// The service stopping is the sign that every picked file has been handled, up to 10 s.
		host.until(() -> host.service(FileUploadService.class) == null, 10000);
		// the chat's rows of the files: uploaded (status 2) at 100
		List<String> rows = new ArrayList<>();
		for (ChatBean message : Screens.messages(host)) {
			if (message.file != null) {
				rows.add(message.file.getName() + " " + message.file.getStatus() + " " + message.file.getProgress());
			}
		}
		// The order follows the order of the picks, and each file is uploaded with progress 100.
		assertEquals(Arrays.asList("检修记录.txt 2 100", "点检表.xls 2 100"), rows);
		for (File file : new File[] {record, sheet}) {
			JSONObject row;
			synchronized (backend.db) {
				row = backend.db.find("files", "name", file.getName());
			}
			// The store's MD5 must equal the local file's, in the same upper-case hex that
			// Screens.md5 writes.
			assertEquals(Screens.md5(file), row.getString("md5"));
			assertTrue(row.getBooleanValue("stored"));
			assertEquals("chat", row.getString("type"));
		}
	}

	/** A file the store already holds (same MD5) is not sent again: the upload ends with the store's id. */
	@Test
	public void fileTheStoreHoldsIsNotSentAgain() throws Exception {
		File docs = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS);
		docs.mkdirs();
		File copy = new File(docs, "保养.txt");
		// Copying the store's own fixture file gives a local file with the same MD5 as an existing
		// store row.
		Files.copy(Paths.get("stubs/backend/files/care.txt"), copy.toPath());
		int rows;
		synchronized (backend.db) {
			// Counts the rows before the upload, to prove later that none were added.
			rows = backend.db.table("files").size();
		}
		Host host = Screens.chat(launchAs("u1"));
		Screens.chatTool(host, 2);
		ListView list = view(host, R.id.local_file_list);
		host.click(row(list, "Documents").findViewById(R.id.item_local_layout));
		host.click(row(list, "保养.txt").findViewById(R.id.item_local_file_select_layout));
		host.click(view(host, R.id.chat_choose_file_multi_send));
		host.top(ChatActivity.class);
		host.until(() -> host.service(FileUploadService.class) == null, 10000);
		// Keeps the last file message, which is the one just sent.
		FileBean sent = null;
		for (ChatBean message : Screens.messages(host)) {
			if (message.file != null) {
				sent = message.file;
			}
		}
		assertEquals(2, sent.getStatus());
		// Ends with the id of the existing store row instead of a new one.
		assertEquals("fcare", sent.getOssid());
		synchronized (backend.db) {
			assertEquals(rows, backend.db.table("files").size());
		}
	}
}

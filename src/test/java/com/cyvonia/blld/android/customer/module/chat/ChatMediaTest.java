/*
 * Sends each kind of attachment from a project's chat the way a user does: an album picture, a
 * camera photo, a local file, a held-to-speak voice and a repair card. Each test ends in
 * sentAndStored, which waits until the newest message has the expected type, its row is shown sent
 * and the server holds it. inStore then checks that the upload it points to is marked stored in
 * the backend's files table. The tests pair type 1 with pictures and photos, 3 with voice, 4 with
 * files and 5 with bill cards; the server copy holds a matching "voice", "file" or "bill" object.
 */
package com.cyvonia.blld.android.customer.module.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.camera.activity.VideoCameraActivity;
import com.cyvonia.blld.android.customer.file.Screens;
import com.cyvonia.blld.android.customer.file.activity.FileActivity;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairDetailActivity;
import com.cyvonia.blld.android.customer.picture.Album;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.host.Host;

/** Pictures, photos, files, voices and bill cards: uploaded first, then sent; the row turns sent when acknowledged. */
public class ChatMediaTest extends ChatAppTest {

	static ChatBean newest(Host host) {
		// Reuses ChatSendTest's newest, which returns the last item of the chat's message adapter.
		return ChatSendTest.newest(host);
	}

	/** Waits until the newest message of the type is shown sent and stored at the server; returns what the server stored. */
	JSONObject sentAndStored(Host host, int type) {
		// All three checks must hold together. The type rules out an older message still at the
		// bottom, shownSent checks the row's mark, and stored checks the server's copy. The wait
		// limit is 20000, longer than the text tests use, because an upload comes first.
		host.until(() -> newest(host).type == type && shownSent(messageRow(host, -1)) && stored(newest(host).id) != null, 20000);
		// The server copy is looked up again after the wait instead of being carried out of the
		// lambda.
		return stored(newest(host).id);
	}

	/** The store's file of this id holds the upload. */
	void inStore(String fileId) {
		// The files table is read under backend.db's monitor, as the chat tests do whenever they
		// touch the backend's tables.
		synchronized (backend.db) {
			assertTrue(backend.db.find("files", "fileid", fileId).getBooleanValue("stored"));
		}
	}

	@Test
	public void pictureIsSentOnceUploaded() throws Exception {
		Album.install();
		// The album gets one 800×600 camera photo before the app starts, so the picker grid shows
		// it at position 0.
		Album.photo("DCIM/Camera", "IMG_0001.jpg", 800, 600, 1700000300);
		Host host = openConversations();
		openChat(host, "东方纺织一期");
		Screens.chatTool(host, 0);
		GridView grid = view(host, R.id.multiple_photo_grid);
		// The toggle is taken from a view the adapter builds for cell 0, and clicking it selects
		// that photo. preview then confirms the choice and returns to the chat.
		host.click(grid.getAdapter().getView(0, null, grid).findViewById(R.id.toggle_button));
		host.click(view(host, R.id.preview));
		host.top(ChatActivity.class);
		JSONObject stored = sentAndStored(host, 1);
		inStore(stored.getString("fileid"));
	}

	@Test
	public void cameraPhotoIsSentOnceUploaded() {
		Host host = openConversations();
		openChat(host, "东方纺织一期");
		// chatTool index 1 leads to the camera here; the album test uses 0 and the file test uses
		// 2.
		Screens.chatTool(host, 1);
		host.top(VideoCameraActivity.class);
		host.click(view(host, R.id.img_camera));
		host.click(view(host, R.id.submit_text));
		host.top(ChatActivity.class);
		JSONObject stored = sentAndStored(host, 1);
		inStore(stored.getString("fileid"));
	}

	@Test
	public void fileIsSentOnceUploaded() throws Exception {
		// The file is written into external storage's Documents folder, which makes the file
		// picker list a Documents row to enter.
		File docs = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS);
		docs.mkdirs();
		Files.write(new File(docs, "检修记录.txt").toPath(), "1号空压机 排气温度 92℃".getBytes(StandardCharsets.UTF_8));
		Host host = openConversations();
		openChat(host, "东方纺织一期");
		Screens.chatTool(host, 2);
		host.top(FileActivity.class);
		ListView list = view(host, R.id.local_file_list);
		// The first click enters the Documents folder; the second selects the file's row inside
		// it.
		host.click(row(list, "Documents").findViewById(R.id.item_local_layout));
		host.click(row(list, "检修记录.txt").findViewById(R.id.item_local_file_select_layout));
		host.click(view(host, R.id.chat_choose_file_multi_send));
		host.top(ChatActivity.class);
		JSONObject file = sentAndStored(host, 4).getJSONObject("file");
		// The stored file message keeps the original name of the local file.
		assertEquals("检修记录.txt", file.getString("name"));
		inStore(file.getString("fileid"));
	}

	/** Held to speak for a second. */
	@Test
	public void voiceIsSentOnceUploaded() throws Exception {
		Host host = openConversations();
		openChat(host, "东方纺织一期");
		host.click(view(host, R.id.speak_btn));
		View speak = view(host, R.id.chat_press_speak_btn);
		long down = SystemClock.uptimeMillis();
		// Down and up share one gesture start. The up's event time is taken after a real
		// 1.1-second sleep, so the hold lasts over a second.
		speak.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Thread.sleep(1100);
		speak.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		// The voice row is already the newest message right after release, before its upload and
		// send finish.
		assertEquals(3, newest(host).type);
		JSONObject stored = sentAndStored(host, 3).getJSONObject("voice");
		// The server-side length of the one-second hold must be at least 2.
		assertTrue(stored.getIntValue("length") >= 2);
		inStore(stored.getString("fileid"));
	}

	/** "联系售后" on a repair opens the project's chat, which sends the repair as a card. */
	@Test
	public void repairCardIsSentFromTheRepair() {
		grantStorage();
		Host host = launchAs("u1");
		// Child 1 of the main screen's bottom bar leads to a screen that offers the repair records
		// entry clicked next.
		host.click(((ViewGroup) host.top(CBLActivity.class).findViewById(R.id.cbl_bottom_lay)).getChildAt(1));
		host.click(clickable(host, "报修记录"));
		host.click(clickable(host, "故障描述：排气温度过高，运行半小时后自动停机"));
		host.top(RepairDetailActivity.class);
		host.click(clickable(host, "联系售后"));
		host.top(ChatActivity.class);
		JSONObject bill = sentAndStored(host, 5).getJSONObject("bill");
		// The card names the repair's record id r1, and its bill type is 0.
		assertEquals("r1", bill.getString("recordid"));
		assertEquals(0, bill.getIntValue("type"));
	}
}

/*
 * Has a service user push messages and project events at the app through the backend, then watches
 * the open chat, its dialogs and the backend's tables for the effect. Tests change backend.db
 * under its monitor to set up a case: they add a stored voice file, move a project between service
 * users, or drop the relay's login row. The sends use kind 0 for a message and kind 3 for a change
 * of the project's service. One test logs out and checks that a later message is kept pending at
 * the server.
 */
package com.cyvonia.blld.android.customer.module.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.activity.RecentActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.login.activity.LoginActivity;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.host.Host;

public class ChatReceiveTest extends ChatAppTest {

	static ChatBean newest(Host host) {
		// Same newest as ChatSendTest: the last item of the chat's message adapter.
		return ChatSendTest.newest(host);
	}

	/** A voice from the service: fetched on the first tap; played on the next, which reports it listened. */
	@Test
	public void serviceVoiceIsFetchedPlayedAndListened() throws Exception {
		// The recording is a short ASCII byte string; only its length is compared later, against
		// the file that is fetched.
		byte[] recording = "#!AMR\n service".getBytes(StandardCharsets.US_ASCII);
		// The bytes are put in the backend's store under the file id, and a files row marked
		// stored makes them fetchable.
		Files.write(new File(backend.store, "fsvoice").toPath(), recording);
		JSONObject file = new JSONObject();
		file.put("fileid", "fsvoice");
		file.put("name", "fsvoice.amr");
		file.put("size", recording.length);
		file.put("stored", true);
		synchronized (backend.db) {
			backend.db.table("files").add(file);
		}
		Service service = new Service("cs1");
		Host host = openConversations();
		openChat(host, "东方纺织一期");
		// Type 3 is the voice type, as in the media tests; the voice object names the stored file
		// and a length of 3.
		JSONObject message = service.message("p1", "u1", 3);
		JSONObject voice = new JSONObject();
		voice.put("fileid", "fsvoice");
		voice.put("length", 3);
		message.put("voice", voice);
		service.send("u1", 0, message);
		host.until(() -> newest(host).type == 3, 10000);
		// A newly received voice shows its unread marker.
		assertEquals(View.VISIBLE, messageRow(host, -1).findViewById(R.id.chat_left_unread_status).getVisibility());

		// The first tap fetches the file into FileUtils.getImagePath() under the message's file
		// name. The wait ends when the local file's length equals the recording's, so the whole
		// file has arrived.
		host.click(messageRow(host, -1).findViewById(R.id.chat_left_msg_layout));
		File local = new File(FileUtils.getImagePath(), "fsvoice.amr");
		host.until(() -> local.length() == recording.length, 10000);
		// Once the file is local, the second tap plays it, hides the unread marker and makes the
		// app report at the server that it was listened to.
		host.click(messageRow(host, -1).findViewById(R.id.chat_left_msg_layout));
		assertEquals(View.GONE, messageRow(host, -1).findViewById(R.id.chat_left_unread_status).getVisibility());
		host.until(() -> stored(message.getString("id")).getBooleanValue("listen"), 5000);
	}

	/** The service of the project changes (kind 3): the chat writes to the new one; with none left it closes. */
	@Test
	public void serviceChangeRedirectsTheChatOrClosesIt() {
		Service service = new Service("cs1");
		Host host = openConversations();
		openChat(host, "东方纺织一期");
		JSONObject project = new JSONObject();
		project.put("projectid", "p1");
		synchronized (backend.db) {
			// p1 moves from cs1 to cs2 in the users table before the kind 3 event, so the app
			// finds cs2 when it looks the project up again.
			backend.db.find("users", "userid", "cs1").getJSONArray("projects").remove("p1");
			backend.db.find("users", "userid", "cs2").getJSONArray("projects").add("p1");
		}
		service.send("u1", 3, project);
		host.settle();
		type(host, R.id.msg_et, "换人了吗");
		host.click(view(host, R.id.send_btn));
		host.until(() -> stored(newest(host).id) != null, 10000);
		// After the change, the next text is addressed to cs2 rather than cs1.
		assertEquals("cs2", stored(newest(host).id).getJSONObject("to").getString("id"));

		synchronized (backend.db) {
			// With p1 now on no service user, the second event must lead to a dialog, and
			// confirming it leaves the chat for RecentActivity.
			backend.db.find("users", "userid", "cs2").getJSONArray("projects").remove("p1");
		}
		service.send("u1", 3, project);
		// The latest dialog may be missing or not yet shown until the event is handled, so both
		// checks are part of the wait.
		host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(showsText(dialog, "该项目无客服可分配，请联系管理员"));
		host.click(clickable(dialog, "确定"));
		host.top(RecentActivity.class);
	}

	/** The relay forgot the app's login (301 on the poll): the app logs in again and gets the service's messages. */
	@Test
	public void lostRelayLoginIsMadeAgain() {
		Service service = new Service("cs1");
		Host host = openConversations();
		openChat(host, "东方纺织一期");
		synchronized (backend.db) {
			// Deleting u1's imlogins row makes the relay forget the app's login. notifyAll wakes
			// any thread waiting on the db's monitor so the change is seen at once.
			backend.db.table("imlogins").removeIf(login -> "u1".equals(((JSONObject) login).getString("userid")));
			backend.db.notifyAll();
		}
		// The wait ends once the app has logged in again and a new imlogins row exists for u1.
		host.until(() -> {
			synchronized (backend.db) {
				return backend.db.find("imlogins", "userid", "u1") != null;
			}
		}, 10000);
		// A message sent after the new login must reach the open chat, which shows that the new
		// login carries messages.
		service.send("u1", 0, service.text("p1", "u1", "刚才网络断了"));
		host.until(() -> "刚才网络断了".equals(((TextView) messageRow(host, -1).findViewById(R.id.chat_left_msg_tv)).getText().toString()), 10000);
		host.top(ChatActivity.class);
	}

	/** The app's logout ends its token, and with it the relay's login: the service's messages wait offline. */
	@Test
	public void logoutEndsTheRelayLogin() {
		Service service = new Service("cs1");
		Host host = launchAs("u1");
		// Child 2 of the bottom bar leads to the screen with the logout button; the dialog's
		// positive button confirms it.
		host.click(((ViewGroup) host.top(CBLActivity.class).findViewById(R.id.cbl_bottom_lay)).getChildAt(2));
		host.click(view(host, R.id.logout));
		host.click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
		host.top(LoginActivity.class);
		JSONObject message = service.text("p1", "u1", "请问还需要帮助吗");
		service.send("u1", 0, message);
		// Logging out removes u1's relay login row, and the test waits for that before sending is
		// judged.
		host.until(() -> {
			synchronized (backend.db) {
				return backend.db.find("imlogins", "userid", "u1") == null;
			}
		}, 10000);
		host.settle();
		// With no login, the message sent after logout stays pending at the server.
		assertTrue(stored(message.getString("id")).getBooleanValue("pending"));
	}
}

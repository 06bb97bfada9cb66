/*
 * Sends from a project's chat and checks the row's sent or failed mark against the backend's copy.
 * newest, which the other chat tests reuse, is the last item of the message adapter. Two tests
 * break the relay path, one by removing the service user and one by clearing tokens and logins,
 * and expect the failed mark rather than an endless wait; the first then restores the user and
 * resends with a tap. The rest cover the face panel's insert and delete keys and closing the tool
 * panel by touching the list.
 */
package com.cyvonia.blld.android.customer.module.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.chat.utils.ChatUtils;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

import org.junit.Test;

import standin.host.Host;

public class ChatSendTest extends ChatAppTest {

	static ChatBean newest(Host host) {
		// The adapter keeps oldest first, so the newest message is at count minus one.
		return (ChatBean) messages(host).getItem(messages(host).getCount() - 1);
	}

	@Test
	public void textWithFaceIsSentToTheService() {
		Service service = new Service("cs1");
		Host host = openConversations();
		openChat(host, "东方纺织一期");
		assertEquals("东方纺织一期", ((TextView) view(host, R.id.chat_title)).getText().toString());
		type(host, R.id.msg_et, "压力正常了");
		host.click(view(host, R.id.face_btn));
		// Item 0 of the first face grid appends ChatUtils.keys.get(0) to the typed text, and the
		// expected text is built the same way.
		all(view(host, R.id.face_ll), GridView.class).get(0).performItemClick(null, 0, 0);
		host.click(view(host, R.id.send_btn));
		String text = "压力正常了" + ChatUtils.keys.get(0);
		host.until(() -> shownSent(messageRow(host, -1)), 10000);
		ChatBean sent = newest(host);
		assertEquals(text, sent.content);
		// The server copy holds the full text, including the face key, and is addressed to cs1.
		JSONObject stored = stored(sent.id);
		assertEquals(text, stored.getString("text"));
		assertEquals("cs1", stored.getJSONObject("to").getString("id"));
		// cs1's poll returns what the relay delivered; the first entry's body id must equal the id
		// the app gave the message.
		JSONArray got = service.poll();
		assertEquals(sent.id, got.getJSONObject(0).getJSONObject("body").getString("id"));
		host.back().back(); // the face panel closes first, then the chat
		// Back on the conversation list, the project's last message is the text just sent.
		assertEquals(text, ConversationsTest.lastMessage(host, "东方纺织一期"));
	}

	/** The face panel's delete key takes a closing bracket with no opening one as one character. */
	@Test
	public void deleteKeyTakesALoneClosingBracket() {
		Host host = openConversations();
		openChat(host, "东方纺织一期");
		EditText input = (EditText) view(host, R.id.msg_et);
		input.setText("好]");
		// The caret sits after the bracket, so the delete key works on "]" with no "[" before it.
		input.setSelection(2);
		host.click(view(host, R.id.face_btn));
		// Position ChatUtils.NUM of the first face grid is the delete key. It removes just the
		// lone bracket and leaves the first character.
		all(view(host, R.id.face_ll), GridView.class).get(0).performItemClick(null, ChatUtils.NUM, 0);
		assertEquals("好", input.getText().toString());
	}

	/** Not acknowledged (the relay refuses: no such addressee) → failed; a tap on the mark sends it again. */
	@Test
	public void unacknowledgedMessageFailsAndIsResent() {
		Host host = openConversations();
		openChat(host, "东方纺织一期");
		JSONObject serviceUser;
		synchronized (backend.db) {
			serviceUser = backend.db.find("users", "userid", "cs1");
			// Without cs1 in users, the relay refuses the addressee. The object is kept so the
			// same record can be put back.
			backend.db.table("users").remove(serviceUser);
		}
		type(host, R.id.msg_et, "还在吗");
		host.click(view(host, R.id.send_btn));
		host.until(() -> shownFailed(messageRow(host, -1)), 20000);
		ChatBean message = newest(host);
		// A failed message never reached the server.
		assertNull(stored(message.id));

		synchronized (backend.db) {
			backend.db.table("users").add(serviceUser);
		}
		// Tapping the warning mark resends under the same id, which is why stored(message.id)
		// finds it afterwards.
		host.click(messageRow(host, -1).findViewById(R.id.chat_right_net_warning));
		host.until(() -> shownSent(messageRow(host, -1)), 10000);
		assertEquals("还在吗", stored(message.id).getString("text"));
	}

	/** The relay refuses the app's login again (its token was revoked): a message then fails, it does not wait for ever. */
	@Test
	public void messageFailsWhileTheRelayRefusesTheLogin() {
		Host host = openConversations();
		openChat(host, "东方纺织一期");
		synchronized (backend.db) {
			// Clearing tokens and imlogins revokes the app's login, and notifyAll wakes any thread
			// waiting on the db's monitor.
			backend.db.table("tokens").clear();
			backend.db.table("imlogins").clear();
			backend.db.notifyAll();
		}
		// The send only happens once the SDK reports its login as no longer initialised, so it
		// meets the refused state.
		host.until(() -> !ClientCoreSDK.getInstance().isLoginHasInit(), 10000);
		type(host, R.id.msg_et, "收到请回复");
		host.click(view(host, R.id.send_btn));
		host.until(() -> shownFailed(messageRow(host, -1)), 20000);
		assertNull(stored(newest(host).id));
	}

	/** Touching the message list closes the panel of tools. */
	@Test
	public void touchingTheListClosesThePanels() {
		Host host = openConversations();
		openChat(host, "东方纺织一期");
		host.click(view(host, R.id.other_add_btn));
		assertEquals(View.VISIBLE, view(host, R.id.chat_tool_ll).getVisibility());
		long time = SystemClock.uptimeMillis();
		// A single ACTION_DOWN on the list is enough to close the tool panel; no up event is sent.
		view(host, R.id.listview).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
		assertEquals(View.GONE, view(host, R.id.chat_tool_ll).getVisibility());
	}
}

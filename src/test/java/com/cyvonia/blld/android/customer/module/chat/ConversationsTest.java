/*
 * Checks the conversation list, one row per project, as it is fed by seeded history, live
 * messages, the offline list and notifications. lastMessage, which ChatSendTest also uses, reads
 * the recent_msg_tv of a project's row. The tests address p1 through cs1 and p2 through cs2. One
 * test clears u1's new-install flag before launching, so that run counts as not the first; the
 * others start as a new install. The last test puts the app in the background and follows a
 * notification back into the chat.
 */
package com.cyvonia.blld.android.customer.module.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.utils.Helper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.host.Host;

public class ConversationsTest extends ChatAppTest {

	static String lastMessage(Host host, String projectName) {
		// Reads the last-message text of the row whose project name matches.
		return ((TextView) conversationRow(host, projectName).findViewById(R.id.recent_msg_tv)).getText().toString();
	}

	/** A new install gets each conversation's last messages: newest conversation first, unread counted. */
	@Test
	public void listShowsEachProjectsLastMessageAndUnreadCount() {
		Host host = openConversations();
		ListView list = view(host, R.id.recent_listview);
		// The list is ordered newest conversation first, so the project with the newest seeded
		// message is at position 0.
		assertEquals("南山冷库", ((Conversation) list.getItemAtPosition(0)).projectName);
		assertEquals("明天安排工程师上门检查", lastMessage(host, "南山冷库"));
		assertEquals("1", unread(host, "南山冷库"));
		assertEquals("配件到了，下周一安排保养", lastMessage(host, "东方纺织一期"));
		// A conversation with nothing unread shows an empty count text, not "0".
		assertEquals("", unread(host, "东方纺织一期"));
		// Loading the list as a new install clears u1's new-install flag.
		assertFalse(Helper.getNewInstallAppInConfig(BLApp.getInstance(), "u1"));
	}

	/** The service's message shows on the list with its count; the open chat reads it at the server. */
	@Test
	public void serviceMessageCountsUntilTheChatIsRead() {
		Service service = new Service("cs1");
		Host host = openConversations();
		JSONObject message = service.text("p1", "u1", "配件明天到，请注意查收");
		// send returns the backend's reply, and the test needs retcode 0 before it waits on the
		// list.
		assertEquals(0, service.send("u1", 0, message).getIntValue("retcode"));
		host.until(() -> "1".equals(unread(host, "东方纺织一期")), 10000);
		assertEquals("配件明天到，请注意查收", lastMessage(host, "东方纺织一期"));
		// The new message also moves its project's row to position 0.
		assertEquals("东方纺织一期", ((Conversation) ((ListView) view(host, R.id.recent_listview)).getItemAtPosition(0)).projectName);

		openChat(host, "东方纺织一期");
		assertEquals("配件明天到，请注意查收",
				((TextView) messageRow(host, -1).findViewById(R.id.chat_left_msg_tv)).getText().toString());
		// Opening the chat marks the message read at the server; after going back, the row's count
		// is empty.
		host.until(() -> stored(message.getString("id")).getBooleanValue("read"), 5000);
		host.back();
		assertEquals("", unread(host, "东方纺织一期"));
		assertTrue(stored(message.getString("id")).getBooleanValue("read"));
	}

	/** Not the first run: what came while the user was away comes from the offline list, then is acknowledged. */
	@Test
	public void messagesSentWhileAwayArriveAfterLogin() {
		// The flag is set false before launching, so this run counts as not the first.
		Helper.setNewInstallAppConfig(RuntimeEnvironment.getApplication(), "u1", false);
		Service service = new Service("cs2");
		JSONObject message = service.text("p2", "u1", "工程师明早九点到");
		assertEquals(0, service.send("u1", 0, message).getIntValue("retcode"));
		// With the app not yet logged in, the backend keeps the message as pending.
		assertTrue(stored(message.getString("id")).getBooleanValue("pending"));

		Host host = openConversations();
		assertEquals("工程师明早九点到", lastMessage(host, "南山冷库"));
		assertEquals("1", unread(host, "南山冷库"));
		// the history before stays at the server
		assertEquals(View.GONE, conversationRow(host, "东方纺织一期").findViewById(R.id.msg_lay).getVisibility());
		// The pending flag clears once the app has fetched and acknowledged the offline message.
		host.until(() -> !stored(message.getString("id")).getBooleanValue("pending"), 5000);
	}

	/** In the background a service message is notified; the notification opens its chat, also when another sender's came later. */
	@Test
	public void messageInTheBackgroundIsNotifiedAndOpensTheChat() {
		Service service = new Service("cs1");
		Host host = openConversations();
		// home puts the app in the background before the message arrives, so it is notified
		// instead of shown.
		host.home();
		service.send("u1", 0, service.text("p1", "u1", "您的配件已发货"));
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// Exactly one notification must exist, and its text is the message's text.
		host.until(() -> shadowOf(manager).getAllNotifications().size() == 1, 10000);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("您的配件已发货", shadowOf(notification).getContentText());
		Service other = new Service("cs2");
		// A message from a second sender for p2 adds a second notification.
		other.send("u1", 0, other.text("p2", "u1", "请确认验收时间"));
		host.until(() -> shadowOf(manager).getAllNotifications().size() == 2, 10000);

		grantStorage();
		// Tapping the first notification's intent must still open p1's chat, even though p2's
		// message came later.
		host.tap(notification.contentIntent);
		host.top(ChatActivity.class);
		assertEquals("东方纺织一期", ((TextView) view(host, R.id.chat_title)).getText().toString());
		assertEquals("您的配件已发货", ((TextView) messageRow(host, -1).findViewById(R.id.chat_left_msg_tv)).getText().toString());
	}
}

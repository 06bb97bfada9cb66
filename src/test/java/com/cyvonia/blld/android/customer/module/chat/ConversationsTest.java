package com.cyvonia.blld.android.customer.module.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.utils.Helper;

import org.junit.Test;

import standin.host.Host;

public class ConversationsTest extends ChatAppTest {

	static String lastMessage(Host host, String projectName) {
		return ((TextView) conversationRow(host, projectName).findViewById(R.id.recent_msg_tv)).getText().toString();
	}

	/** A new install gets each conversation's last messages: newest conversation first, unread counted. */
	@Test
	public void listShowsEachProjectsLastMessageAndUnreadCount() {
		Host host = openConversations();
		ListView list = view(host, R.id.recent_listview);
		assertEquals("南山冷库", ((Conversation) list.getItemAtPosition(0)).projectName);
		assertEquals("明天安排工程师上门检查", lastMessage(host, "南山冷库"));
		assertEquals("1", unread(host, "南山冷库"));
		assertEquals("配件到了，下周一安排保养", lastMessage(host, "东方纺织一期"));
		assertEquals("", unread(host, "东方纺织一期"));
		assertFalse(Helper.getNewInstallAppInConfig(BLApp.getInstance(), "u1"));
	}

	/** The service's message shows on the list with its count; the open chat reads it at the server. */
	@Test
	public void serviceMessageCountsUntilTheChatIsRead() {
		Service service = new Service("cs1");
		Host host = openConversations();
		JSONObject message = service.text("p1", "u1", "配件明天到，请注意查收");
		assertEquals(0, service.send("u1", 0, message).getIntValue("retcode"));
		host.until(() -> "1".equals(unread(host, "东方纺织一期")), 10000);
		assertEquals("配件明天到，请注意查收", lastMessage(host, "东方纺织一期"));
		assertEquals("东方纺织一期", ((Conversation) ((ListView) view(host, R.id.recent_listview)).getItemAtPosition(0)).projectName);

		openChat(host, "东方纺织一期");
		assertEquals("配件明天到，请注意查收",
				((TextView) messageRow(host, -1).findViewById(R.id.chat_left_msg_tv)).getText().toString());
		host.until(() -> stored(message.getString("id")).getBooleanValue("read"), 5000);
		host.back();
		assertEquals("", unread(host, "东方纺织一期"));
		assertTrue(stored(message.getString("id")).getBooleanValue("read"));
	}
}

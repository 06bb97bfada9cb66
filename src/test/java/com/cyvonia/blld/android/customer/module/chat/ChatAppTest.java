package com.cyvonia.blld.android.customer.module.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.activity.RecentActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import standin.host.Host;

/**
 * Base of the chat tests: u1 on the conversation list or in a chat, and the customer service's
 * own IM client, which talks to the stand-in backend's IM relay as the service's app would.
 */
public abstract class ChatAppTest extends AppTest {

	/** The app started by u1, on the conversation list (function tab, 在线沟通). */
	protected Host openConversations() {
		Host host = launchAs("u1");
		CBLActivity main = host.top(CBLActivity.class);
		host.click(((ViewGroup) main.findViewById(R.id.cbl_bottom_lay)).getChildAt(1));
		GridView grid = view(host, R.id.prodline_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View tile = grid.getChildAt(i);
			if ("在线沟通".equals(((TextView) tile.findViewById(R.id.fuc_name)).getText().toString())) {
				host.click(tile.findViewById(R.id.fuc_lay));
			}
		}
		host.top(RecentActivity.class);
		return host;
	}

	/** The user lets the app read and write the storage (the chat asks first) and record. */
	protected static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
	}

	/** The conversation list's row of the project, as drawn. */
	protected static View conversationRow(Host host, String projectName) {
		ListView list = view(host, R.id.recent_listview);
		for (int i = 0; i < list.getCount(); i++) {
			if (projectName.equals(((Conversation) list.getItemAtPosition(i)).projectName)) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no conversation of " + projectName + " on " + host.describe());
	}

	/** The badge of unread messages on the project's row; "" when hidden. */
	protected static String unread(Host host, String projectName) {
		TextView count = conversationRow(host, projectName).findViewById(R.id.countTv);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	/** From the conversation list, the chat with the customer service of the project. */
	protected static ChatActivity openChat(Host host, String projectName) {
		grantStorage();
		ListView list = view(host, R.id.recent_listview);
		for (int i = 0; i < list.getCount(); i++) {
			if (projectName.equals(((Conversation) list.getItemAtPosition(i)).projectName)) {
				list.performItemClick(null, i, i);
				host.settle();
				return host.top(ChatActivity.class);
			}
		}
		throw new AssertionError("no conversation of " + projectName + " on " + host.describe());
	}

	/** The messages of the open chat, oldest first, as its list adapter has them. */
	protected static ListAdapter messages(Host host) {
		ListView list = view(host, R.id.listview);
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The message row as drawn; a negative index counts from the newest. */
	protected static View messageRow(Host host, int index) {
		ListAdapter adapter = messages(host);
		int position = index < 0 ? adapter.getCount() + index : index;
		return adapter.getView(position, null, view(host, R.id.listview));
	}

	/** The user's own message row shows neither the sending spinner nor the failure mark. */
	protected static boolean shownSent(View row) {
		return row.findViewById(R.id.chat_right_msg_progressbar).getVisibility() != View.VISIBLE
				&& row.findViewById(R.id.chat_right_net_warning).getVisibility() != View.VISIBLE;
	}

	protected static boolean shownFailed(View row) {
		return row.findViewById(R.id.chat_right_net_warning).getVisibility() == View.VISIBLE;
	}

	/** The stand-in backend's message with this id. */
	protected JSONObject stored(String id) {
		synchronized (backend.db) {
			return backend.db.find("chats", "id", id);
		}
	}

	/** The customer service's IM client, logged in to the relay with a token of its own. */
	protected class Service {
		final String userId;
		final String token;

		Service(String userId) {
			this.userId = userId;
			synchronized (backend.db) {
				token = backend.db.newToken(userId);
			}
			JSONObject login = new JSONObject();
			login.put("userid", userId);
			login.put("token", token);
			assertEquals(0, post("/im/login", login).getIntValue("retcode"));
		}

		/** A message of the type to the user in the project, sent now. */
		JSONObject message(String projectId, String to, int type) {
			JSONObject message = new JSONObject();
			message.put("id", UUID.randomUUID().toString());
			message.put("type", type);
			message.put("projectid", projectId);
			message.put("createtime", System.currentTimeMillis());
			JSONObject from = new JSONObject();
			from.put("id", userId);
			from.put("type", "staff");
			message.put("from", from);
			JSONObject addressee = new JSONObject();
			addressee.put("id", to);
			addressee.put("type", "1");
			message.put("to", addressee);
			return message;
		}

		JSONObject text(String projectId, String to, String text) {
			JSONObject message = message(projectId, to, 0);
			message.put("text", text);
			return message;
		}

		/** Sends {"kind", "body"} to the user; the relay's answer. */
		JSONObject send(String to, int kind, JSONObject body) {
			JSONObject data = new JSONObject();
			data.put("kind", kind);
			data.put("body", body);
			JSONObject send = new JSONObject();
			send.put("fp", body.containsKey("id") ? body.getString("id") : UUID.randomUUID().toString());
			send.put("from", userId);
			send.put("to", to);
			send.put("typeu", -1);
			send.put("dataContent", data.toJSONString());
			send.put("token", token);
			return post("/im/send", send);
		}

		/** What the relay passed on to the service: the data of each item. */
		JSONArray poll() {
			JSONObject poll = new JSONObject();
			poll.put("userid", userId);
			poll.put("token", token);
			JSONArray data = new JSONArray();
			for (Object item : post("/im/poll", poll).getJSONArray("list")) {
				data.add(JSON.parseObject(((JSONObject) item).getString("dataContent")));
			}
			return data;
		}

		private JSONObject post(String path, JSONObject body) {
			try {
				HttpURLConnection http = (HttpURLConnection) new URL(backend.base + path).openConnection();
				http.setRequestMethod("POST");
				http.setDoOutput(true);
				try (OutputStream out = http.getOutputStream()) {
					out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
				}
				try (InputStream in = http.getInputStream()) {
					return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}

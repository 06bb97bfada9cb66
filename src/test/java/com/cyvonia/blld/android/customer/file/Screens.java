package com.cyvonia.blld.android.customer.file;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityGroup;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.AppTest;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.activity.RecentActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.module.device.Rows;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceDetailActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.backend.Backend;
import standin.host.Host;

/** The screens that the file and picture tests start from, what they read there, and the MD5 they compare with the store's. */
public final class Screens {

	private Screens() {
	}

	/**
	 * From the start (main screen), the chat with the customer service of 东方纺织一期: function tab,
	 * 在线沟通, the project's conversation. Storage may be read and written (the chat asks).
	 */
	public static Host chat(Host host) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		host.click(((ViewGroup) host.top().findViewById(R.id.cbl_bottom_lay)).getChildAt(1));
		host.click(AppTest.clickable(host, "在线沟通"));
		ListView conversations = host.top(RecentActivity.class).findViewById(R.id.recent_listview);
		for (int i = 0; i < conversations.getCount(); i++) {
			if ("东方纺织一期".equals(((Conversation) conversations.getItemAtPosition(i)).projectName)) {
				conversations.performItemClick(null, i, i);
			}
		}
		host.settle();
		host.top(ChatActivity.class);
		return host;
	}

	/** From the start (home screen), the device list (设备) and the detail of the named device. */
	public static DeviceDetailActivity device(Host host, String name) {
		ActivityGroup main = (ActivityGroup) host.top();
		host.click(main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.home_device_lay));
		host.click(AppTest.clickable(AppTest.row(Rows.list(host), name), name));
		return host.top(DeviceDetailActivity.class);
	}

	/** The chat's tool (0 相册, 1 拍照, 2 文件) from its + panel. */
	public static void chatTool(Host host, int tool) {
		host.click(host.top().findViewById(R.id.other_add_btn));
		GridView tools = host.top().findViewById(R.id.chat_tool_grid);
		host.click(tools.getAdapter().getView(tool, null, tools).findViewById(R.id.chat_tool_iv));
	}

	/** The messages of the open chat, as its list has them (its header left out). */
	public static List<ChatBean> messages(Host host) {
		List<ChatBean> messages = new ArrayList<>();
		Adapter adapter = ((ListView) host.top().findViewById(R.id.listview)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof ChatBean) {
				messages.add((ChatBean) adapter.getItem(i));
			}
		}
		return messages;
	}

	/** The files that the app uploaded to the store, in the order it asked for their urls. */
	public static List<JSONObject> uploaded(Backend backend) {
		List<JSONObject> uploaded = new ArrayList<>();
		synchronized (backend.db) {
			for (Object row : backend.db.table("files")) {
				if (((JSONObject) row).getString("path") == null && ((JSONObject) row).getBooleanValue("stored")) {
					uploaded.add((JSONObject) row);
				}
			}
		}
		return uploaded;
	}

	/** The uploaded file of the store whose name ends so. */
	public static JSONObject uploaded(Backend backend, String ending) {
		for (JSONObject row : uploaded(backend)) {
			if (row.getString("name").endsWith(ending)) {
				return row;
			}
		}
		throw new AssertionError("no " + ending + " in the store");
	}

	/** Width and height of a picture that the store holds. */
	public static List<Integer> size(Backend backend, JSONObject row) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(new File(backend.store, row.getString("fileid")).getPath(), bounds);
		return Arrays.asList(bounds.outWidth, bounds.outHeight);
	}

	/** Upper-case hex MD5, as the app and the store write it. */
	public static String md5(File file) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

package com.cyvonia.blld.android.customer.file;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityGroup;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.activity.ChatActivity;
import com.cyvonia.blld.android.customer.module.chat.activity.RecentActivity;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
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

/** What the file and picture tests read and tap on a screen, and the MD5 they compare with the store's. */
public final class Screens {

	private Screens() {
	}

	/** The view the user taps to reach what shows the text: the text's nearest clickable view. */
	public static View tap(View root, String text) {
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("no " + text + " on the screen");
		}
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		return view;
	}

	public static View tap(Host host, String text) {
		return tap(host.top().getWindow().getDecorView(), text);
	}

	/** The row of a list that shows the text, as its adapter makes it (with its listeners). */
	public static View row(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (find(row, text) != null) {
				return row;
			}
		}
		throw new AssertionError("no row with " + text);
	}

	/** The user taps the row of a list that shows the text (the list's item click). */
	public static void pick(Host host, AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (find(row, text) != null) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				host.settle();
				return;
			}
		}
		throw new AssertionError("no row with " + text);
	}

	/** The shown TextView with exactly this text. */
	public static TextView find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The views of a type under root, in screen order. */
	public static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(root, type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	/**
	 * From the start (main screen), the chat with the customer service of 东方纺织一期: function tab,
	 * 在线沟通, the project's conversation. Storage may be read and written (the chat asks).
	 */
	public static Host chat(Host host) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		host.click(((ViewGroup) host.top().findViewById(R.id.cbl_bottom_lay)).getChildAt(1));
		host.click(tap(host, "在线沟通"));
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
		host.click(tap(row(all(host.top().getWindow().getDecorView(), ListView.class).get(0), name), name));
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

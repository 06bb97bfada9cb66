/*
 * Fetches new-install chat messages from the server, stores them, and announces them to the rest
 * of the app by broadcast. exe posts an empty JSON body. onPostExecute parses each entry of "list"
 * into a Conversation and passes the batch to SaveMsgTask, whose reply comes back through
 * saveMsgHandler. Per-project message broadcasts are sent only after a successful save, followed
 * by the offline-message result broadcast; the failure paths send that result broadcast without
 * the success extra.
 */
package com.cyvonia.blld.android.customer.module.chat.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.module.chat.utils.JSONParseUtils;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewAppMsgsListTask extends BaseAsyncTask implements JsonConst {
	private ArrayList<Conversation> conversations;


	/**
	 * Created in a field initializer, so it binds to the Looper of the thread that constructs the
	 * task; what 0 expects the saved list in obj, and what 1 means the save failed.
	 */
	private Handler saveMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				BLApp app = BLApp.getInstance();
				// The new-install flag for the current user is set to false only after the
				// messages are saved, so a failed fetch or save leaves it unchanged.
				Helper.setNewInstallAppConfig(app, app.getSelfUser().id, false);
				conversations = (ArrayList<Conversation>) msg.obj;
				// One Intent is reused: each pass overwrites its extras and broadcasts, giving one
				// broadcast per conversation that carries a new list of that conversation's
				// messages.
				Intent intent = new Intent("intent_filter_chat_receive");
				for (Conversation conversation : conversations) {
					ArrayList msgs = new ArrayList<>();
					msgs.addAll(conversation.msgs);
					intent.putExtra("chat_receive_kind", 0);
					intent.putExtra("projectid", conversation.projectId);
					intent.putExtra("chat_message_list", msgs);
					app.sendBroadcast(intent);
				}
				sendOfflineMsgBroad(true);
				break;
			case 1:
				sendOfflineMsgBroad(false);
				break;
			}
		}
	};

	public NewAppMsgsListTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncHash) {
		super(context, handler, asyncHash);
	}

	@Override
	protected void onPostExecute(JSONObject jo) {
		super.onPostExecute(jo);
		if (isCancelled()) {
			return;
		}
		if (Helper.check(jo)) {
			JSONArray list = jo.optJSONArray("list");

			// A missing list is reported as a failure.
			if (list != null) {
				int length = list.length();
				ArrayList<Conversation> tempList = new ArrayList<Conversation>();
				for (int i = 0; i < length; i++) {
					Conversation c = JSONParseUtils.parseConversation(list
							.optJSONObject(i));
					// Entries for which the parser returns null are skipped, so the saved list may
					// be shorter than the response array, or empty.
					if (c != null) {

						tempList.add(c);
					}
				}
				conversations = tempList;
				new SaveMsgTask(saveMsgHandler).saveMsgs(tempList);
			} else {
				sendOfflineMsgBroad(false);
			}
		} else {
			sendOfflineMsgBroad(false);
		}
	}

	public void exe() {
		try {
			BLApp app = BLApp.getInstance();
			String url = app.getRequestUrl().req(
					RequestURL.Path.NewAppChatMsgList);
			HttpPost post = new HttpPost(url);

			JSONObject paramObj = new JSONObject();

			StringEntity entity = new StringEntity(paramObj.toString(), "utf-8");
			post.setEntity(entity);
			HttpJson http = new HttpJson(post);
			// Uses the app's own executor rather than the platform pool; a failure while building
			// the request is reported as a failed offline-message broadcast.
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), http);
		} catch (Exception e) {
			sendOfflineMsgBroad(false);
		}
	}

	/**
	 * 发送离线消息接收结果 广播
	 */
	private void sendOfflineMsgBroad(boolean isSuccess) {
		// Receivers tell success by the extra; on failure the extra is absent rather than set to
		// false.
		Intent intent = new Intent();
		intent.setAction("intent_filter_offlinemsg_receive");
		if (isSuccess) {
			intent.putExtra("is_offlinemsg_success", true);
		}
		BLApp.getInstance().sendBroadcast(intent);
	}
}

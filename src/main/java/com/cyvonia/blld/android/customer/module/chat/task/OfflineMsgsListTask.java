/*
 * Fetches queued offline chat messages, saves them, broadcasts them per project, and acknowledges
 * the server's version. exe posts an empty JSON body. onPostExecute records "version", then either
 * acknowledges at once when the list is empty or parses the conversations and hands them to
 * SaveMsgTask, whose reply arrives at saveMsgHandler. For a non-empty list the acknowledgement is
 * sent only after the save succeeds, so a failed save leaves the version unacknowledged.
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

public class OfflineMsgsListTask extends BaseAsyncTask implements JsonConst {
	private ArrayList<Conversation> conversations;
	private BLApp app;
	/**
	 * Set in onPostExecute and read later by saveMsgHandler, so it holds the response's value by
	 * the time the save reply arrives.
	 */
	private long version;

	private Handler saveMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (app == null) {
					app = BLApp.getInstance();
				}
				// A missing or zero version makes optLong return 0 and skips the acknowledgement;
				// for example, a response with "version":0 sends nothing back to the server.
				if (version > 0) {
					new OfflineMsgAckTask(mContext, null, null).exe(version);
				}
				// Same per-project broadcast loop as the new-install task: one reused Intent, its
				// extras overwritten on each pass.
				conversations = (ArrayList<Conversation>) msg.obj;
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

	public OfflineMsgsListTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncHash) {
		super(context, handler, asyncHash);
		app = BLApp.getInstance();
	}

	@Override
	protected void onPostExecute(JSONObject jo) {
		super.onPostExecute(jo);
		if (isCancelled()) {
			return;
		}
		if (Helper.check(jo)) {
			version = jo.optLong("version");
			JSONArray list = jo.optJSONArray("list");
			// An empty or missing list counts as success: there is nothing to save, so the
			// acknowledgement and the success broadcast are sent right away.
			if (list == null || list.length() <= 0) {
				if (version > 0) {
					new OfflineMsgAckTask(mContext, null, null).exe(version);
				}
				sendOfflineMsgBroad(true);
			} else {
				int length = list.length();

				ArrayList<Conversation> tempList = new ArrayList<Conversation>();
				for (int i = 0; i < length; i++) {
					Conversation c = JSONParseUtils.parseConversation(list
							.optJSONObject(i));
					if (c != null) {

						tempList.add(c);
					}
				}
				conversations = tempList;
				new SaveMsgTask(saveMsgHandler).saveMsgs(tempList);
			}
		} else {
			sendOfflineMsgBroad(false);
		}
	}

	public void exe() {
		try {
			BLApp app = BLApp.getInstance();
			String url = app.getRequestUrl().req(
					RequestURL.Path.OfflineChatMsgList);
			HttpPost post = new HttpPost(url);

			JSONObject paramObj = new JSONObject();

			StringEntity entity = new StringEntity(paramObj.toString(), "utf-8");
			post.setEntity(entity);
			HttpJson http = new HttpJson(post);
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), http);
		} catch (Exception e) {
			// A failure while building the request is reported as an unsuccessful offline-message
			// broadcast; nothing here retries.
			sendOfflineMsgBroad(false);
		}
	}

	/**
	 * 发送离线消息接收结果 广播
	 */
	private void sendOfflineMsgBroad(boolean isSuccess) {
		Intent intent = new Intent();
		intent.setAction("intent_filter_offlinemsg_receive");
		if (isSuccess) {
			intent.putExtra("is_offlinemsg_success", true);
		}
		BLApp.getInstance().sendBroadcast(intent);
	}
}

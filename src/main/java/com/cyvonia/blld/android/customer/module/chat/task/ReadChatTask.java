/*
 * Marks a project's chat as read on the server and tells local screens right away. read posts
 * "projectid" and, when it is non-empty, "userid", then broadcasts a chat-receive intent of kind 1
 * without waiting for the reply. onPostExecute later reports the server outcome to the Handler, as
 * what 0 or as what 101 with the server's message.
 */
package com.cyvonia.blld.android.customer.module.chat.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * @ClassName: ReadChatTask
 * @Description: 将项目的聊天记录标记为已读
 *
 */
public class ReadChatTask extends BaseAsyncTask implements JsonConst, ConstantField {

	private Handler mHandler;
	private String projectId;

	public ReadChatTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncHash) {
		super(context, handler, asyncHash);
		mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject jo) {
		super.onPostExecute(jo);
		if (isCancelled()) {
			return;
		}

		if (Helper.check(jo)) {
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 0;
				// Success carries no data, only what 0.
				mHandler.sendMessage(msg);
			}

		} else {
			if (mHandler != null) {
				String error = jo.optString("msg");
				Message msg = new Message();
				msg.obj = error;
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

	public void read(String projectId, String userid) {
		try {
			this.projectId = projectId;
			BLApp app = BLApp.getInstance();
			String url = app.getRequestUrl().req(RequestURL.Path.ChatRead);
			HttpPost post = new HttpPost(url);
			JSONObject paramObj = new JSONObject();
			paramObj.put("projectid", projectId);
			if (StringUtil.isNotEmpty(userid))
				paramObj.put("userid", userid);
			StringEntity entity = new StringEntity(paramObj.toString(), "utf-8");
			post.setEntity(entity);
			HttpJson http = new HttpJson(post);
			// The broadcast below goes out as soon as the request is queued, so listeners update
			// even if the server later rejects it; an exception before this point skips the
			// broadcast.
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, http);
			Intent intent = new Intent("intent_filter_chat_receive");
			intent.putExtra("chat_receive_kind", 1);
			intent.putExtra("projectid", projectId);
			mContext.sendBroadcast(intent);
		} catch (Exception e) {
			// An exception here may come after the request has already started, so a what 101 does
			// not always mean nothing was sent.
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

}

/*
 * Marks one voice message as listened to on the server and reports the outcome to an optional
 * Handler. read posts the msgid on the platform's shared pool. onPostExecute sends what 0 on
 * success, or what 101 with the server's "msg" text; a failure to build the request also arrives
 * as what 101, carrying the exception text.
 */
package com.cyvonia.blld.android.customer.module.chat.task;

import android.content.Context;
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

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ReadVoiceTask extends BaseAsyncTask implements JsonConst, ConstantField {

	private Handler mHandler;

	public ReadVoiceTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncHash) {
		super(context, handler, asyncHash);
		mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject jo) {
		super.onPostExecute(jo);
		// A cancelled task posts nothing to the Handler.
		if (isCancelled()) {
			return;
		}

		if (Helper.check(jo)) {
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 0;
				mHandler.sendMessage(msg);
			}

		} else {
			// optString gives an empty string when "msg" is absent, so the Handler may receive
			// what 101 with empty text.
			String error = jo.optString("msg");
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = error;
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 标记语音消息为已听
	 * 
	 * @param msgid
	 */
	public void read(String msgid) {
		try {
			BLApp app = BLApp.getInstance();
			String url = app.getRequestUrl().req(RequestURL.Path.ChatVoiceListen);
			HttpPost post = new HttpPost(url);
			JSONObject paramObj = new JSONObject();
			// With org.json, putting a null value removes the key, so a null msgid sends a body
			// without "msgid".
			paramObj.put("msgid", msgid);
			StringEntity entity = new StringEntity(paramObj.toString(), "utf-8");
			post.setEntity(entity);
			HttpJson http = new HttpJson(post);
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, http);
		} catch (Exception e) {
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}
}

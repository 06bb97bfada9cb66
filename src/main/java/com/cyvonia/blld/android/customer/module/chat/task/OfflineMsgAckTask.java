/*
 * Tells the server which offline-message version the client has received, by posting it as
 * "version". The task has no result handling: onPostExecute only stops on cancellation, and an
 * exception while building the request is caught and dropped. Callers therefore get no sign of
 * success or failure.
 */
package com.cyvonia.blld.android.customer.module.chat.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.utils.RequestURL;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class OfflineMsgAckTask extends BaseAsyncTask implements JsonConst {

	public OfflineMsgAckTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncHash) {
		super(context, handler, asyncHash);
	}

	@Override
	protected void onPostExecute(JSONObject jo) {
		super.onPostExecute(jo);
		if (isCancelled()) {
			return;
		}
	}

	/**
	 * The request goes out on the app's own executor, the same one the offline list task uses.
	 */
	public void exe(long version) {
		try {
			BLApp app = BLApp.getInstance();
			String url = app.getRequestUrl().req(
					RequestURL.Path.OfflineChatMsgAck);
			HttpPost post = new HttpPost(url);

			JSONObject paramObj = new JSONObject();
			paramObj.put("version", version);

			StringEntity entity = new StringEntity(paramObj.toString(), "utf-8");
			post.setEntity(entity);
			HttpJson http = new HttpJson(post);
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), http);
		} catch (Exception e) {
		}
	}

}

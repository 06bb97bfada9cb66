/*
 * Sends the user's auto-download setting to the settings endpoint and reports the outcome to the
 * caller's Handler. exe posts {"autodownload": true} or false on a shared thread pool.
 * onPostExecute sends empty message 0 on success, a logic-error message with retcode otherwise,
 * and nothing once cancelled. Exceptions while building the request become message 101 with the
 * exception text.
 */
package com.cyvonia.blld.android.customer.module.set.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 设置自动下载
 */
public class SetAutoDownloadTask extends BaseAsyncTask implements JsonConst {

	public SetAutoDownloadTask(Context ctx, Handler hdler,
                               HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> taskMap) {
		super(ctx, hdler, taskMap);
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		super.onPostExecute(json);
		if (isCancelled())
			return;

		if (Helper.check(json)) {
			if (mHandler != null) {
				// Success carries no payload, only what 0.
				mHandler.sendEmptyMessage(0);
			}

		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(json);
				// arg1 holds the server's retcode for the receiver.
				msg.arg1 = json.optInt("retcode");
				mHandler.sendMessage(msg);
			}
		}
	}

	public void exe(boolean autoDownload) {
		try {
			// The URL comes from the app-wide RequestURL for its Setting path rather than a fixed
			// host.
			HttpPost httpPost = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.Setting));

			JSONObject jo = new JSONObject();
			// The value is written as a JSON boolean, giving a body such as
			// {"autodownload":false}.
			jo.put("autodownload", autoDownload);

			StringEntity se = new StringEntity(jo.toString(), "utf-8");
			httpPost.setEntity(se);

			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
					new HttpJson(httpPost));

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

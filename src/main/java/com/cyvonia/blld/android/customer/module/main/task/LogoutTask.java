/*
 * Sends the logout request on the ThreadUtilUnlimited pool and reports the result to an optional
 * handler. It sends what 0 when Helper.check passes, the message from createLogicErrorMsg when it
 * fails, and what 101 with the exception text when the request cannot be built or started.
 */
package com.cyvonia.blld.android.customer.module.main.task;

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
 * 退出登录
 * 
 * Posts an empty JSON body to the logout path. The request is built inside exe(), so it carries
 * the token even when the caller clears the token right after exe() returns.
 */
public class LogoutTask extends BaseAsyncTask implements JsonConst {

	public LogoutTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncTasks) {
		super(context, handler, asyncTasks);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// A cancelled task sends nothing to the handler.
		if (isCancelled()) {
			return;
		}
		if (Helper.check(result)) {
			// With a null handler the result of the logout is dropped.
			if (mHandler != null) {
				mHandler.sendEmptyMessage(0);
			}
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(result);
				mHandler.sendMessage(msg);
			}
		}
	}

	public void exe() {
		try {
			HttpPost req = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.Logout));
			JSONObject obj = new JSONObject();
			// The body is an empty JSON object.
			req.setEntity(new StringEntity(obj.toString(), "utf-8"));
			this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
					new HttpJson(req));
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

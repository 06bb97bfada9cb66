/*
 * Requests the ServicePhone path with an empty JSON body and hands the reply's phone value to the
 * caller's Handler as a String in message 0. A reply that Helper.check rejects goes out as the
 * createLogicErrorMsg message, with the server's retcode in arg1. Errors while building or
 * starting the request go out as message 101.
 */
package com.cyvonia.blld.android.customer.module.login.task;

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

public class GetServicePhoneTask extends BaseAsyncTask implements JsonConst {

	public GetServicePhoneTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncTasks) {
		super(context, handler, asyncTasks);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (isCancelled()) {
			return;
		}
		if (Helper.check(result)) {
			Message msg = new Message();
			msg.what = 0;
			// optString gives an empty string when the reply has no phone key, so a receiver gets
			// "" rather than null.
			msg.obj = result.optString("phone");
			if (mHandler != null) {
				mHandler.sendMessage(msg);
			}
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(result);
				// optInt falls back to 0 when retcode is missing or not numeric, so an arg1 of 0
				// does not prove that the server sent 0.
				msg.arg1 = result.optInt("retcode");
				mHandler.sendMessage(msg);
			}
		}
	}

	public void exe() {
		try {
			HttpPost req = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.ServicePhone));
			JSONObject obj = new JSONObject();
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

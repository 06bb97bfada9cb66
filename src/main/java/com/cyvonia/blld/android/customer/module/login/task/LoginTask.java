/*
 * Posts a user name and password to the Login path and saves the returned token before telling the
 * caller's Handler. On a reply that Helper.check accepts, onPostExecute stores the token through
 * HttpJson.setToekn and sends message 0. On any other reply it sends the createLogicErrorMsg
 * message with retcode in arg1. Errors while building or starting the request send message 101
 * with the exception text.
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

public class LoginTask extends BaseAsyncTask implements JsonConst {

	public LoginTask(Context context, Handler handler,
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
			// The token is stored before the handler hears of success, and it is stored even when
			// no handler is set. A reply without a token key stores an empty string.
			HttpJson.setToekn(result.optString("token"));
			if (mHandler != null) {
				mHandler.sendEmptyMessage(0);
			}
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(result);
				msg.arg1 = result.optInt("retcode");
				mHandler.sendMessage(msg);
			}
		}
	}

	public void login(String username, String pwd) {
		try {
			HttpPost req = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.Login));
			// The body has the shape
			// {"method":0,"mobileos":"android","auth":{"name":username,"pwd":pwd}}.
			JSONObject obj = new JSONObject();
			obj.put("method", 0);
			obj.put("mobileos", "android");
			JSONObject auth = new JSONObject();
			auth.put("name", username);
			auth.put("pwd", pwd);
			obj.put("auth", auth);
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

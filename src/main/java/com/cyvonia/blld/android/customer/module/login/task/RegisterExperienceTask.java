/*
 * Posts a phone number, verification code, name, company, post and password to the RegisterInfo
 * path, with mobileos set to android. On a reply that Helper.check accepts, onPostExecute stores
 * the returned token through HttpJson.setToekn and sends message 0. On any other reply it sends
 * the createLogicErrorMsg message without setting arg1. Errors while building or starting the
 * request send message 101 with the exception text.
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

public class RegisterExperienceTask extends BaseAsyncTask implements JsonConst {

	public RegisterExperienceTask(Context context, Handler handler,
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
			if (mHandler != null) {
				// The token is set before message 0 is sent, so code reacting to the message runs
				// after it is stored. A reply without a token stores an empty string.
				HttpJson.setToekn(result.optString("token"));
				mHandler.sendEmptyMessage(0);
			}
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(result);
				mHandler.sendMessage(msg);
			}
		}
	}

	public void exe(String phone, String authcode, String name, String company,
			String post, String pwd) {
		try {
			HttpPost req = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.RegisterInfo));
			JSONObject obj = new JSONObject();
			obj.put("mobileos", "android");
			obj.put("phone", phone);
			// The authcode parameter is sent under the key code.
			obj.put("code", authcode);
			obj.put("name", name);
			obj.put("company", company);
			obj.put("post", post);
			obj.put("password", pwd);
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

/*
 * Sends a new password to the ModifyPwd path, with or without the old one, and reports the result
 * to the caller's Handler. The two exe overloads differ only in the JSON body. onPostExecute sends
 * message 0 when Helper.check accepts the reply, and otherwise sends the createLogicErrorMsg
 * message without setting arg1. A failure while building or starting the request sends message 101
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

public class ModifyPwdTask extends BaseAsyncTask implements JsonConst {

	public ModifyPwdTask(Context context, Handler handler,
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
				mHandler.sendEmptyMessage(0);
			}
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(result);
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 修改密码（不提交旧密码）
	 */
	public void exe(String newpwd) {
		try {
			HttpPost req = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.ModifyPwd));
			JSONObject obj = new JSONObject();
			// The body is just {"new":newpwd}. A null newpwd leaves the key out, because
			// org.json's put removes a key that is set to null.
			obj.put("new", newpwd);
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

	/**
	 * 修改密码（同时提交旧密码）
	 */
	public void exe(String newpwd, String oldpwd) {
		try {
			HttpPost req = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.ModifyPwd));
			JSONObject obj = new JSONObject();
			// The body becomes {"old":oldpwd,"new":newpwd}. Note that the parameters take the new
			// password first and the old one second.
			obj.put("old", oldpwd);
			obj.put("new", newpwd);

			req.setEntity(new StringEntity(obj.toString(), "utf-8"));
			// As with the one-argument form, this starts the task, so only one exe call per
			// instance can succeed; a later call is reported as message 101.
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

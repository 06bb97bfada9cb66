/*
 * Asks the server which service user belongs to one project and reports the answer to the handler.
 * With no doInBackground of its own, it reads the base task's result directly in onPostExecute on
 * the main thread. query puts the project id under the PROJECTID key and starts the task on the
 * shared unlimited pool, once per instance.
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
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * @ClassName: GetCustomerServiceTask
 * @Description: 获取项目的客服
 *
 * The handler gets what 0 with the service user's id (String) in obj, what 100 when the project
 * has no service user, or what 101 with the error text in obj.
 */
public class GetCustomerServiceTask extends BaseAsyncTask implements JsonConst, ConstantField {

	private Handler mHandler;

	public GetCustomerServiceTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncHash) {
		super(context, handler, asyncHash);
		mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject jo) {
		super.onPostExecute(jo);
		// A cancelled task sends nothing to the handler.
		if (isCancelled()) {
			return;
		}
		if (mHandler != null) {
			Message msg = new Message();
			if (Helper.check(jo)) {
				// optString gives "" for a missing key, so a successful reply without a user id
				// ends in what 100, not 0.
				String userId = jo.optString(USERID);
				if (StringUtil.isNotEmpty(userId)) {
					msg.what = 0;
					msg.obj = userId;
				} else {
					msg.what = 100;
				}
			} else {
				msg.what = 101;
				msg.obj = Helper.getErrReason(jo);
			}
			mHandler.sendMessage(msg);
		}
	}

	public void query(String projectId) {
		try {
			String url = BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ChatCustomerServices);
			HttpPost post = new HttpPost(url);
			JSONObject paramObj = new JSONObject();
			paramObj.put(PROJECTID, projectId);
			post.setEntity(new StringEntity(paramObj.toString(), "utf-8"));
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(post));
		} catch (Exception e) {
			// Errors while building or starting the request, including a second query on the same
			// instance, arrive as what 101 with the exception text.
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}
}

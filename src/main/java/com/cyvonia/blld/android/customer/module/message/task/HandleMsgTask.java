/*
 * Marks alarm messages as handled on the server, optionally for one device, and reports the
 * outcome through the caller's Handler. exe posts a JSON body holding the device id, when one is
 * given, and runs the task on a shared pool. On success onPostExecute sends an empty message 0. On
 * failure it sends the createLogicErrorMsg message with the server's retcode in arg1. A failure
 * while building the request becomes message 101.
 */
package com.cyvonia.blld.android.customer.module.message.task;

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
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 报警消息处理
 */
public class HandleMsgTask extends BaseAsyncTask implements JsonConst {

	public HandleMsgTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncTasks) {
		super(context, handler, asyncTasks);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// A cancelled task sends nothing, so a screen that cancelled it gets no late message.
		if (this.isCancelled()) {
			return;
		}
		if (Helper.check(result)) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(0);
			}
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(result);
				// arg1 lets the receiver tell server errors apart; optInt gives 0 when retcode is
				// absent.
				msg.arg1 = result.optInt("retcode");// 错误代码
				mHandler.sendMessage(msg);
			}
		}

	}

	/**
	 * 执行异步任务
	 */
	public void exe(String deviceid// 设备ID
	) {
		try {
			HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.RemindMsgDelwith));
			JSONObject jsonObject = new JSONObject();
			// With no device id the body is an empty JSON object, so the request carries no device
			// filter.
			if (StringUtil.isNotEmpty(deviceid)) {
				jsonObject.put("deviceid", deviceid);
			}
			StringEntity se = new StringEntity(jsonObject.toString(), "utf-8");
			request.setEntity(se);
			HttpJson json = new HttpJson(request);
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), json);
		} catch (Exception ex) {
			// The task never starts here; the exception text goes in obj under message 101.
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = ex.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

}

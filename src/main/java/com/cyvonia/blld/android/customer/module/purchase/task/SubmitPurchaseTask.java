/*
 * Submits a new purchase request and reports the id, code and time the server assigns. exe takes
 * the project, the chosen devices and contact details, builds a JSON body that leaves out empty
 * fields, and starts the task on a thread pool. onPostExecute sends what = 0 with a Bundle in obj
 * on success, or the error message from createLogicErrorMsg with the retcode in arg1. Failures
 * while preparing the request are sent at once as what = 101.
 */
package com.cyvonia.blld.android.customer.module.purchase.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class SubmitPurchaseTask extends BaseAsyncTask implements JsonConst {

	public SubmitPurchaseTask(Context context, Handler h, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
		super(context, h, map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);

		if (isCancelled()) {
			return;
		}

		// Only id, code and time are read back; missing keys give empty strings and 0.
		if (Helper.check(result)) {
			String purchaseID = result.optString("id");
			String purchaseCode = result.optString("code");
			long purchaseTime = result.optLong("time");

			Bundle bundle = new Bundle();
			bundle.putString("id", purchaseID);
			bundle.putString("code", purchaseCode);
			bundle.putLong("time", purchaseTime);

			// Unlike the list task, the bundle goes in obj, not setData; the message is built
			// before the null check but sent only when a handler exists.
			Message msg = new Message();
			msg.what = 0;
			msg.obj = bundle;
			if (mHandler != null) mHandler.sendMessage(msg);
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(result);
				// arg1 carries the retcode, 0 when the reply has none.
				msg.arg1 = result.optInt("retcode");
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Builds and sends one submission; a second call on the same instance throws and ends as a
	 * what = 101 message.
	 */
	public void exe(String projectId, ArrayList<DeviceListBean> dlbList, String contact, String phone, String remark) {
		try {
			String reqUrl = BLApp.getInstance().getRequestUrl().req(RequestURL.Path.PurchaseSubmit);
			HttpPost hp = new HttpPost(reqUrl);
			JSONObject json = new JSONObject();

			// {"projectid":"",
			// "devices":[{"id":"SA20140723001","count":2},{},{}],
			// "contact":"",
			// "phone":"",
			// "remark":""
			// }
			if (StringUtil.isNotEmpty(projectId)) {
				json.put("projectid", projectId);
			}
			// For a null or empty list the devices key is left out; otherwise a bean with id X and
			// count 3 becomes {"id":"X","count":3}, with names not sent.
			if (dlbList != null && dlbList.size() > 0) {
				int length = dlbList.size();
				JSONArray deviceList = new JSONArray();

				JSONObject jo;
				DeviceListBean dlb;
				for (int i = 0; i < length; i++) {
					dlb = dlbList.get(i);
					jo = new JSONObject();
					jo.put("id", dlb.id);
					jo.put("count", dlb.count);

					deviceList.put(jo);
				}

				json.put("devices", deviceList);
			}

			// contact, phone and remark are each added only when they pass StringUtil.isNotEmpty.
			if (StringUtil.isNotEmpty(contact)) {
				json.put("contact", contact);
			}
			if (StringUtil.isNotEmpty(phone)) {
				json.put("phone", phone);
			}
			if (StringUtil.isNotEmpty(remark)) {
				json.put("remark", remark);
			}

			StringEntity se = new StringEntity(json.toString(), "utf-8");
			hp.setEntity(se);
			// The request runs on ThreadUtilUnlimited's pool, and the reply comes back through
			// onPostExecute.
			this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson[] { new HttpJson(hp) });
		} catch (Exception e) {
			// Errors from the JSON, the entity or starting the task reach the handler with the
			// exception text in obj.
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

}

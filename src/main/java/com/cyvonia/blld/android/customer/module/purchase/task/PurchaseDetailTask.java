/*
 * Fetches one purchase record by id and turns the JSON reply into a PurchaseBean for the handler.
 * A caller builds the task with a context, a handler and the shared task map, then calls exe once.
 * exe builds a small POST body, wraps the request in an HttpJson and starts the task on a thread
 * pool. The reply reaches onPostExecute on the UI thread, which sends what = 0 with the bean on
 * success and an error message carrying the retcode otherwise. Failures while preparing the
 * request are reported at once as what = 101.
 */
package com.cyvonia.blld.android.customer.module.purchase.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.customer.module.repair.bean.TrackBean;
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

public class PurchaseDetailTask extends BaseAsyncTask implements JsonConst {

	/**
	 * The handler and map go straight to BaseAsyncTask; the handler is read back here as the
	 * inherited mHandler, and when it is null no message is sent.
	 */
	public PurchaseDetailTask(Context context, Handler h, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
		super(context, h, map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// The base class sees the result first; a cancelled task then sends nothing.
		super.onPostExecute(result);

		if (isCancelled()) {
			return;
		}

		// optString, optInt and optLong return an empty string, 0 and 0 for missing keys, so
		// absent top-level fields never throw here.
		if (Helper.check(result)) {
            PurchaseBean purchaseBean = new PurchaseBean();
            purchaseBean.id = result.optString("id");

            // A missing remind object is replaced by an empty one, so remindTitle and
            // remindContent come out as empty strings.
            JSONObject remindObj = result.optJSONObject("remind");
            if (remindObj == null) {
                remindObj = new JSONObject();
            }
            purchaseBean.remindTitle = remindObj.optString("title");
            purchaseBean.remindContent = remindObj.optString("content");
            
			purchaseBean.state = result.optInt("state");
            purchaseBean.code = result.optString("code");
			purchaseBean.booknumber = result.optString("booknumber");
			purchaseBean.name = result.optString("name");
			purchaseBean.time = result.optLong("time");
			purchaseBean.project = result.optString("project");
			purchaseBean.projectid = result.optString("projectid");
			purchaseBean.company = result.optString("company");
			purchaseBean.appraise = result.optBoolean("appraise", false);
            purchaseBean.satisfaction = result.optInt("satisfaction");
            purchaseBean.opinion = result.optString("opinion");
            
			// When the array is absent or empty, devices keeps the bean's default; otherwise
			// [{"id":"A","count":2}] gives one bean with id A, an empty name and count 2.
			JSONArray devices = result.optJSONArray("devices");
			if (devices != null && devices.length() > 0) {
				int length = devices.length();
				ArrayList<DeviceListBean> list = new ArrayList<DeviceListBean>();
				DeviceListBean deviceBean;
				JSONObject deviceObject;
				for (int i = 0; i < length; i++) {
					deviceObject = devices.optJSONObject(i);
					deviceBean = new DeviceListBean();
					deviceBean.id = deviceObject.optString("id");
					deviceBean.name = deviceObject.optString("name");
					deviceBean.count = deviceObject.optLong("count");
					list.add(deviceBean);
				}
				purchaseBean.devices = list;
			}
            
			purchaseBean.contact = result.optString("contact");
			purchaseBean.phone = result.optString("phone");
			purchaseBean.remark = result.optString("remark");

			// Progress steps become TrackBeans in reply order; each step's time stays a string,
			// unlike the purchase time read as a long above.
			JSONArray flows = result.optJSONArray("flows");
			if (flows != null && flows.length() > 0) {
				int length = flows.length();
				ArrayList<TrackBean> flowList = new ArrayList<TrackBean>();
				TrackBean flow;
				JSONObject jo;
				for (int i = 0; i < length; i++) {
					jo = flows.optJSONObject(i);
					flow = new TrackBean();
					flow.title = jo.optString("title");
					flow.content = jo.optString("content");
					flow.time = jo.optString("time");

					flowList.add(flow);
				}
                
				purchaseBean.flows = flowList;
			}

			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = purchaseBean;
				msg.what = 0;
				mHandler.sendMessage(msg);
			}
		} else {
			if (mHandler != null) {
				// arg1 carries the server retcode, 0 when the key is missing, on top of what
				// createLogicErrorMsg fills in.
				Message msg = createLogicErrorMsg(result);
				msg.arg1 = result.optInt("retcode");
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Builds the detail request and starts the task; the outcome comes later through
	 * onPostExecute, or at once as what = 101 if setup fails.
	 */
	public void exe(String id) {
		try {
			String reqUrl = BLApp.getInstance().getRequestUrl().req(RequestURL.Path.PurchaseDetail);
			HttpPost hp = new HttpPost(reqUrl);
			JSONObject json = new JSONObject();

			// {"id":""}
			if (StringUtil.isNotEmpty(id)) {
				// When id fails StringUtil.isNotEmpty the key is left out and the body is just {}.
				json.put("id", id);
			}

			StringEntity se = new StringEntity(json.toString(), "utf-8");
			hp.setEntity(se);

			// An AsyncTask can run only once, so calling exe a second time on the same instance
			// throws and ends in the catch below.
			this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson[] { new HttpJson(hp) });
		} catch (Exception e) {
			// Errors from building the JSON, the UTF-8 entity or starting the task reach the
			// handler as what = 101, with the exception text in obj.
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}
}

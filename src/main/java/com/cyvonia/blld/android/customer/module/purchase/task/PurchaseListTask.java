/*
 * Requests one page of purchase records matching optional filters and hands the parsed page to a
 * handler. query turns its arguments into a JSON POST body with a fixed page size of 20 and starts
 * the task on a thread pool. When the reply arrives, onPostExecute builds a PurchaseBean summary
 * for each list entry and sends what = 0 with a Bundle holding the list and the hasmore flag. A
 * failed check sends the message from createLogicErrorMsg. Errors raised while preparing the
 * request go out as what = 101.
 */
package com.cyvonia.blld.android.customer.module.purchase.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.module.purchase.bean.PurchaseBean;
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

public class PurchaseListTask extends BaseAsyncTask implements JsonConst, ConstantField {

	/**
	 * Set in the constructor to the same handler passed to the base class; mHandler in this class
	 * refers to this field.
	 */
	private Handler mHandler;

	public PurchaseListTask(Context context, Handler h, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
		super(context, h, map);
		mHandler = h;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);

		// Nothing is sent for a cancelled task, even after the base class has seen the result.
		if (isCancelled()) {
			return;
		}

		if (Helper.check(result)) {
			ArrayList<PurchaseBean> pbList = new ArrayList<PurchaseBean>();

			// hasmore is read apart from the list and defaults to false, so a reply without it
			// reads as the last page.
			JSONArray purchaseList = result.optJSONArray("list");
			boolean hasmore = result.optBoolean("hasmore");
			if (purchaseList != null && purchaseList.length() > 0) {
				JSONObject purchase;
				PurchaseBean pb;

				JSONArray devices;
				JSONObject device;
				DeviceListBean dlb;
				for (int i = 0; i < purchaseList.length(); i++) {
					purchase = purchaseList.optJSONObject(i);

					pb = new PurchaseBean();
					pb.id = purchase.optString("id");
					pb.title = purchase.optString("title");

					// Devices in a list entry keep only name and count; ids are not copied, unlike
					// the detail task.
					devices = purchase.optJSONArray("devices");
					if (devices != null && devices.length() > 0) {
						int length = devices.length();
						ArrayList<DeviceListBean> list = new ArrayList<DeviceListBean>();
						for (int m = 0; m < length; m++) {
							device = devices.optJSONObject(m);
							dlb = new DeviceListBean();
							dlb.name = device.optString("name");
							dlb.count = device.optLong("count");

							list.add(dlb);
						}
						pb.devices = list;
					}
					pb.code = purchase.optString("code");
					pb.projectid = purchase.optString("projectid");
					pb.name = purchase.optString("name");
					pb.project = purchase.optString("project");
					pb.company = purchase.optString("company");
					pb.time = purchase.optLong("time");
					pb.state = purchase.optInt("state");
					// optBoolean without a default also yields false when appraise is missing.
					pb.appraise = purchase.optBoolean("appraise");

					pbList.add(pb);
				}
			}

			// The bundle is sent even when no entries were parsed, so a missing or empty list
			// arrives as an empty ArrayList rather than as an error. The data travels through
			// setData, not obj.
			if (mHandler != null) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("hasmore", hasmore);
				bundle.putSerializable("list", pbList);

				Message msg = new Message();
				msg.what = 0;
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		} else {
			if (mHandler != null) {
				// No retcode is copied into arg1 here, unlike the detail and submit tasks.
				mHandler.sendMessage(createLogicErrorMsg(result));
			}
		}
	}

	/**
	 * Starts one paged search; only one call per instance can succeed, as an AsyncTask can run
	 * only once.
	 */
	public void query(String key, String companyID, String projectID, long starttime, long endtime, int type, int offset) {
		try {
			String reqUrl = BLApp.getInstance().getRequestUrl().req(RequestURL.Path.PurchaseList);
			HttpPost hp = new HttpPost(reqUrl);
			JSONObject json = new JSONObject();

			// Each text filter is sent only when it passes StringUtil.isNotEmpty, so null or empty
			// means no filter on that field.
			if (StringUtil.isNotEmpty(key)) {
				json.put("search", key);
			}
			if (StringUtil.isNotEmpty(companyID)) {
				json.put("companyid", companyID);
			}
			if (StringUtil.isNotEmpty(projectID)) {
				json.put("projectid", projectID);
			}
			// Times are sent only when positive, so 0 means no bound on that side of the range.
			if (starttime > 0) {
				json.put("starttime", starttime);
			}
			if (endtime > 0) {
				json.put("endtime", endtime);
			}
			// type and offset are always sent, and limit is fixed at 20 whatever the caller wants,
			// so offset is the only paging input.
			json.put("type", type);
			json.put("offset", offset);
			json.put("limit", 20);

			StringEntity se = new StringEntity(json.toString(), "utf-8");
			hp.setEntity(se);
			this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson[] { new HttpJson(hp) });
		} catch (Exception e) {
			// JSON, encoding or start-up failures are sent as what = 101, with the exception text
			// in obj.
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

}

/*
 * Posts the requested function codes to the red-dot path on the ThreadUtilUnlimited pool and turns
 * the reply into stored counts plus notifications. Outcomes reach the optional handler as follows:
 * what 0 on success, the message from createLogicErrorMsg when Helper.check fails, and what 101
 * with the exception text when the request cannot be built or started.
 */
package com.cyvonia.blld.android.customer.module.main.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查询各功能未查看的数量（红点）
 * 
 * Sends {"types":[0,1,2]} (REDDOT_REPAIR, REDDOT_PURCHASE, REDDOT_MESSAGE) and reads
 * {"counts":[{"type":0,"count":3},...]}. Each count goes into BLApp's red-dot map; then the
 * handler gets what 0, the main tab's red dot is redrawn and "update_reddot" is broadcast so the
 * open screens redraw their badges.
 */
public class FunctionRedDotTask extends BaseAsyncTask implements JsonConst {

	public FunctionRedDotTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncTasks) {
		super(context, handler, asyncTasks);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// A cancelled task changes no counts and notifies no one.
		if (isCancelled()) {
			return;
		}
		if (Helper.check(result)) {
			HashMap<Integer, Integer> redDotMap = BLApp.getInstance().getRedDotMap();
			JSONArray counts = result.optJSONArray(COUNTS);
			// A reply without a counts array still sends all notifications, with the map
			// unchanged.
			if (counts != null) {
				for (int i = 0; i < counts.length(); i++) {
					JSONObject item = counts.optJSONObject(i);
					if (item == null) {
						continue;
					}
					// optInt gives 0 for a missing field, so an entry without a type writes into
					// key 0. A later entry of the same type overwrites an earlier one.
					redDotMap.put(item.optInt(TYPE), item.optInt(COUNT));
				}
			}
			if (mHandler != null) {
				mHandler.sendEmptyMessage(0);
			}
			CBLActivity.changeShowRedDot();
			Intent intent = new Intent("update_reddot");
			// setPackage keeps the broadcast within this app.
			intent.setPackage(BLApp.getInstance().getPackageName());
			BLApp.getInstance().sendBroadcast(intent);
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(result);
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * @param funcs 功能代码：0 维修，1 申购，2 消息（可为空）
	 */
	public void exe(ArrayList<Integer> funcs) {
		try {
			HttpPost req = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.RedDot));
			JSONObject obj = new JSONObject();
			obj.put(TYPES, new JSONArray(funcs));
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

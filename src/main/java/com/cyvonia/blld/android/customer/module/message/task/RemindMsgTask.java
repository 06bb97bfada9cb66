/*
 * Fetches pages of alarm messages and passes them to the caller's Handler. exe asks for a page
 * filtered by project, production line and state. exe4Home asks for just the first record with
 * state 1, plus the total count. Both set hascount and run on a shared pool. onPostExecute maps
 * each object in "list" to a RemindMsg and sends the items, "hasmore" and "count" as message 0. A
 * rejected reply goes out through createLogicErrorMsg, and a failure while building the request
 * goes out as message 101.
 */
package com.cyvonia.blld.android.customer.module.message.task;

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
import com.cyvonia.blld.android.customer.module.message.bean.RemindMsg;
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

/**
 * 报警消息分页列表
 */
public class RemindMsgTask extends BaseAsyncTask implements JsonConst {

	public RemindMsgTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncTasks) {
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
			JSONArray vArray = result.optJSONArray("list");

			ArrayList<RemindMsg> list = new ArrayList<RemindMsg>();
			if (vArray.length() > 0) {
				int len = vArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject pObj = vArray.optJSONObject(i);
					// Array elements that are not JSON objects are skipped, so the list can be
					// shorter than the array.
					if (pObj == null) {
						continue;
					}
					RemindMsg mz = new RemindMsg();
					mz.isdeal = pObj.optBoolean("isdeal");
					mz.id = pObj.optString("id");// 主Id值
					mz.deviceid = pObj.optString("deviceid");// 所属设备Id
					mz.device = pObj.optString("device");// 所属设备名称
					mz.project = pObj.optString("project");// 所属项目名称
					mz.location = pObj.optString("location");// 位置
					mz.content = pObj.optString("content");// 内容
					// optLong gives 0 when createtime is missing or not numeric, so receivers see
					// 0 rather than an error.
					mz.createtime = pObj.optLong("createtime");// 创建日期
					list.add(mz);
				}
			}
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 0;
				Bundle b = new Bundle();
				b.putBoolean("hasmore", result.optBoolean("hasmore"));
				// count is filled because both exe methods send hascount true; optInt gives 0 if
				// the server leaves it out.
				b.putInt("count",result.optInt("count"));// 记录数
				b.putSerializable("list", list);
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(result);
				mHandler.sendMessage(msg);
			}
		}

	}

	/**
	 * 执行异步任务
	 */
	public void exe(int limit, // 每页记录数
			int offset, // 页索引
			String projectid,// 过滤项目ID
			String prodlineid,// 生产线ID
			int state// 分类条件
	) {
		try {
			HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.RemindMsg));
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("limit", limit);
			jsonObject.put("offset", offset);
			// Always true, so every reply from this task is expected to carry the "count" read in
			// onPostExecute.
			jsonObject.put("hascount", true);// 是否需要获取记录数
			// A null or empty project id or line id is left out, which turns that filter off;
			// state is always sent.
			if(StringUtil.isNotEmpty(projectid)){
				jsonObject.put("projectid", projectid);
			}
			if(StringUtil.isNotEmpty(prodlineid)){
				jsonObject.put("prodlineid", prodlineid);
			}
			jsonObject.put("state", state);
			StringEntity se = new StringEntity(jsonObject.toString(), "utf-8");
			request.setEntity(se);
			HttpJson json = new HttpJson(request);
			// Runs on the shared pool rather than AsyncTask's default serial executor, so it does
			// not wait behind other tasks.
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), json);
		} catch (Exception ex) {
			// The task never starts here; the handler gets message 101 with the exception text in
			// obj.
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = ex.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 执行异步任务
	 * 首页使用
	 */
	public void exe4Home() {
		try {
			HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.RemindMsg));
			JSONObject jsonObject = new JSONObject();
			// A page of one record from offset 0 keeps this reply small, while hascount still
			// brings the total for state 1.
			jsonObject.put("limit", 1);
			jsonObject.put("offset", 0);
			jsonObject.put("state", 1);
			jsonObject.put("hascount", true);// 是否需要获取记录数
			StringEntity se = new StringEntity(jsonObject.toString(), "utf-8");
			request.setEntity(se);
			HttpJson json = new HttpJson(request);
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), json);
		} catch (Exception ex) {
			// A failure while building the request is reported the same way as in exe, as message
			// 101 with the exception text.
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = ex.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

}

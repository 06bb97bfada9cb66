/*
 * Loads one page of projects, each one optionally carrying its production lines, and passes them
 * to the caller's Handler. Either exe overload posts a JSON body with limit, offset and
 * needprodline and runs the task on a shared pool. The second overload also adds an optional
 * search term, fixes the page size at 20 and always asks for lines. onPostExecute builds a
 * two-level SimpleData list, with each project's lines in datas, and sends it with "hasmore" as
 * message 0. A rejected reply goes out as the createLogicErrorMsg message, and a failure while
 * building the request goes out as message 101.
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
import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;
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
 * 获得项目列表分页
 */
public class GetProjectListTask extends BaseAsyncTask implements JsonConst {

	public GetProjectListTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncTasks) {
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

			ArrayList<SimpleData> list = new ArrayList<SimpleData>();
			if (vArray.length() > 0) {
				int len = vArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject pObj = vArray.optJSONObject(i);
					// Array elements that are not JSON objects are skipped, so the page can hold
					// fewer projects than the array has entries.
					if (pObj == null) {
						continue;
					}
					SimpleData mz = new SimpleData();
					mz.id = pObj.optString("id");
					mz.name = pObj.optString("name");
					JSONArray vArray2 = pObj.optJSONArray("prodlines");
					// A project with no "prodlines" array, or an empty one, keeps datas unset
					// rather than getting an empty list, so readers must allow for that.
					if (vArray2 != null && vArray2.length() > 0) {
						ArrayList<SimpleData> list2 = new ArrayList<SimpleData>();
						int len2 = vArray2.length();
						for (int j = 0; j < len2; j++) {
							JSONObject pObj2 = vArray2.optJSONObject(j);
							// Each inner entry becomes one SimpleData with only id and name; the
							// lines are not nested any further.
							SimpleData mz2 = new SimpleData();
							mz2.id = pObj2.optString("id");
							mz2.name = pObj2.optString("name");
							list2.add(mz2);
						}
						mz.datas = list2;
					}
					list.add(mz);
				}
			}
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 0;
				Bundle b = new Bundle();
				b.putBoolean("hasmore", result.optBoolean("hasmore"));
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
			boolean needprodline// True表示需要获取
	) {
		try {
			HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ProjectList));
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("limit", limit);
			jsonObject.put("offset", offset);
			jsonObject.put("needprodline", needprodline);
			StringEntity se = new StringEntity(jsonObject.toString(), "utf-8");
			request.setEntity(se);
			HttpJson json = new HttpJson(request);
			// Runs on the shared pool rather than AsyncTask's default serial executor, so this
			// page load does not wait behind other tasks.
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), json);
		} catch (Exception ex) {
			// A failure while building the request means the task never runs; the handler gets
			// message 101 with the exception text in obj.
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
	 */
	public void exe(String search,// 搜索
			int offset// 页索引号
	) {
		try {
			HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ProjectList));
			JSONObject jsonObject = new JSONObject();
			// A null or empty search term is left out of the body, so the request carries no
			// filter rather than an empty one.
			if (StringUtil.isNotEmpty(search)) {
				jsonObject.put("search", search);
			}
			// This overload fixes the page size at 20 and always asks for production lines, so
			// callers choose only the search term and the offset.
			jsonObject.put("limit", 20);// 每页记录数
			jsonObject.put("offset", offset);
			jsonObject.put("needprodline", true);// True表示需要获取
			StringEntity se = new StringEntity(jsonObject.toString(), "utf-8");
			request.setEntity(se);
			HttpJson json = new HttpJson(request);
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), json);
		} catch (Exception ex) {
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = ex.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

}

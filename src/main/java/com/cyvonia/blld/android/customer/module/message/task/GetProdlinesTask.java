/*
 * Fetches the production lines of one project from the server and passes them to the caller's
 * Handler. exe builds a JSON POST body holding the project id and starts the task on a shared
 * thread pool. onPostExecute then runs on the UI thread and turns the reply's "list" array into
 * SimpleData items. It sends them, with the "hasmore" flag, as message 0, or sends the message
 * from createLogicErrorMsg when Helper.check rejects the reply.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获得设备生产线列表
 */
public class GetProdlinesTask extends BaseAsyncTask implements JsonConst {

	public GetProdlinesTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncTasks) {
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
					// Array elements that are not JSON objects are skipped, so the list can be
					// shorter than the array; for example [{"id":"a"}, 5] yields one item.
					if (pObj == null) {
						continue;
					}
					SimpleData mz = new SimpleData();
					// optString gives an empty string for a missing key, so id and name are never
					// null.
					mz.id = pObj.optString("id");
					mz.name = pObj.optString("name");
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
	public void exe(String projectid) {
		try {
			HttpPost request = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.Prodlines));
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("projectid", projectid);
			StringEntity se = new StringEntity(jsonObject.toString(), "utf-8");
			request.setEntity(se);
			HttpJson json = new HttpJson(request);
			// executeOnExecutor runs the request on the given pool rather than AsyncTask's default
			// serial executor, so it does not queue behind other tasks.
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), json);
		} catch (Exception ex) {
			// If building the request fails, the task never starts and the handler gets message
			// 101 with the exception text in obj instead of a reply.
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = ex.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

}

/*
 * Requests one page of library pictures from the server and hands the parsed result to the
 * caller's Handler. query builds a JSON POST body and starts the task on the platform's shared
 * thread pool. When the response arrives, onPostExecute turns the "list" array into PicInfo
 * objects and posts them together with the "hasmore" flag. A failure while building the request
 * and a failed response both reach the Handler as what 101, with a text in obj.
 */
package com.cyvonia.blld.android.customer.module.chat.task;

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
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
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

public class LibraryPictureListTask extends BaseAsyncTask implements
		JsonConst, ConstantField {

	/**
	 * May be null; every send in this class checks it first, so with no Handler all results are
	 * dropped.
	 */
	private Handler mHandler;

	public LibraryPictureListTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncHash) {
		super(context, handler, asyncHash);
		mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject jo) {
		super.onPostExecute(jo);
		// A cancelled task posts nothing, so a Handler whose screen has gone away gets no late
		// message.
		if (isCancelled()) {
			return;
		}

		if (Helper.check(jo)) {
			JSONArray list = jo.optJSONArray("list");

			ArrayList<PicInfo> piclist = ImageUtils.getPicinfoListByArray(list);
			// optBoolean gives false when the key is missing, so such a response reads as the last
			// page.
			boolean hasmore = jo.optBoolean("hasmore");

			if (mHandler != null) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("hasmore", hasmore);
				// Success is posted as what 0 with the data in a Bundle set through setData rather
				// than in obj, so receivers must read getData().
				bundle.putSerializable("list", piclist);
				Message msg = new Message();
				msg.what = 0;
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		} else {
			String error = jo.optString("msg");
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = error;
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

	public void query(String projectid, String msgdatebegin, String msgdateend,
			int offset) {
		try {
			BLApp app = BLApp.getInstance();
			String url = app.getRequestUrl().req(RequestURL.Path.LibraryPictureList);
			HttpPost post = new HttpPost(url);
			JSONObject paramObj = new JSONObject();
			// "id" and "devicename" are sent only when non-empty, while "projectid", "offset" and
			// "limit" are always sent; the page size is fixed at 30 and offset passes through
			// unchanged.
			if (StringUtil.isNotEmpty(projectid))
				paramObj.put("id", projectid);
			if (StringUtil.isNotEmpty(msgdatebegin))
				paramObj.put("devicename", msgdatebegin);
			paramObj.put("projectid", msgdateend);
			paramObj.put("offset", offset);
			paramObj.put("limit", 30);
			StringEntity entity = new StringEntity(paramObj.toString(), "utf-8");
			post.setEntity(entity);
			HttpJson http = new HttpJson(post);

			// If an exception is thrown above this line the task never starts, and the Handler
			// gets what 101 instead.
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, http);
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

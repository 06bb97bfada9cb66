/*
 * Requests one page of a project's devices, optionally filtered by device name, and turns the
 * reply into DeviceListBean objects. With no doInBackground override, the parsing runs in
 * onPostExecute on the main thread, after the base task returns. Nothing is written to the
 * database. The page list and the more-pages flag travel to the handler together in one Bundle.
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
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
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

/**
 * Fetches one page of a project's devices for the picture and file libraries. The handler gets
 * what 0 with a Bundle holding "hasmore" and "list", or what 101 with an error string in obj.
 */
public class LibraryDeviceListTask extends BaseAsyncTask implements JsonConst, ConstantField {

	private Handler mHandler;

	public LibraryDeviceListTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncHash) {
		super(context, handler, asyncHash);
		mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// A cancelled task sends nothing to the handler.
		if (isCancelled()) {
			return;
		}
		if (Helper.check(result)) {
			ArrayList<DeviceListBean> list = new ArrayList<DeviceListBean>();
			JSONArray arr = result.optJSONArray(LIST);
			// optBoolean gives false when the key is missing, so such a reply is reported with
			// hasmore false.
			boolean hasMore = result.optBoolean(HASMORE);
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.optJSONObject(i);
					DeviceListBean bean = new DeviceListBean();
					bean.id = obj.optString(ID);
					bean.name = obj.optString(NAME);
					bean.company = obj.optString(COMPANY);
					bean.project = obj.optString("project");
					bean.projectid = obj.optString(PROJECTID);
					bean.prodline = obj.optString(PRODLINE);
					bean.location = obj.optString(LOCATION);
					bean.locnumber = obj.optString(LOCNUMBER);
					bean.workshop = obj.optString("workshop");
					// The -1 fallback marks a maintenance date that is missing or not a number,
					// keeping it apart from a parsed value.
					bean.maintaindate = obj.optLong(MAINTAINDATE, -1);
					// optInt gives 0 when the type is missing.
					bean.type = obj.optInt(TYPE);
					bean.pictures = ImageUtils.getPicinfoListByArray(obj.optJSONArray(MEDIA));
					list.add(bean);
				}
			}
			if (mHandler != null) {
				Bundle bundle = new Bundle();
				bundle.putBoolean(HASMORE, hasMore);
				// The list goes in as a Serializable under LIST; readers get it back with
				// getSerializable and a cast. Success data is in the Bundle via setData, while the
				// error text is in obj, so a handler reads each case from a different place.
				bundle.putSerializable(LIST, list);
				Message msg = new Message();
				msg.what = 0;
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		} else {
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = Helper.getErrReason(result);
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * An empty search lists all devices of the project. The page size is 20.
	 */
	public void query(String search, String projectId, int offset) {
		try {
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.LibraryDeviceList));
			JSONObject obj = new JSONObject();
			// An empty or null search omits the name key instead of sending an empty filter.
			if (StringUtil.isNotEmpty(search)) {
				obj.put("devicename", search);
			}
			obj.put(PROJECTID, projectId);
			obj.put(OFFSET, offset);
			// The offset is sent as given, and every page asks for 20 items.
			obj.put(LIMIT, 20);
			post.setEntity(new StringEntity(obj.toString(), "utf-8"));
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

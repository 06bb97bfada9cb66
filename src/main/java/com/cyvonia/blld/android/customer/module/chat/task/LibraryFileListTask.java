/*
 * Requests one page of library files filtered by device, project and search text, and decides for
 * each file whether a local copy is already complete. The local path comes from FileUtils' image
 * folder plus a name built from the file's oss id and name. Parsing and the file checks run in
 * onPostExecute on the main thread, since there is no doInBackground override. Nothing is stored
 * in the database. Results reach the handler as a Bundle.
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
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches one page of a device's library files. Each file gets its local path under the image
 * folder and status 4 when a complete copy is there, else 5. The handler gets what 0 with a Bundle
 * holding "hasmore" and "list", or what 101 with an error string in obj.
 */
public class LibraryFileListTask extends BaseAsyncTask implements JsonConst, ConstantField {

	private Handler mHandler;

	public LibraryFileListTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncHash) {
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
			ArrayList<FileBean> list = new ArrayList<FileBean>();
			JSONArray arr = result.optJSONArray(LIST);
			// optBoolean gives false when the key is missing.
			boolean hasMore = result.optBoolean(HASMORE);
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.optJSONObject(i);
					FileBean fileBean = new FileBean();
					fileBean.setId(obj.optString(ID));
					fileBean.setName(obj.optString(NAME));
					fileBean.setFileMD5(obj.optString(MD5_2));
					fileBean.setSize(obj.optLong(SIZE));
					// The oss id is filled from the same ID key as the file id, so the local file
					// name depends on the server id.
					fileBean.setOssid(obj.optString(ID));
					fileBean.customer = obj.optString(CUSTOMER);
					fileBean.billNum = obj.optString(BILLNUM);
					String path = FileUtils.getImagePath() + File.separator + FileUtils.getFileNameByOssid(fileBean.getOssid(), fileBean.getName());
					// The path is set on every bean, whether or not the file exists yet.
					fileBean.setPath(path);
					// A local file counts as complete when its size is at least the reported size.
					// For example, with a reported size of 2048 bytes, 1500 bytes on disk gives
					// FILE_NOT_DOWNLOAD and 2048 gives FILE_DOWNLOAD_SUCCESS. A missing SIZE reads
					// as 0, so any existing file then counts as complete.
					if (FileUtils.fileExist(path) && FileUtils.getFileSizes(path) >= fileBean.getSize()) {
						fileBean.setStatus(FILE_DOWNLOAD_SUCCESS);
					} else {
						fileBean.setStatus(FILE_NOT_DOWNLOAD);
					}
					list.add(fileBean);
				}
			}
			if (mHandler != null) {
				Bundle bundle = new Bundle();
				bundle.putBoolean(HASMORE, hasMore);
				// The list goes in as a Serializable under LIST. Success data is in the Bundle via
				// setData, while the error text is in obj.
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
	 * Empty ids, names and search text are left out. The page size is 20.
	 */
	public void query(String deviceId, String deviceName, String projectId, String search, int offset) {
		try {
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.LibraryFileList));
			JSONObject obj = new JSONObject();
			// Each optional filter key is omitted when empty, so the server receives only the
			// filters that were given.
			if (StringUtil.isNotEmpty(deviceId)) {
				obj.put(ID, deviceId);
			}
			if (StringUtil.isNotEmpty(deviceName)) {
				obj.put("devicename", deviceName);
			}
			obj.put(PROJECTID, projectId);
			if (StringUtil.isNotEmpty(search)) {
				obj.put("search", search);
			}
			obj.put(OFFSET, offset);
			// Every page asks for 20 items, starting at the given offset.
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

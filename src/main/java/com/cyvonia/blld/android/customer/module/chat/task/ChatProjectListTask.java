/*
 * Posts an empty JSON body to the chat project list path on the shared unlimited pool. On the
 * worker thread it turns the reply's list array into ProjectBean objects and writes them to the
 * project table before the result returns. onPostExecute then reports to the handler on the main
 * thread. The projects field carries the parsed list from the worker thread to the main thread.
 */
package com.cyvonia.blld.android.customer.module.chat.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.project.bean.ProjectBean;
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
 * @ClassName: ChatProjectListTask
 * @Description: 获取可以咨询客服的项目列表
 *
 * Stores the projects (id, name, service user) in the project table, off the main thread. The
 * handler gets what 0 with the ArrayList of ProjectBean in obj, or what 101 with the error text.
 */
public class ChatProjectListTask extends BaseAsyncTask implements JsonConst, ConstantField {

	private Handler mHandler;
	/**
	 * Set in doInBackground only when the reply passes Helper.check; otherwise it stays null, and
	 * onPostExecute then takes the error branch, which does not read it.
	 */
	private ArrayList<ProjectBean> projects;

	public ChatProjectListTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncHash) {
		super(context, handler, asyncHash);
		mHandler = handler;
	}

	@Override
	protected JSONObject doInBackground(HttpJson... req) {
		JSONObject jo = super.doInBackground(req);
		if (Helper.check(jo)) {
			// A fresh list per reply. Array entries that are not objects are skipped, so the list
			// can be shorter than the array. A missing array gives an empty list, which is still
			// saved.
			projects = new ArrayList<ProjectBean>();
			JSONArray arr = jo.optJSONArray(LIST);
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.optJSONObject(i);
					if (obj != null) {
						ProjectBean project = new ProjectBean();
						project.id = obj.optString(ID);
						project.projectname = obj.optString("projectname");
						project.userid = obj.optString(USERID);
						projects.add(project);
					}
				}
			}
			// Runs on the worker thread, so the database write does not block the main thread. It
			// also runs when the list is empty.
			BLApp.getInstance().getProjectDbHelper().saveProjects(projects);
		}
		return jo;
	}

	@Override
	protected void onPostExecute(JSONObject jo) {
		super.onPostExecute(jo);
		// A cancelled task sends nothing to the handler.
		if (isCancelled()) {
			return;
		}
		if (mHandler != null) {
			Message msg = new Message();
			if (Helper.check(jo)) {
				msg.what = 0;
				msg.obj = projects;
			} else {
				msg.what = 101;
				msg.obj = Helper.getErrReason(jo);
			}
			mHandler.sendMessage(msg);
		}
	}

	public void exe() {
		try {
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ChatProjectList));
			// The body is the empty object "{}", since the list takes no parameters.
			post.setEntity(new StringEntity(new JSONObject().toString(), "utf-8"));
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(post));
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

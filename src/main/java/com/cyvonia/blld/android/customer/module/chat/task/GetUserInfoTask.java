/*
 * Resolves names for users and projects the chat knows only by id. exe posts the ids; the worker
 * thread parses the reply's user and project arrays and writes them to the user and project
 * tables. onPostExecute on the main thread then hands the parsed users to the user map,
 * broadcasts, and tells the handler. The users field carries the parsed list between the two
 * threads.
 */
package com.cyvonia.blld.android.customer.module.chat.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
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
 * @ClassName: GetUserInfoTask
 * @Description: 获取聊天用户和项目信息
 *
 * Asks the server for the names and avatars of the given users and the names and service users
 * of the given projects, stores them in the user and project tables and in the user map, and
 * broadcasts "intent_filter_userinfos". The handler gets what 0, or what 101 with the error text
 * in obj.
 */
public class GetUserInfoTask extends BaseAsyncTask implements JsonConst, ConstantField {

	private Handler mHandler;
	/**
	 * Set in doInBackground only when the reply passes Helper.check, and read in onPostExecute
	 * only in that same case. It may be empty there, but it is not null.
	 */
	private ArrayList<UserBean> users;

	public GetUserInfoTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncHash) {
		super(context, handler, asyncHash);
		mHandler = handler;
	}

	/**
	 * The reply is stored here, off the main thread.
	 */
	@Override
	protected JSONObject doInBackground(HttpJson... req) {
		JSONObject jo = super.doInBackground(req);
		if (Helper.check(jo)) {
			BLApp app = BLApp.getInstance();
			users = new ArrayList<UserBean>();
			JSONArray userArray = jo.optJSONArray(USERS);
			if (userArray != null) {
				for (int i = 0; i < userArray.length(); i++) {
					JSONObject obj = userArray.optJSONObject(i);
					// Array entries that are not objects are skipped.
					if (obj != null) {
						UserBean user = new UserBean();
						user.id = obj.optString(ID);
						user.name = obj.optString(NAME);
						user.nickname = obj.optString(NICKNAME);
						user.usertype = obj.optString(USERTYPE);
						// The reply key "headfileid" fills the bean's headerfileid field.
						user.headerfileid = obj.optString("headfileid");
						users.add(user);
					}
				}
			}
			// If the user array is empty or missing, the user table write is skipped, unlike
			// ChatProjectListTask, which saves even an empty list.
			if (users.size() > 0) {
				app.getUserDbHelper().saveUsers(users);
			}
			JSONArray projectArray = jo.optJSONArray(PROJECTS);
			// If the projects array is missing, project parsing is skipped entirely. If none of
			// its entries are objects, nothing is saved.
			if (projectArray != null) {
				ArrayList<ProjectBean> projects = new ArrayList<ProjectBean>();
				for (int i = 0; i < projectArray.length(); i++) {
					JSONObject obj = projectArray.optJSONObject(i);
					if (obj != null) {
						ProjectBean project = new ProjectBean();
						project.id = obj.optString(ID);
						project.projectname = obj.optString("projectname");
						project.userid = obj.optString(USERID);
						projects.add(project);
					}
				}
				if (projects.size() > 0) {
					app.getProjectDbHelper().saveProjects(projects);
				}
			}
		}
		return jo;
	}

	@Override
	protected void onPostExecute(JSONObject jo) {
		super.onPostExecute(jo);
		// A cancelled task neither updates the user map nor broadcasts.
		if (isCancelled()) {
			return;
		}
		if (Helper.check(jo)) {
			BLApp app = BLApp.getInstance();
			// The user map is only touched on the main thread.
			app.setUserMap(users);
			// The action is the same literal as ChatConst.ACTION_USERINFOS. setPackage limits
			// delivery to receivers inside this app.
			Intent intent = new Intent("intent_filter_userinfos");
			intent.setPackage(app.getPackageName());
			app.sendBroadcast(intent);
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = 0;
				mHandler.sendMessage(msg);
			}
		} else {
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = Helper.getErrReason(jo);
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Either list may be null. Users are sent with their id and type, projects as ids.
	 */
	public void exe(ArrayList<UserBean> users, ArrayList<String> projectIds) {
		try {
			String url = BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ChatUserInfo);
			HttpPost post = new HttpPost(url);
			JSONObject paramObj = new JSONObject();
			// Each key is omitted when its list is null, while an empty list still sends an empty
			// array.
			if (users != null) {
				JSONArray userArray = new JSONArray();
				for (UserBean user : users) {
					JSONObject obj = new JSONObject();
					// Each user is sent with only its id and usertype; names and avatars come back
					// in the reply.
					obj.put(ID, user.id);
					obj.put(USERTYPE, user.usertype);
					userArray.put(obj);
				}
				paramObj.put(USERS, userArray);
			}
			if (projectIds != null) {
				JSONArray projectArray = new JSONArray();
				for (String projectId : projectIds) {
					projectArray.put(projectId);
				}
				paramObj.put(PROJECTS, projectArray);
			}
			post.setEntity(new StringEntity(paramObj.toString(), "utf-8"));
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(post));
		} catch (Exception e) {
			// Errors while building or starting the request, including a second exe on the same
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

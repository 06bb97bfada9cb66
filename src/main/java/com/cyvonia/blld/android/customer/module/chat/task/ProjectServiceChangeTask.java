/*
 * Records a new service user for a project in the local database, then starts fetching that user's
 * details. exe stores both ids in fields and runs the task. doInBackground reads those fields
 * rather than its params, and onPostExecute tells the Handler whether the update happened.
 */
package com.cyvonia.blld.android.customer.module.chat.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.chat.utils.ChatUtils;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ProjectServiceChangeTask extends AsyncTask<Object, Integer, Boolean> {
	
	private BLApp app;
	
	private Handler handler;
	
	private String projectId;
	
	private String userid;
	
	private HashMap<String, UserBean> userMap;
	
	public ProjectServiceChangeTask(Handler handler) {
		app = BLApp.getInstance();
		this.handler = handler;
		userMap=app.getUserMap();
	}
	
	public void exe(String projectId,String userid){
		this.projectId=projectId;
		this.userid=userid;
		// The 0 argument only fills execute's varargs; the ids must already be in the fields,
		// which is why they are assigned first.
		executeOnExecutor(ThreadUtilUnlimited
				.getThreadPoolExecutor(), 0);
	}
	
	@Override
	protected Boolean doInBackground(Object... params) {
		// Both ids must be non-empty; otherwise nothing is written and the result is false.
		if(StringUtil.isNotEmpty(projectId)&&StringUtil.isNotEmpty(userid)){
			app.getProjectDbHelper().updateProjectUser(projectId, userid);
			//获取新的服务者信息
			ArrayList<UserBean> userlist=new ArrayList<>();
			userlist.add(ChatUtils.buildUserBean(userid));
			new GetUserInfoTask(app, null, null).exe(userlist,null);
			return true;
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (handler != null) {
			Message m = new Message();
			if(result){
				m.what = 0;
				Bundle bundle=new Bundle();
				bundle.putString("projectid", projectId);
				bundle.putString("userid", userid);
				// Success is what 0 with the Bundle placed in obj, not in getData(); failure is an
				// empty what 1.
				m.obj=bundle;
				handler.sendMessage(m);
			}else{
				m.what = 1;
				handler.sendEmptyMessage(m.what);
			}
			
		}
		super.onPostExecute(result);
	}

}

/*
 * Loads the stored project list from the project table off the main thread, with no network
 * request, and posts it to the handler from onPostExecute. exe takes no arguments, and each
 * instance can run it only once.
 */
package com.cyvonia.blld.android.customer.module.chat.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.project.bean.ProjectBean;

import java.util.ArrayList;

/**
 * 获取本地保存的聊天项目列表
 *
 * The handler gets what 0 with the ArrayList of ProjectBean from the project table in obj.
 */
public class GetLocalProjectListTask extends AsyncTask<Object, Integer, ArrayList<ProjectBean>> {

	private Handler handler;

	public GetLocalProjectListTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected ArrayList<ProjectBean> doInBackground(Object... param) {
		return BLApp.getInstance().getProjectDbHelper().getProjects();
	}

	@Override
	protected void onPostExecute(ArrayList<ProjectBean> projects) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = 0;
			// The list is passed on as the database helper returned it.
			msg.obj = projects;
			handler.sendMessage(msg);
		}
		super.onPostExecute(projects);
	}

	public void exe() {
		executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor());
	}
}

package com.cyvonia.blld.android.customer.module.chat.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 获取项目未读消息数
 *
 * Counts the unread received messages of each project in the record table. The handler, which may
 * be null, gets what 0 with a HashMap of project id to count in obj.
 */
public class GetNoReadCountTask extends AsyncTask<Object, Integer, HashMap<String, Integer>> {

	private Handler handler;

	private ArrayList<String> projectIds;

	public GetNoReadCountTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected HashMap<String, Integer> doInBackground(Object... param) {
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		for (String projectId : projectIds) {
			counts.put(projectId, BLApp.getInstance().getMsgRecordDbHelper().getNoReadCount(projectId));
		}
		return counts;
	}

	@Override
	protected void onPostExecute(HashMap<String, Integer> counts) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = counts;
			handler.sendMessage(msg);
		}
		super.onPostExecute(counts);
	}

	public void getNoReadCount(ArrayList<String> projectIds) {
		this.projectIds = projectIds;
		executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor());
	}
}

package com.cyvonia.blld.android.customer.module.chat.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;

import java.util.ArrayList;

public class ClearMsgRedTask extends AsyncTask<Object, Integer, Boolean> {
	private Handler handler;

	private BLApp app = BLApp.getInstance();

	private String projectId;

	public ClearMsgRedTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected Boolean doInBackground(Object... param) {
		if ((param == null) || (param[0] == null)) {
			return false;
		}
		if (param[0] instanceof String) {
			projectId = (String) param[0];
			app.getMsgRecordDbHelper().clearNoReadCount(projectId);

		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (handler != null) {
			Message msg = new Message();

			if (result) {
				ArrayList<String> pids = new ArrayList<String>();
				pids.add(projectId);
				new GetNoReadCountTask(null).getNoReadCount(pids);
				msg.what = 0;
				msg.obj = projectId;
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(1);
			}
		}
		super.onPostExecute(result);
	}

	/**
	 * 执行
	 */
	public void exe(String msgrecordId) {
		executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), msgrecordId);
	}

}

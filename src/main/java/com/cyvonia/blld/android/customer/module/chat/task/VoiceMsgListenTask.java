/*
 * Marks one voice message as listened to in the record table. The write is queued on SaveMsgTask's
 * single database thread, so it runs after any saves and send-state updates already queued. exe
 * stores both ids in fields shared by the worker and main threads.
 */
package com.cyvonia.blld.android.customer.module.chat.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;

/**
 * 语音消息标记为已听
 *
 * Writes the listened state into the record table. The handler gets what 0 with a Bundle holding
 * "projectid" and "msgid" in obj.
 */
public class VoiceMsgListenTask extends AsyncTask<Object, Integer, Boolean> {

	private Handler handler;

	private String projectId;

	private String msgId;

	public VoiceMsgListenTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected Boolean doInBackground(Object... param) {
		// Only the message id reaches the database; projectId is just handed back to the handler.
		BLApp.getInstance().getMsgRecordDbHelper().updateMsgVoiceHasListen(msgId);
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = 0;
			Bundle bundle = new Bundle();
			bundle.putString("projectid", projectId);
			bundle.putString("msgid", msgId);
			// The Bundle is put in obj, not set with setData.
			msg.obj = bundle;
			handler.sendMessage(msg);
		}
		super.onPostExecute(result);
	}

	public void exe(String projectId, String msgId) {
		this.projectId = projectId;
		this.msgId = msgId;
		executeOnExecutor(SaveMsgTask.DB_EXECUTOR);
	}
}

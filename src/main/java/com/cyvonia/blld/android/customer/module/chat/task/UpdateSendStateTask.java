package com.cyvonia.blld.android.customer.module.chat.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;

import java.util.ArrayList;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 更新消息发送状态
 *
 * Marks messages sent or failed in the record and recent tables, on the same thread as the
 * message saves, so an acknowledgement that arrives quickly is not overwritten by the save of the
 * same message. The handler gets what 0 with arg1 1 and the message id (String) in obj for a
 * success, or arg1 2 and the ArrayList of failed ids in obj.
 */
public class UpdateSendStateTask extends AsyncTask<Object, Integer, Boolean> {

	private Handler handler;

	private BLApp app = BLApp.getInstance();

	/**
	 * 1 发送成功 2 发送失败
	 */
	private int sendState;

	private Object ids;

	public UpdateSendStateTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected Boolean doInBackground(Object... param) {
		if (sendState == 1) {
			String msgId = (String) ids;
			app.getMsgRecordDbHelper().updateMsgHasSend(msgId);
			app.getMsgRecentDbHelper().updateRecentHasSend(msgId);
		} else {
			ArrayList<String> msgIds = (ArrayList<String>) ids;
			app.getMsgRecordDbHelper().updateMsgListSendFail(msgIds);
			app.getMsgRecentDbHelper().updateRecentFailSend(msgIds);
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = sendState;
			msg.obj = ids;
			handler.sendMessage(msg);
		}
		super.onPostExecute(result);
	}

	/**
	 * 消息已送达
	 */
	public void updateMsgSendSuccess(String fingerPrint) {
		sendState = 1;
		ids = fingerPrint;
		executeOnExecutor(SaveMsgTask.DB_EXECUTOR);
	}

	/**
	 * 消息未能送达，消息id即其指纹
	 */
	public void updateMsgSendFail(ArrayList<Protocal> lostMessages) {
		sendState = 2;
		ArrayList<String> msgIds = new ArrayList<String>();
		for (Protocal p : lostMessages) {
			msgIds.add(p.getFp());
		}
		ids = msgIds;
		executeOnExecutor(SaveMsgTask.DB_EXECUTOR);
	}
}

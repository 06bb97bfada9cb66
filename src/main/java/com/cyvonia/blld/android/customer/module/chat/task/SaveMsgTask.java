package com.cyvonia.blld.android.customer.module.chat.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.module.chat.utils.ChatUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 保存聊天消息到消息记录表和最近会话表
 *
 * Saves run one after another on one thread shared with the send-state updates, so a later save
 * or update of the same message always wins. The handler may be null; it gets what 0 with the
 * saved ChatBean (saveMsg) or the saved conversation list (saveMsgs) in obj, or what 1 on failure.
 */
public class SaveMsgTask extends AsyncTask<Object, Integer, Boolean> {

	/**
	 * The one thread all chat database writes run on, in the order they were asked for.
	 */
	static final ExecutorService DB_EXECUTOR = Executors.newSingleThreadExecutor();

	private Handler handler;

	private BLApp app = BLApp.getInstance();

	private Object saved;

	public SaveMsgTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected Boolean doInBackground(Object... param) {
		try {
			if (param[0] instanceof ChatBean) {
				ChatBean bean = (ChatBean) param[0];
				app.getMsgRecordDbHelper().saveMsg(bean);
				app.getMsgRecentDbHelper().saveRecent(bean);
			} else {
				ArrayList<Conversation> conversations = (ArrayList<Conversation>) param[0];
				for (Conversation conversation : conversations) {
					app.getMsgRecordDbHelper().saveMsgList(conversation.msgs);
				}
				app.getMsgRecentDbHelper().saveRecent(conversations);
			}
			saved = param[0];
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A received message raises the chat notification, which shows only while the app is in
		// the background.
		if (result && saved instanceof ChatBean && ((ChatBean) saved).come == 1) {
			ChatUtils.showChatNotification((ChatBean) saved);
		}
		if (handler != null) {
			Message msg = new Message();
			if (result) {
				msg.what = 0;
				msg.obj = saved;
			} else {
				msg.what = 1;
			}
			handler.sendMessage(msg);
		}
		super.onPostExecute(result);
	}

	/**
	 * 保存一条消息
	 */
	public void saveMsg(ChatBean bean) {
		executeOnExecutor(DB_EXECUTOR, bean);
	}

	/**
	 * 保存多个会话的消息，每个会话的第一条消息作为最近消息
	 */
	public void saveMsgs(ArrayList<Conversation> conversations) {
		executeOnExecutor(DB_EXECUTOR, conversations);
	}
}

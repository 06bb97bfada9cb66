/*
 * Runs an HTTP JSON request through BaseAsyncTask and forwards the resulting JSONObject to a
 * Handler as msg.obj with what 0.
 */
package com.cyvonia.blld.android.customer.file.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.connect.HttpJson;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class YunAsyncTask extends BaseAsyncTask implements ConstantField {

	private Handler mHandler = null;

	public YunAsyncTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> mTaskMap) {
		super(context, handler, mTaskMap);
		mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject obj) {
		super.onPostExecute(obj);
		// When cancellation is seen, what 101 is sent with no payload; both branches use mHandler
		// directly, so the handler must not be null.
		if (isCancelled()) {
			mHandler.sendEmptyMessage(101);
			return;
		}
		Message msg = new Message();
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

}

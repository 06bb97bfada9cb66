/*
 * Tells the server that an upload has finished, then signals the caller's Handler. exe posts the
 * type and fileid as JSON to the UploadFinish endpoint and runs the request on the pool from
 * ThreadUtilUnlimited. onPostExecute then notifies the handler unless the task was cancelled.
 */
package com.cyvonia.blld.android.customer.picture.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class UploadFinishTask extends BaseAsyncTask implements JsonConst{
	public UploadFinishTask(Context context, Handler handler,
			HashMap<UUID,AsyncTask<HttpJson, Integer, JSONObject>> allTaskSet) {
		super(context, handler, allTaskSet);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// A cancelled task sends nothing.
		if(this.isCancelled()){
			return;
		}
		// Both branches send the empty message 0, so the handler is notified the same way whether
		// or not Helper.check accepts the result.
		if(Helper.check(result)){
			if(mHandler != null){
				mHandler.sendEmptyMessage(0);
			}
		}else{
			if(mHandler != null){
				mHandler.sendEmptyMessage(0);
			}
		}
	}

	public void exe(String type, String fileid) {
		try {
			HttpPost httpPost = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.UploadFinish));
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("type", type);
			jsonObj.put("fileid", fileid);
			httpPost.setEntity(new StringEntity(jsonObj.toString(), "utf-8"));
			// An AsyncTask can run only once, so exe must be called once per instance. A second
			// call throws IllegalStateException, which the catch below turns into message 101.
			this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),new HttpJson(httpPost));
		} catch (Exception e) {
			// Failures before the request starts reach the handler as what 101, with the exception
			// text in obj.
			if(mHandler != null){
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}
}

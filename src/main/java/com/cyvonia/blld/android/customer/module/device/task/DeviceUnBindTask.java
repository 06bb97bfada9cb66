/*
 * Sends a request to unbind one device by its id and reports only success or failure to a Handler.
 * query posts {"id": deviceid} through the base task. onPostExecute sends an empty what 0 message
 * when Helper.check accepts the reply, otherwise what 101 with the server's "msg" text. A
 * cancelled task sends nothing.
 */
package com.cyvonia.blld.android.customer.module.device.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class DeviceUnBindTask extends BaseAsyncTask implements JsonConst,ConstantField{

	private Handler mHandler;

	public DeviceUnBindTask(Context context, Handler handler,  HashMap<UUID, AsyncTask<HttpJson,Integer,JSONObject>> map) {
		super(context, handler, map);
		this.mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if(isCancelled()){
			return;
		}
		// Success carries no payload, so the receiver learns only that the unbind was accepted.
		if(Helper.check(result)){
			if(mHandler!=null){
				Message msg = new Message();
				msg.what = 0;
				mHandler.sendMessage(msg);
			}
		}else{
			String msgstr = result.optString("msg");
			if(mHandler!=null){
				Message msg = new Message();
				msg.obj = msgstr;
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

	public void query(String deviceid){
		try {
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DeviceUnBind));
			JSONObject obj = new JSONObject();
			// With org.json, putting a null deviceid removes the key, so a null id sends an empty
			// object.
			obj.put("id", deviceid);
			post.setEntity(new StringEntity(obj.toString(),"utf-8"));
			// This runs on the platform's AsyncTask.THREAD_POOL_EXECUTOR, not the
			// ThreadUtilUnlimited pool used by the list tasks.
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpJson(post));
		} catch (Exception e) {
			// Failures while building or starting the request are reported the same way as server
			// errors, as what 101.
			if(mHandler!=null){
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}
}

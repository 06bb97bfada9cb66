/*
 * Loads the workshop list and hands it to a Handler as WorkShop objects with only id and name set.
 * query sends a POST with no body through the base task on AsyncTask.THREAD_POOL_EXECUTOR.
 * onPostExecute then sends what 0 with the ArrayList directly in msg.obj, or what 101 with the
 * server's "msg" text. Cancelled tasks send nothing.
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
import com.cyvonia.blld.android.customer.module.device.bean.WorkShop;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkShopListTask extends BaseAsyncTask implements JsonConst,ConstantField{

	private Handler mHandler;
	private String deptid;
	private int type;
	private int offset;
	private int limit;
	private int time;
	private int sumType;

	public WorkShopListTask(Context context, Handler handler,  HashMap<UUID, AsyncTask<HttpJson,Integer,JSONObject>> map) {
		super(context, handler, map);
		this.mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if(isCancelled()){
			return;
		}
		// Only a reply accepted by Helper.check is parsed. Any other reply is treated as an error
		// carrying "msg".
		if(Helper.check(result)){
			ArrayList<WorkShop> list = new ArrayList<>();
			JSONArray arr = result.optJSONArray("list");
			if(arr!=null && arr.length()>0){
				for(int i=0;i<arr.length();i++){
					JSONObject obj = arr.optJSONObject(i);
					WorkShop bean = new  WorkShop();
					// Only "id" and "name" are copied, each defaulting to an empty string when
					// absent.
					bean.id = obj.optString("id");
					bean.name = obj.optString("name");
					list.add(bean);
				}
			}
			if(mHandler!=null){
				Message msg = new Message();
				// Unlike the device tasks, the list goes straight into obj with no Bundle and no
				// "hasmore", so this reply is not paged.
				msg.obj = list;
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

	public void query(){
		try {
			// The POST has no entity, so no filter, offset or limit reaches the server from this
			// call.
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.WorkshopsList));
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpJson(post));
		} catch (Exception e) {
			// An exception from starting the task is delivered as what 101 with e.toString().
			if(mHandler!=null){
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * This only stores the value in the type field, and query as written builds no request body.
	 */
	public void setType(int type){
		this.type = type;
	}
}

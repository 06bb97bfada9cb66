/*
 * Runs a paged device-list request and turns the JSON reply into DeviceListBean objects for a
 * Handler. A query overload builds a JSON POST body and starts the task on the thread pool from
 * ThreadUtilUnlimited. The BaseAsyncTask machinery performs the request, and onPostExecute then
 * reads the reply. On success the Handler gets what 0 with a Bundle holding "hasmore" and the
 * serializable "list". On failure it gets what 101 with a message string in obj. An AsyncTask can
 * run only once, so each instance should get a single query call.
 */
package com.cyvonia.blld.android.customer.module.device.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceListTask extends BaseAsyncTask implements JsonConst,ConstantField{

	/**
	 * The same handler is also passed to the base class. It may be null, so every send below
	 * checks it first.
	 */
	private Handler mHandler;

	public DeviceListTask(Context context, Handler handler,  HashMap<UUID, AsyncTask<HttpJson,Integer,JSONObject>> map) {
		super(context, handler, map);
		this.mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// A cancelled task drops the reply and sends no message at all.
		if(isCancelled()){
			return;
		}
		if(Helper.check(result)){
			ArrayList<DeviceListBean> list = new ArrayList<DeviceListBean>();
			JSONArray arr = result.optJSONArray("list");
			// A missing or non-boolean "hasmore" reads as false, which the receiver sees as the
			// last page.
			boolean hasMore = result.optBoolean("hasmore");
			if(arr!=null && arr.length()>0){
				for(int i=0;i<arr.length();i++){
					JSONObject obj = arr.optJSONObject(i);
					DeviceListBean bean = new DeviceListBean();
					// Each optString field defaults to an empty string when its key is absent.
					bean.id = obj.optString("id");
					bean.name = obj.optString("name");
					bean.company = obj.optString("company");
					bean.project = obj.optString("project");
					bean.projectid = obj.optString("projectid");
					bean.prodline = obj.optString("prodline");
					bean.location = obj.optString("location");
					bean.locnumber = obj.optString("locnumber");
					bean.workshop = obj.optString("workshop");
					// maintaindate falls back to -1 rather than 0 when it is absent or not
					// numeric, while type falls back to 0.
					bean.maintaindate = obj.optLong("maintaindate",-1);
					bean.type = obj.optInt("type");
					bean.pictures = ImageUtils.getPicinfoListByArray(obj.optJSONArray("media"));
					list.add(bean);
				}
			}
			// The list is sent even when "list" is missing or empty, so the receiver always gets a
			// Bundle with both keys.
			if(mHandler!=null){
				Bundle bundle = new Bundle();
				bundle.putBoolean("hasmore", hasMore);
				bundle.putSerializable("list",list);
				Message msg = new Message();
				msg.what = 0;
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		}else{
			// The server's "msg" text is forwarded, or an empty string if the reply has none.
			String msgstr = result.optString("msg");
			if(mHandler!=null){
				Message msg = new Message();
				msg.obj = msgstr;
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 设备台帐展示
	 * @param searchstr
	 * @param devicename
	 * @param projectid
	 * @param prodlineid
	 * @param types
	 * @param offset
	 */
	public void query(String searchstr,String devicename,String projectid,String prodlineid,JSONArray types,int offset){
		// Any exception while building the body or starting the task is reported as what 101 with
		// e.toString(). This includes a second execute on the same task.
		try {
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DeviceList));
			JSONObject obj = new JSONObject();
			// devicename takes priority over searchstr. For example, devicename "pump" with
			// searchstr "a1" sends only devicename, and searchstr is sent only when devicename is
			// empty.
			if(StringUtil.isNotEmpty(devicename)){
				obj.put("devicename", devicename);
			}else if(StringUtil.isNotEmpty(searchstr)){
				obj.put("searchstr", searchstr);
			}
			if(StringUtil.isNotEmpty(projectid)){
				obj.put("projectid", projectid);
			}
			if(StringUtil.isNotEmpty(prodlineid)){
				obj.put("prodlineid", prodlineid);
			}
			// A null or empty types array leaves the "types" key out of the body entirely.
			if(types!=null&&types.length()>0){
				obj.put("types", types);
			}
			obj.put("offset", offset);
			// The page size is fixed at 20, and offset is passed through exactly as the caller
			// gives it.
			obj.put("limit", 20);
			post.setEntity(new StringEntity(obj.toString(),"utf-8"));
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),new HttpJson(post));
		} catch (Exception e) {
			if(mHandler!=null){
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 设备台帐维护
	 * @param qr_code
	 * @param searchstr
	 * @param devicename
	 * @param companyid
	 * @param projectid
	 * @param prodlineid
	 * @param types
	 * @param offset
	 */
	public void query(String qr_code,String searchstr,String devicename,String companyid,String projectid,String prodlineid,JSONArray types,int offset){
		try {
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DeviceList));
			JSONObject obj = new JSONObject();
			// This overload applies the same rules as the other one and adds the optional "qrcode"
			// and "companyid" filters.
			if(StringUtil.isNotEmpty(qr_code)){
				obj.put("qrcode", qr_code);
			}
			if(StringUtil.isNotEmpty(devicename)){
				obj.put("devicename", devicename);
			}else if(StringUtil.isNotEmpty(searchstr)){
				obj.put("searchstr", searchstr);
			}
			if(StringUtil.isNotEmpty(companyid)){
				obj.put("companyid", companyid);
			}
			if(StringUtil.isNotEmpty(projectid)){
				obj.put("projectid", projectid);
			}
			if(StringUtil.isNotEmpty(prodlineid)){
				obj.put("prodlineid", prodlineid);
			}
			if(types!=null&&types.length()>0){
				obj.put("types", types);
			}
			obj.put("offset", offset);
			obj.put("limit", 20);
			post.setEntity(new StringEntity(obj.toString(),"utf-8"));
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),new HttpJson(post));
		} catch (Exception e) {
			if(mHandler!=null){
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}
}

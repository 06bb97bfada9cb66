/*
 * Fetches a page of device types and delivers them to a Handler as DeviceTypeBean objects, each
 * carrying a PicInfo built from the entry's "fileid". query posts the optional projectid and
 * prodlineid filters with an offset and a limit of 18. onPostExecute then sends what 0 with a
 * Bundle of "hasmore" and "list", or what 101 with the server's "msg" text. Exceptions raised
 * while starting the request are also reported as what 101.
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
import com.cyvonia.blld.android.customer.module.device.bean.DeviceTypeBean;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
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

/**
 * 设备类型获取接口
 * 
 */
public class DeviceTypeTask extends BaseAsyncTask implements JsonConst,ConstantField{

	private Handler mHandler;
	/**
	 * This page size is sent as "limit", unlike the device list, which uses 20.
	 */
	private final int QUERY_LIMIT =18;

	public DeviceTypeTask(Context context, Handler handler,  HashMap<UUID, AsyncTask<HttpJson,Integer,JSONObject>> map) {
		super(context, handler, map);
		this.mHandler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if(isCancelled()){
			return;
		}
		// Helper.check decides whether the reply counts as success. Otherwise its "msg" is
		// forwarded.
		if(Helper.check(result)){
			ArrayList<DeviceTypeBean> list = new ArrayList<DeviceTypeBean>();
			JSONArray arr = result.optJSONArray("list");
			boolean hasMore = result.optBoolean("hasmore");
			if(arr!=null && arr.length()>0){
				for(int i=0;i<arr.length();i++){
					JSONObject obj = arr.optJSONObject(i);
					DeviceTypeBean bean = new DeviceTypeBean();
					// The type's display name is read from the "devicename" key, not from "name".
					bean.name = obj.optString("devicename");
					PicInfo picInfo = new PicInfo();
					// An absent fileid yields an empty string, which is still stored and passed to
					// getCamSuffixPicName to derive the picture name.
					String fileid = obj.optString("fileid");
					picInfo.setFileId(fileid);
					picInfo.setPicName(ImageUtils.getCamSuffixPicName(fileid));
					// Progress is set to 100, the full value, for every picture built from the
					// reply.
					picInfo.setUpload_progress(100);
					bean.picInfo=picInfo;
					list.add(bean);
				}
			}
			// The message shape matches the device list task, so a receiver can handle both the
			// same way.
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
	 * 设备类型查询
	 * @param projectid
	 * @param prodlineid
	 * @param offset
	 */
	public void query(String projectid,String prodlineid,int offset){
		// Exceptions from building the body or starting the task become what 101 carrying
		// e.toString().
		try {
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.DeviceTypes));
			JSONObject obj = new JSONObject();
			if(StringUtil.isNotEmpty(projectid)){
				obj.put("projectid", projectid);
			}
			if(StringUtil.isNotEmpty(prodlineid)){
				obj.put("prodlineid", prodlineid);
			}
			obj.put("offset", offset);
			obj.put("limit", QUERY_LIMIT);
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

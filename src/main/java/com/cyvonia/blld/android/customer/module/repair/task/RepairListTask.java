/*
 * Requests one page of repair orders for the given filters and delivers it to the caller's
 * handler. query builds a JSON body with the offset and a fixed limit of 20, then runs it on the
 * ThreadUtilUnlimited pool. onPostExecute parses each list entry into a RepairBean and sends a
 * what-0 message. That message's Bundle holds the list and the hasmore flag, which the handler in
 * RepairPageFragment reads. Rejected replies become a logic-error message, and exceptions while
 * starting become what 101 with their text.
 */
package com.cyvonia.blld.android.customer.module.repair.task;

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
import com.cyvonia.blld.android.customer.module.repair.bean.RepairBean;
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

public class RepairListTask extends BaseAsyncTask implements JsonConst, ConstantField {
	
	/**
	 * Keeps the handler passed to the constructor; every message this class sends goes through
	 * this reference.
	 */
	private Handler mHandler;
	
	public RepairListTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> tasks) {
		super(context, handler, tasks);
		mHandler = handler;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		
		if(isCancelled()){
			return;
		}
		
		if(Helper.check(result)){
			boolean hasmore = false;
			
			ArrayList<RepairBean> mList = new ArrayList<RepairBean>();
			
			JSONArray arr = result.optJSONArray("list");
			// hasmore is false when absent. The list is sent even when empty, so the receiver gets
			// zero items rather than no message.
			hasmore = result.optBoolean("hasmore");
			if(arr != null && arr.length() > 0){
				int count = arr.length();
				for(int i=0;i<count;i++){
					// Entries are read as JSON objects; fields missing from one come out as empty
					// strings, 0 or false.
					JSONObject obj = arr.optJSONObject(i);
					RepairBean repairBean = new RepairBean();
					repairBean.id = obj.optString("id");//报修单ID 
					repairBean.code = obj.optString("code");//二维码单号
					repairBean.name = obj.optString("name");//报修人
					repairBean.title = obj.optString("title");//报修标题
					repairBean.desc = obj.optString("desc");//报修内容
					repairBean.projectid = obj.optString("projectid");//报修项目ID 
					repairBean.project = obj.optString("project");//报修项目名称
					repairBean.company = obj.optString("company");//报修公司名称
					repairBean.booknumber = obj.optString("booknumber");//报修登记单号
					repairBean.timeStr = obj.optString("time");//报修登记时间 
					repairBean.time = obj.optLong("createtime");//保存时间 长整型
					repairBean.state = obj.optInt("state");//订单状态 
					repairBean.appraise = obj.optBoolean("appraise");//是否评价
					
					repairBean.media = ImageUtils.getPicinfoListByArray(obj.optJSONArray("media"));
					
					mList.add(repairBean);
				}
			}
			
			if(mHandler != null){
                Bundle listBundle = new Bundle();
                listBundle.putBoolean("hasmore", hasmore);
               
                // The list is stored as a Serializable, to match the getSerializable("list") cast
                // in RepairPageFragment.
                listBundle.putSerializable("list", mList);
                Message msg = new Message();
                msg.what = 0;
                msg.setData(listBundle);
                mHandler.sendMessage(msg);
            }
		}else{
			if(mHandler != null){
                // Unlike the other repair tasks, this one does not copy retcode into arg1.
                mHandler.sendMessage(createLogicErrorMsg(result));
            }
		}
		
	}
	
	/**
	 * 
	 * @param search 搜索关键字
	 * @param companyid 单位ID
	 * @param projectid 项目ID
	 * @param starttime 开始时间
	 * @param endtime 结束时间
	 * @param type 类型
	 * @param offset 偏移量
	 */
	public void query(String search, String companyid, String projectid, 
			long starttime, long endtime, int type, int offset){
		try {
			//网络请求路径
			String url = BLApp.getInstance().getRequestUrl().req(RequestURL.Path.RepairList);
			HttpPost request = new HttpPost(url);
			/*
			 * 拼装发送的json数据
			 * */
			JSONObject j = new JSONObject();
			// Empty strings and non-positive times are left out, so a starttime or endtime of 0
			// sends no time field at all.
			if(StringUtil.isNotEmpty(search)){
				j.put("search", search);
			}
			if(StringUtil.isNotEmpty(companyid)){
				j.put("companyid", companyid);
			}
			if(StringUtil.isNotEmpty(projectid)){
				j.put("projectid", projectid);
			}
			if(starttime > 0){
				j.put("starttime", starttime);
			}
			if(endtime > 0){
				j.put("endtime", endtime);
			}
			
			j.put("type", type);
			// Page size is fixed at 20; the fragment passes its startIndex as the offset, and 0
			// means a fresh load.
			j.put("offset", offset);
			j.put("limit", 20);
			request.setEntity(new StringEntity(j.toString(),"utf-8"));
			this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),new HttpJson(request));
		} catch (Exception e) {
			// Failures while preparing or starting the request become what 101 with the exception
			// text, which the fragment shows as a toast.
			if(mHandler != null){
                Message msg = new Message();
                msg.obj = e.toString();
                msg.what = 101;
                mHandler.sendMessage(msg);
            }
		}
	}

}

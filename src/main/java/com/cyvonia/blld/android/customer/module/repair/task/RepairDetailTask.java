/*
 * Fetches the full record of one repair order and hands it to the caller's handler as a
 * RepairBean. exe posts the id on the ThreadUtilUnlimited pool. When Helper.check accepts the
 * reply, onPostExecute copies the top-level fields, the optional reminder, the rating, the
 * devices, the media and the progress flows into a new bean. It then sends that bean as obj with
 * what 0. Rejected replies become a logic-error message with retcode in arg1, and exceptions while
 * starting become what 101 with their text.
 */
package com.cyvonia.blld.android.customer.module.repair.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.customer.module.repair.bean.TrackBean;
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
 * 获取报修详细
 *
 */
public class RepairDetailTask extends BaseAsyncTask implements JsonConst{
	
	public RepairDetailTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> tasks) {
		super(context, handler, tasks);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		
		// A cancelled task sends nothing.
		if(isCancelled()){
			return;
		}
		
		if(Helper.check(result)){
			RepairBean bean = new RepairBean();
			bean.id = result.optString("id");
			
			// The reminder title and content stay null when the reply has no remind object.
			JSONObject tipsObj = result.optJSONObject("remind");
			if(tipsObj != null){
				bean.remindTitle = tipsObj.optString("title");
				bean.remindContent = tipsObj.optString("content");
			}
			
			bean.state = result.optInt("state");
			bean.code = result.optString("code");
			bean.booknumber = result.optString("booknumber");
			bean.name = result.optString("name");
			// Here time comes from the time field as a long. RepairListTask instead reads the long
			// value from createtime and keeps time as text in timeStr.
			bean.time = result.optLong("time");
			bean.project = result.optString("project");
			bean.projectid = result.optString("projectid");
			bean.company = result.optString("company");

			//评分
			bean.appraise = result.optBoolean("appraise", false);
			bean.satisfaction = result.optInt("satisfaction");
			bean.opinion = result.optString("opinion");
			
			JSONArray deviceArray = result.optJSONArray("devices");
			// devices stays null when the array is missing or empty, so readers must check for
			// null rather than for an empty list. Each entry keeps only its id and name.
			if(deviceArray != null && deviceArray.length() > 0){
				int count = deviceArray.length();
				ArrayList<DeviceListBean> devices = new ArrayList<DeviceListBean>();
				for(int i=0;i<count;i++){
					JSONObject obj = deviceArray.optJSONObject(i);
					DeviceListBean b = new DeviceListBean();
					b.id = obj.optString("id");
					b.name = obj.optString("name");
					devices.add(b);
				}
				bean.devices = devices;
			}
			
			bean.desc = result.optString("desc");
			
			// ImageUtils builds the picture list from the media array, which is passed on even
			// when it is absent.
			bean.media = ImageUtils.getPicinfoListByArray(result.optJSONArray("media"));
			
			JSONArray arr = result.optJSONArray("flows");
			// flows also stays null when missing or empty; entries keep server order, so three
			// entries become three TrackBeans in the same order.
			if(arr != null && arr.length() > 0){
				int count = arr.length();
				ArrayList<TrackBean> trackBeans = new ArrayList<TrackBean>();
				for(int i=0;i<count;i++){
					JSONObject obj = arr.optJSONObject(i);
					TrackBean trackBean = new TrackBean();
					trackBean.title = obj.optString("title");
					trackBean.content = obj.optString("content");
					trackBean.time = obj.optString("time");
					trackBeans.add(trackBean);
				}
				bean.flows = trackBeans;
			}
			
			if(mHandler != null){
				Message msg = new Message();
				// The bean travels as obj, whereas RepairListTask puts its list in a Bundle.
				msg.obj = bean;
				msg.what = 0;
				mHandler.sendMessage(msg);
			}
		}else{
			if(mHandler != null){
                Message msg = createLogicErrorMsg(result);
                msg.arg1 = result.optInt("retcode");
                mHandler.sendMessage(msg);
            }
		}
		
	}
	
	/**
	 * 获取报修详细
	 * @param id 报修信息 ID
	 */
	public void exe(String id){
		try {
			//网络请求路径
			String url = BLApp.getInstance().getRequestUrl().req(RequestURL.Path.RepairDetail);
			HttpPost request = new HttpPost(url);
			/*
			 * 拼装发送的json数据
			 * */
			JSONObject j = new JSONObject();
			// Without a non-empty id, the body is an empty JSON object.
			if(StringUtil.isNotEmpty(id)){
				j.put("id", id);
			}
			request.setEntity(new StringEntity(j.toString(),"utf-8"));
			this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),new HttpJson(request));
		} catch (Exception e) {
			// Failures while preparing or starting the request reach the handler as what 101
			// carrying the exception text.
			if(mHandler != null){
                Message msg = new Message();
                msg.obj = e.toString();
                msg.what = 101;
                mHandler.sendMessage(msg);
            }
		}
	}

}

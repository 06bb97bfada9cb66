/*
 * Posts a progress-feedback text for a repair order and reports back through the caller's handler.
 * exe sends id, funccode and content as JSON on the ThreadUtilUnlimited pool. onPostExecute
 * replies with what 0 when Helper.check accepts the result, and otherwise with a logic-error
 * message that has retcode in arg1. An exception while preparing or starting the request is sent
 * as what 101 with its text.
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
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 提交进度反馈内容
 *
 */
public class ProgressFeedbackTask extends BaseAsyncTask implements JsonConst{
	
	public ProgressFeedbackTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> tasks) {
		super(context, handler, tasks);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		
		// Nothing is sent for a cancelled task.
		if(isCancelled()){
			return;
		}
		
		if(Helper.check(result)){
			if(mHandler != null){
				mHandler.sendEmptyMessage(0);
			}
		}else{
			if(mHandler != null){
                // Callers can tell server rejections apart by arg1, which is 0 when retcode is
                // missing.
                Message msg = createLogicErrorMsg(result);
                msg.arg1 = result.optInt("retcode");
                mHandler.sendMessage(msg);
            }
		}
		
	}
	
	/**
	 * 提交原因
	 * @param id 报修信息 ID
	 * @param funccode 功能编码
	 * @param content 内容
	 */
	public void exe(String id, String funccode, String content){
		try {
			//网络请求路径
			String url = BLApp.getInstance().getRequestUrl().req(RequestURL.Path.ProgressFeedBack);
			HttpPost request = new HttpPost(url);
			/*
			 * 拼装发送的json数据
			 * */
			JSONObject j = new JSONObject();
			// An empty id or content is left out of the body; funccode is put as given.
			if(StringUtil.isNotEmpty(id)){
				j.put("id", id);
			}
			j.put("funccode", funccode);
			if(StringUtil.isNotEmpty(content)){
				j.put("content", content);
			}
			request.setEntity(new StringEntity(j.toString(),"utf-8"));
			this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),new HttpJson(request));
		} catch (Exception e) {
			// Failures while preparing or starting the request become what 101 with the exception
			// text, so callers handle them like other errors.
			if(mHandler != null){
                Message msg = new Message();
                msg.obj = e.toString();
                msg.what = 101;
                mHandler.sendMessage(msg);
            }
		}
	}

}

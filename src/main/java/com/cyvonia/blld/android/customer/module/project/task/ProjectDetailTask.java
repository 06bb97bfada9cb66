/*
 * Fetches one project's details over HTTP and hands them to a Handler. exe builds a JSON POST body
 * carrying the project id and starts the task on a shared thread pool. onPostExecute turns the
 * response's data object into a ProjectBean, using ProjectUtil for the nested supervisor, document
 * and production-line arrays. Results reach the caller only as Messages: what 0 with the bean on
 * success, a logic-error message with arg1 set to retcode on failure, or what 101 with the
 * exception text if the request cannot start.
 */
package com.cyvonia.blld.android.customer.module.project.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.project.bean.ProjectBean;
import com.cyvonia.blld.android.customer.module.project.util.ProjectUtil;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ProjectDetailTask extends BaseAsyncTask implements JsonConst {

	public ProjectDetailTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> taskMap) {
		super(context, handler, taskMap);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// A cancelled task delivers nothing, so a caller that cancels gets no message at all.
		if (isCancelled()) {
			return;
		}
		if (Helper.check(result)) {
			JSONObject data = result.optJSONObject("data");
			// When the check passes but there is no data object, no message is sent.
			if (data != null) {
				ProjectBean bean = new ProjectBean();
				bean.booknumber = data.optString("booknumber", null);
				bean.companyname = data.optString("companyname", null);
				bean.companyaddress = data.optString("companyaddress", null);
				bean.projectname = data.optString("projectname", null);
				// Missing or non-numeric times become -1, while the missing strings above become
				// null.
				bean.starttime = data.optLong("starttime", -1);
				bean.endtime = data.optLong("endtime", -1);
				bean.receptiontime = data.optLong("receptiontime", -1);
				bean.warranty = data.optLong("warranty", -1);
				
				bean.supervisors = ProjectUtil.getSupervisors(data.optJSONArray("supervisors"));
				bean.documents = ProjectUtil.getFileBeans(data.optJSONArray("documents"));
				bean.prodlines = ProjectUtil.getProdLines(data.optJSONArray("prodlines"));

				if (mHandler != null) {
					Message msg = new Message();
					msg.obj = bean;
					msg.what = 0;
					mHandler.sendMessage(msg);
				}
			}
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(result);
				// optInt gives 0 when retcode is absent.
				msg.arg1 = result.optInt("retcode");
				mHandler.sendMessage(msg);
			}
		}
	}

	public void exe(String id) {
		try {
			HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.ProjectDetail));
			JSONObject jsonObject = new JSONObject();

			// A null or empty id sends the body {} with no id field.
			if (StringUtil.isNotEmpty(id)) {
				jsonObject.put("id", id);
			}

			StringEntity entity = new StringEntity(jsonObject.toString(),
					"utf-8");
			post.setEntity(entity);
			// An AsyncTask runs at most once, so calling exe again on the same instance throws
			// IllegalStateException, which the catch below reports as what 101.
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(post));
		} catch (Exception e) {
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}
}

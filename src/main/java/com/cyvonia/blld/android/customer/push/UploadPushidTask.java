/*
 * Reports the device's push brand and device id to the server as a JSON POST, and signals a
 * handler once the reply passes Helper.check. exe builds the body and the request, then runs the
 * task on the ThreadUtilUnlimited pool. onPostExecute then runs on the main thread with the
 * JSONObject result.
 */
package com.cyvonia.blld.android.customer.push;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class UploadPushidTask extends BaseAsyncTask implements JsonConst {
	private Handler handler;

	public UploadPushidTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {

		super(context, handler, map);
		this.handler = handler;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		super.onPostExecute(json);
		if (isCancelled()) {
			return;
		}
		if (Helper.check(json)) {
			// retcode is only logged, as 0 if absent, and the handler gets empty message 0
			// whatever its value.
			int retcode = json.optInt("retcode", 0);
			CAMLog.v("Push", "retcode：" + retcode);
			if (handler != null)
				handler.sendEmptyMessage(0);
		}
	}

	public void exe(String brand, String deviceid) {
		JSONObject object = new JSONObject();
		StringEntity entity = null;
		try {
			object.put("brand", brand);
			object.put("deviceid", deviceid);

			// If building the body throws, the error is printed and the request is still sent with
			// no entity.
			entity = new StringEntity(object.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = BLApp.getInstance().getRequestUrl()
				.req(RequestURL.Path.UploadPushid);
		HttpPost request = new HttpPost(url);
		request.setEntity(entity);
		// An AsyncTask instance can run only once, so each upload needs a new UploadPushidTask.
		this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
				new HttpJson(request));
	}
}

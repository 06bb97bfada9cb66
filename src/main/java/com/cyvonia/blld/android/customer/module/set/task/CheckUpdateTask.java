/*
 * Asks the server whether a newer app build exists and hands the answer to the caller's Handler.
 * exe builds a JSON POST with the installed version code and the app id, then runs it on a shared
 * thread pool through the base task. onPostExecute runs once the response is back: it turns the
 * "version" object into a VersionBean sent as message 0, or forwards the base class's logic-error
 * message with the retcode attached. Failures while building the request become message 101
 * holding the exception text.
 */
package com.cyvonia.blld.android.customer.module.set.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.camera.util.DeviceUtils;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.login.bean.VersionBean;
import com.cyvonia.blld.android.customer.utils.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 检查更新
 */
public class CheckUpdateTask extends BaseAsyncTask implements JsonConst {

	public CheckUpdateTask(Context ctx, Handler hdler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> taskMap) {
		super(ctx, hdler, taskMap);
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		super.onPostExecute(json);
		// A cancelled task sends nothing, even though the base class has already seen the result.
		if (isCancelled())
			return;

		if (Helper.check(json)) {
			if (mHandler != null) {
				VersionBean version = new VersionBean();
				JSONObject jo = json.optJSONObject("version");
				// If "version" is missing, the bean is still sent, holding whatever defaults
				// VersionBean has.
				if (jo != null) {
					// immediate falls back to 2 and versionno to 0 when their keys are absent;
					// optString gives an empty string for a missing name or URL.
					version.immediate = jo.optInt("immediate", 2);
					version.versionno = jo.optInt("versionno", 0);
					version.versionname = jo.optString("versionname");
					version.updateurl = jo.optString("updateurl");
					JSONArray array = jo.optJSONArray("desc");
					if (array != null) {
						ArrayList<String> desc = new ArrayList<>();
						int length = array.length();
						// optString turns null or non-string entries into strings, so desc keeps
						// the array's length and order.
						for (int i = 0; i < length; i++) {
							String s = array.optString(i);
							desc.add(s);
						}
						version.desc = desc;
					}
				}

				Message msg = new Message();
				msg.what = 0;
				msg.obj = version;
				mHandler.sendMessage(msg);
			}

		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(json);
				// arg1 carries the server's retcode, so the receiver can tell failure kinds apart.
				msg.arg1 = json.optInt("retcode");
				mHandler.sendMessage(msg);
			}
		}
	}

	public void exe() {
		try {
			// The setting blld.server points the update check at another server (the stand-in).
			HttpPost httpPost = new HttpPost(System.getProperty("blld.server", "https://blldapp.example") + "/api/checkversion");

			JSONObject jo = new JSONObject();
			// The version code is sent as a JSON string, not a number.
			jo.put("versionno", String.valueOf(DeviceUtils.getVersionCode()));
			jo.put("app", "blld-customer");
			StringEntity se = new StringEntity(jo.toString(),
					"utf-8");
			httpPost.setEntity(se);

			// The shared pool is used instead of AsyncTask's default serial executor, so this
			// request is not queued behind other tasks.
			executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
					new HttpJson(httpPost));

		} catch (Exception e) {
			// Message 101 carries the exception text as obj.
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = e.toString();
				msg.what = 101;
				mHandler.sendMessage(msg);
			}
		}
	}
}

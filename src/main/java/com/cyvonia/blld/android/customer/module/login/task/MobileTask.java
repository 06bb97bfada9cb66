/*
 * Posts the app version and device info to the Mobile path and turns an accepted reply into a
 * MobileRoot that holds a UserBean. The config value is passed to FunctionConfigUtil and the user
 * is saved on BLApp. The MobileRoot then goes to the Handler in message 0, after which IM login
 * starts if BLApp.isCChat is set. Each IM login failure schedules another attempt with a growing
 * delay. Rejected replies send the createLogicErrorMsg message with retcode in arg1, and request
 * errors send message 101.
 */
package com.cyvonia.blld.android.customer.module.login.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.camera.util.DeviceUtils;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.module.chat.core.ChatSendUtil;
import com.cyvonia.blld.android.customer.module.login.bean.MobileRoot;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.module.login.util.FunctionConfigUtil;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class MobileTask extends BaseAsyncTask implements JsonConst,ConstantField {

	public MobileTask(Context context, Handler handler,
			HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> asyncTasks) {
		super(context, handler, asyncTasks);
	}

	/**
	 * Kept as a field so that each delayed retry can pass the same observer back to
	 * ChatSendUtil.login, which keeps the retry chain going.
	 */
	private Observer onLoginSucessObserver = null;
	/**
	 * Counts retries since the last IM login success. It sets the delay before the next retry and
	 * stops growing at 12.
	 */
	private int reTryLoginIMCount = 0;

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (isCancelled()) {
			return;
		}
		if (Helper.check(result)) {
			MobileRoot mobile = new MobileRoot();
			mobile.isforcealterpwd = result.optBoolean("isforcealterpwd",
					false);
			// With null as the fallback, privacyurl stays null when the key is absent instead of
			// becoming an empty string.
			mobile.privacyurl = result.optString("privacyurl",null);
			// optLong gives 0 when config is missing. The value goes to FunctionConfigUtil before
			// any user field is read.
			mobile.config = result.optLong("config");
			FunctionConfigUtil.funcConfig(mobile.config);
			FunctionConfigUtil.setConfig(mContext, mobile.config);
			UserBean user = new UserBean();
			user.id = result.optString("userid");
			user.name = result.optString("username");
			user.usertype = result.optString("usertype");
			user.nickname = result.optString("nickname");
			user.phone = result.optString("phone");
			// The reply key headfileid fills headerfileid, in the same way that userid fills id
			// and username fills name.
			user.headerfileid = result.optString("headfileid");
			user.post = result.optString("post");
			user.tenant = result.optString("tenant");
			mobile.selfUser = user;
			
			BLApp.getInstance().setSelfUser(user);
			if (mHandler != null) {
				Message msg = new Message();
				msg.obj = mobile;
				msg.what = 0;
				mHandler.sendMessage(msg);
			}
			// IM login starts after the handler has the MobileRoot, and it runs whether or not a
			// handler is set.
			if (BLApp.isCChat) {
				loginIM();
			}
		} else {
			if (mHandler != null) {
				Message msg = createLogicErrorMsg(result);
				msg.arg1 = result.optInt("retcode");
				mHandler.sendMessage(msg);
			}
		}
	}

	private void loginIM() {
		onLoginSucessObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// The data is cast to Integer, and 0 counts as success; a success sets the retry
				// count back to zero.
				int code = (Integer) data;
				if (code == 0) {
					CAMLog.v("chatlogin", MobileTask.class.getSimpleName()
							+ "IM服务登录成功");
					reTryLoginIMCount = 0;
				} else {
					CAMLog.v("chatlogin", MobileTask.class.getSimpleName()
							+ "IM服务登录失败");
					// The delay is read when the retry is posted, before the count rises.
					// Successive failures wait 0, 5000, 10000 and so on up to 55000 ms, then 60000
					// ms from the thirteenth failure onward because the count stops at 12. new
					// Handler() binds to the calling thread's Looper, so update must run on a
					// thread that has one.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (reTryLoginIMCount < 12) {
								reTryLoginIMCount++;
							}
							CAMLog.v(
									"chatlogin",
									MobileTask.class.getSimpleName()
											+ "IM服务登录失败重试次数："
											+ reTryLoginIMCount);
							ChatSendUtil.login(onLoginSucessObserver);
						}

					}, reTryLoginIMCount * 5000);
				}
			}
		};
		CAMLog.v("chatlogin", MobileTask.class.getSimpleName() + "IM服务登录");
		ChatSendUtil.login(onLoginSucessObserver);
	}

	public void query() {
		try {
			HttpPost req = new HttpPost(BLApp.getInstance().getRequestUrl()
					.req(RequestURL.Path.Mobile));
			JSONObject obj = new JSONObject();
			obj.put("version", String.valueOf(DeviceUtils.getVersionCode()));
			obj.put("deviceinfo", DeviceUtils.buildDeviceInfo());
			req.setEntity(new StringEntity(obj.toString(), "utf-8"));
			this.executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(),
					new HttpJson(req));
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

/*
 * Receives the tap on a pushed notification, copies the push extras into fields of the application
 * object and forwards to CBLActivity. A fresh launch (onCreate) and a delivery to an existing
 * instance (onNewIntent) both go through parseIntent. parseIntent ends by broadcasting
 * "click_notice", starting the main screen and finishing itself.
 */
package com.cyvonia.blld.android.customer.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.Iterator;
import java.util.Set;

/**
 * oppo点击推送消息的中转
 */
public class OPPOPushBridgeActivity extends Activity {
	public static final String OPPO_APP_KEY = "YOUR_OPPO_APP_KEY";
	public static final String OPPO_APP_SERCRET = "YOUR_OPPO_APP_SECRET";
	
	private BLApp app;
	public static final String TAG = "OPPOPushRevicer";

	public OPPOPushBridgeActivity() {
		app = BLApp.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		parseIntent(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		parseIntent(intent);
	}

	private void parseIntent(Intent intent) {
		// Stays 0 when no "type" extra is present. For example, type "3" gives 3, while a
		// non-numeric value makes Integer.valueOf throw NumberFormatException.
		int notification = 0;
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Set<String> sets = intent.getExtras().keySet();
			Iterator<String> iterator = sets.iterator();
			String key;
			while (iterator.hasNext()) {
				key = iterator.next();
				// getStringExtra yields null when the extra is not a String, so non-string values
				// of "id", "userid" and "usertype" are stored as null.
				String value = intent.getStringExtra(key);
				if (StringUtil.isNotEmpty(key)) {
					switch (key) {
					case "type":// 推送通知的类型
						if (value != null) {
							notification = (Integer.valueOf(value));
						} else {
							break;
						}
						break;
					case "id":
						app.pushId = value;
						break;
					case "userid":
						app.chatUserId = value;
						break;
					case "usertype":
						app.chatUserType = value;
						break;
					}
				}
			}
		}
		Intent intent1 = new Intent();
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent1.setClass(this, CBLActivity.class);
		intent1.putExtra("notification", notification);
		sendBroadcast(new Intent("click_notice"));
		this.startActivity(intent1);
		finish();
	}
	
}

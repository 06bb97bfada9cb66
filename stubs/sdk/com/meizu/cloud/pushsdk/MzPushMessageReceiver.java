/*
 * Stand-in for the Meizu push SDK's receiver base class (served by no registry here). The real SDK
 * turns its broadcasts into the callbacks below; no Meizu push service runs here, so nothing calls
 * them but a test.
 */
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	public abstract void onRegisterStatus(Context context, RegisterStatus registerStatus);

	public abstract void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus);

	public abstract void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus);

	public abstract void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus);

	public abstract void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus);

	/**
	 * The user tapped a notification.
	 */
	public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
	}

	/**
	 * A pass-through message arrived.
	 */
	public void onMessage(Context context, String message) {
	}
}

/*
 * Stand-in for JPush's receiver base class (the JPush Android SDK is served by no registry here).
 * The real SDK turns its broadcasts into the callbacks below; no JPush service runs here, so
 * nothing calls them but a test.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	/**
	 * The user tapped a notification.
	 */
	public void onNotifyMessageOpened(Context context, NotificationMessage message) {
	}

	/**
	 * The device got its registration id.
	 */
	public void onRegister(Context context, String registrationId) {
	}
}

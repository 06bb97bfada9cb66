/*
 * Reports Home presses by listening for ACTION_CLOSE_SYSTEM_DIALOGS and reading its reason extra.
 * The receiver is registered only between startWatch and stopWatch. On a Home press,
 * BLApp.isPressHome is set before the listener, if any, is called.
 */
package com.cyvonia.blld.android.customer.module.main.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvonia.blld.android.customer.BLApp;

/**
 * 监听Home键
 * 
 * The system closes its dialogs with reason "homekey" when Home is pressed and "recentapps" when
 * it is held (the recent apps list opens).
 */
public class HomeWatcher {

	public interface OnHomePressedListener {
		void onHomePressed();

		void onHomeLongPressed();
	}

	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

	private Context mContext;
	private IntentFilter mFilter;
	private OnHomePressedListener mListener;
	private InnerReceiver mReceiver;
	/**
	 * Guards startWatch and stopWatch, so a second call does nothing instead of registering or
	 * unregistering the receiver twice.
	 */
	private boolean isWatching = false;

	public HomeWatcher(Context context) {
		mContext = context;
		mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		mReceiver = new InnerReceiver();
	}

	/**
	 * null stops the callbacks; the watcher still records the Home press.
	 */
	public void setOnHomePressedListener(OnHomePressedListener listener) {
		mListener = listener;
	}

	public void startWatch() {
		if (!isWatching) {
			// The filter and receiver are made once in the constructor and reused on every start.
			mContext.registerReceiver(mReceiver, mFilter);
			isWatching = true;
		}
	}

	public void stopWatch() {
		if (isWatching) {
			mContext.unregisterReceiver(mReceiver);
			isWatching = false;
		}
	}

	private class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
			if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
				// isPressHome is only ever set to true here; nothing in this class resets it.
				BLApp.getInstance().isPressHome = true;
				if (mListener != null) {
					mListener.onHomePressed();
				}
			} else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
				if (mListener != null) {
					mListener.onHomeLongPressed();
				}
			}
		}
	}
}

/*
 * Forwards screen-on, screen-off and unlock broadcasts to an optional listener while it is
 * registered between startWatch and stopWatch. Screen-off is the only event that changes BLApp
 * state.
 */
package com.cyvonia.blld.android.customer.module.main.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvonia.blld.android.customer.BLApp;

/**
 * 监听屏幕亮、灭及解锁
 */
public class ScreenWatcher {

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();

		void onUserPresent();
	}

	private Context mContext;
	private ScreenStateListener mListener;
	private ScreenBroadcastReceiver mReceiver;
	/**
	 * Guards against registering or unregistering the receiver twice.
	 */
	private boolean isWatching = false;

	public ScreenWatcher(Context context) {
		mContext = context;
		mReceiver = new ScreenBroadcastReceiver();
	}

	/**
	 * null stops the callbacks; the watcher still records the screen going off.
	 */
	public void setScreenStateListener(ScreenStateListener listener) {
		mListener = listener;
	}

	public void startWatch() {
		if (!isWatching) {
			// A new filter is built on each start, while the receiver is the same object made in
			// the constructor.
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			mContext.registerReceiver(mReceiver, filter);
			isWatching = true;
		}
	}

	public void stopWatch() {
		if (isWatching) {
			mContext.unregisterReceiver(mReceiver);
			isWatching = false;
		}
	}

	private class ScreenBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// isScreenOff is only ever set to true here; no event in this class sets it back.
				BLApp.getInstance().isScreenOff = true;
				if (mListener != null) {
					mListener.onScreenOff();
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				if (mListener != null) {
					mListener.onScreenOn();
				}
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				if (mListener != null) {
					mListener.onUserPresent();
				}
			}
		}
	}
}

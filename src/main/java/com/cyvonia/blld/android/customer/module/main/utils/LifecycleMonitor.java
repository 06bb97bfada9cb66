/*
 * Keeps BLApp.isInBg in step with whether any activity is started, using a single instance
 * registered on the Application. Only the started and stopped callbacks do anything.
 */
package com.cyvonia.blld.android.customer.module.main.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.cyvonia.blld.android.customer.BLApp;

/**
 * 监听应用前后台切换
 * 
 * Counts the started activities; with none started the app is in the background, which
 * BLApp.isInBg tells the chat notifications.
 */
public class LifecycleMonitor implements Application.ActivityLifecycleCallbacks {

	private static LifecycleMonitor instance;
	/**
	 * Activities between onStart and onStop.
	 */
	private int startedCount = 0;

	public static synchronized LifecycleMonitor getInstance() {
		if (instance == null) {
			instance = new LifecycleMonitor();
		}
		return instance;
	}

	public void register(Application application) {
		application.registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;
		// Any start brings the app to the foreground at once.
		BLApp.getInstance().isInBg = false;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedCount--;
		// Example: A starts (1), B starts (2), A stops (1, foreground), B stops (0, background).
		BLApp.getInstance().isInBg = startedCount == 0;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}

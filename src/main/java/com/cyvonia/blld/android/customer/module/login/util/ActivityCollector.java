package com.cyvonia.blld.android.customer.module.login.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录、注册流程中打开的界面，流程结束时一起关闭
 */
public class ActivityCollector {

	private static List<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every collected screen that is not already finishing, and forgets them all.
	 */
	public static void finishall() {
		// A copy, because each finished screen removes itself in onDestroy.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}

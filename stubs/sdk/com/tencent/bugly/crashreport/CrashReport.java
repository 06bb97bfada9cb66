/*
 * Stand-in for Bugly's crash reporter. The real library is served (com.tencent.bugly:crashreport),
 * but its start-up reports to Bugly's servers, which no machine here reaches, so this one does
 * nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

	public static void initCrashReport(Context context, String appId, boolean isDebug) {
	}
}

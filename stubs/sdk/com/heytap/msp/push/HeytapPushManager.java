/*
 * Stand-in for the OPPO (HeyTap) push SDK (served by no registry here). The real isSupportPush()
 * is true only on phones that carry OPPO's push service; no such service is on this device, so it
 * is false, and the other calls do nothing.
 */
package com.heytap.msp.push;

import android.content.Context;

public class HeytapPushManager {

	public static void init(Context context, boolean needLog) {
	}

	public static boolean isSupportPush() {
		return false;
	}

	public static void requestNotificationPermission() {
	}
}

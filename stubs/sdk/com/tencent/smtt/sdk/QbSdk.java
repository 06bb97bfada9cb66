/*
 * Stand-in for the X5 (TBS) web core loader. The real library is served (com.tencent.tbs:tbssdk),
 * but its start-up downloads the X5 core from Tencent's servers, which no machine here reaches, so
 * this one does nothing and the system WebView stays in use.
 */
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {

	/**
	 * Told when the core has been set up.
	 */
	public interface PreInitCallback {
		void onViewInitFinished(boolean isX5);
	}

	public static void initX5Environment(Context context, PreInitCallback callback) {
	}

	public static void setDownloadWithoutWifi(boolean isDownloadWithoutWifi) {
	}
}

/*
 * Stand-in for the Huawei push service base class (HMS comes from Huawei's own repository, which
 * is not reachable here). The real one receives HMS messages and calls the methods below; no HMS
 * runs here, so nothing calls them but a test.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The device got a new push token.
	 */
	public void onNewToken(String token) {
	}

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onMessageSent(String msgId) {
	}

	public void onSendError(String msgId, Exception exception) {
	}
}

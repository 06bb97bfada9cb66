/*
 * Stand-in for JPush's common service (the JPush Android SDK is served by no registry here). The
 * real one keeps JPush's connection alive; here it is a service that nothing binds to.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

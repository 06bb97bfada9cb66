/*
 * Stand-in for the uni-MP SDK host (DCloud ships it only as AARs inside its own download, which no
 * registry serves). The app uses it to open the management mini programs. Here no mini program
 * runs: startApp keeps what it was asked to open in lastStartedApp, so a test can read it.
 */
package io.dcloud.feature.sdk;

import android.content.Context;

import org.json.JSONObject;

public class DCUniMPSDK {

	public interface IDCUNIMPPreInitCallback {
		void onInitFinished(boolean isSuccess);
	}

	public interface IUniMPOnCloseCallBack {
		void onClose(String appid);
	}

	/**
	 * One startApp call: the mini program's id and the arguments handed to it.
	 */
	public static class StartedApp {
		public final String appid;
		public final JSONObject arguments;

		StartedApp(String appid, JSONObject arguments) {
			this.appid = appid;
			this.arguments = arguments;
		}
	}

	private static final DCUniMPSDK INSTANCE = new DCUniMPSDK();

	/**
	 * The last startApp call, null before the first one.
	 */
	public volatile StartedApp lastStartedApp;
	private IUniMPOnCloseCallBack onCloseCallBack;

	public static DCUniMPSDK getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context, DCSDKInitConfig config,
			IDCUNIMPPreInitCallback callback) {
		if (callback != null) {
			callback.onInitFinished(true);
		}
	}

	public void setUniMPOnCloseCallBack(IUniMPOnCloseCallBack callBack) {
		this.onCloseCallBack = callBack;
	}

	public void startApp(Context context, String appid, JSONObject arguments) {
		lastStartedApp = new StartedApp(appid, arguments);
	}
}

/*
 * Holds the app-wide singleton: it starts the messaging, browser-engine, crash-reporting, FFmpeg,
 * mini-program and lifecycle-monitor libraries at launch, and then serves as a shared store for
 * the rest of the app. The logged-in user is cached in a static field and persisted through
 * Helper, and that user's id keys the per-user database helpers, so the user must be set or loaded
 * before any of those helpers are asked for. Transfer controls, image workers and layout metrics
 * are each created lazily on first request. Some flags are kept in PropertiesConfig, and a
 * broadcast receiver records when a notification is clicked.
 */
package com.cyvonia.blld.android.customer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.config.PropertiesConfig;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.chat.core.IMClientManager;
import com.cyvonia.blld.android.customer.module.chat.db.MsgRecentDbHelper;
import com.cyvonia.blld.android.customer.module.chat.db.MsgRecordDbHelper;
import com.cyvonia.blld.android.customer.module.chat.db.ProjectDbHelper;
import com.cyvonia.blld.android.customer.module.chat.db.UserDbHelper;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.module.main.utils.LifecycleMonitor;
import com.cyvonia.blld.android.customer.module.main.utils.RedDotUtil;
import com.cyvonia.blld.android.customer.picture.utils.CustfImageLoader;
import com.cyvonia.blld.android.customer.picture.utils.ImageWorker;
import com.cyvonia.blld.android.customer.transfer.utils.DownFileRunnableControl;
import com.cyvonia.blld.android.customer.transfer.utils.MultiFileUpControl;
import com.cyvonia.blld.android.customer.transfer.utils.SimpleFileRunnableControl;
import com.cyvonia.blld.android.customer.transfer.utils.SingleEsRunnableControl;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;

import io.dcloud.feature.sdk.DCSDKInitConfig;
import io.dcloud.feature.sdk.DCUniMPSDK;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import nl.bravobit.ffmpeg.FFmpeg;

/**
 * Other classes reach the single instance through getInstance(), which only works once onCreate
 * has stored it in mApplication.
 */
public class BLApp extends MultiDexApplication implements JsonConst {
	/**
	 * Feature switches exposed as public statics: these nine start true, and the three after them
	 * default to false because they have no initializer.
	 */
	public static boolean isCChat = true;
	public static boolean isMyProject = true;
	public static boolean isScanQR = true;
	public static boolean isMessage = true;
	public static boolean isScanPurchase = true;
	public static boolean isCPurchase = true;
	public static boolean isScanRepair = true;
	public static boolean isCRepair = true;
	public static boolean isDeviceList = true;
	public static boolean isRolePer;
	public static boolean isStaffMgr;
	public static boolean isProjSet;

    public static final String APP_NAME = "星河能源";
	public static boolean isTest = false;
	/**
	 * Set during construction from isHttps(), which always returns true, so this stays true until
	 * setRequestBySSLClient changes it.
	 */
	private boolean isRequestBySSLClient = isHttps();

    private static BLApp mApplication;
    /**
     * Static cache of the logged-in user; getSelfUser fills it from Helper's config on first use,
     * and setSelfUser replaces it.
     */
    private static UserBean selfUser;
    private int currentViewIndex = -1;
    private ImageWorker mImageWorker;
    private ImageWorker mAvatarImageWorker;
    private static LayoutProportion proportion;
    private long mExitTime = 0;
	private DownFileRunnableControl mDownFileRunnableControl;
	private MultiFileUpControl mMultiFileUpControl;
	private SimpleFileRunnableControl mSimpleFileRunnableControl;
	private SingleEsRunnableControl mSingleEsRunnableControl;
    private boolean isClickNotice = false;
    private static RequestURL requestUrl;
    private CustfImageLoader imageLoader;
    public String pushId = null;
    public String chatUserId = null;
    public String chatUserType = null;
	public boolean isPressHome;
    public boolean isScreenOff;
    public long deltatime = 0;
    public boolean isDownloadingApk = false;
	public boolean isInBg = false;
    /**
     * Built once by RedDotUtil when the instance is created; getRedDotMap returns this same map,
     * so callers that change it change the shared state.
     */
    private HashMap<Integer, Integer> redDotMap = RedDotUtil.initRedDotMap();
	private HashMap<String, Object> asyncTaskMap = new HashMap<>();

	/**
	 * These four maps each hold one helper per user id, so switching accounts gives each user
	 * their own helper instance rather than reusing one.
	 */
	private HashMap<String, MsgRecentDbHelper> msgRecentDBMap = new HashMap<>();
	private HashMap<String, MsgRecordDbHelper> msgRecordDBMap = new HashMap<>();
	private HashMap<String, UserDbHelper> userDBMap = new HashMap<>();
	private HashMap<String, ProjectDbHelper> projectDBMap = new HashMap<>();
	/**
	 * In-memory user lookup by id; getUserMap fills it from the user database only when it is
	 * empty.
	 */
	public HashMap<String, UserBean> userMap = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored before any init call below, so getInstance() already works inside those
        // libraries' setup and in anything they start.
        mApplication = this;

        //注册点击通知的广播
        IntentFilter filter = new IntentFilter("click_notice");
        // Any broadcast with the action "click_notice" reaches NoticeClickReceiver, which turns
        // isClickNotice on.
        registerReceiver(new NoticeClickReceiver(), filter);

        initIMSDK();
        initX5();
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
	    initFFmpegBinary(this);
		initUniEnv();
	    initWatchLifeCycle();
    }

    private void initFFmpegBinary(Context context) {
		// Only logs when the device's CPU architecture is unsupported; startup carries on either
		// way.
		if (!FFmpeg.getInstance(context).isSupported()) {
			Log.e("ZApplication", "Android cup arch not supported!");
		}
	}
	private void initUniEnv() {
    	DCSDKInitConfig config = new DCSDKInitConfig.Builder()
			.setCapsule(false)
			.build();
    	// Starts the mini-program SDK with the capsule turned off; the pre-init callback ignores
    	// its result.
    	DCUniMPSDK.getInstance().initialize(this, config, new DCUniMPSDK.IDCUNIMPPreInitCallback() {
			@Override
			public void onInitFinished(boolean b) {

			}
		});
	}
	private void initIMSDK() {
		IMClientManager factory = IMClientManager.getInstance(this);
		factory.initMobileIMSDK();
	}

	public void initWatchLifeCycle(){
		LifecycleMonitor.getInstance().register(this);
	}
	public HashMap<Integer,Integer> getRedDotMap(){
		return redDotMap;
	}

	private void initX5() {
        //初始化X5浏览内核环境
        QbSdk.initX5Environment(this, null);
        // 设置非WIFI网络可以下载X5浏览内核
        QbSdk.setDownloadWithoutWifi(true);
    }

    public RequestURL getRequestUrl() {
		// If the RequestURL constructor throws, the error is printed and null is returned, and the
		// next call tries again.
		if (requestUrl == null) {
			try {
				requestUrl = new RequestURL();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return requestUrl;
    }

    public static synchronized BLApp getInstance() {
        return mApplication;
    }

    /**
     * The first call derives the layout proportion from the display's height and width in pixels
     * plus the status bar height, then caches it statically for later calls.
     */
    public LayoutProportion getProportion() {
        if (proportion != null) {
            return proportion;
        }

        int statusBar = getStatusHeight();
        final DisplayMetrics metrics = this.getResources()
                .getDisplayMetrics();
	    setProportion(new LayoutProportion(metrics.heightPixels,
          metrics.widthPixels, statusBar));

        return proportion;
    }

    public UserBean getSelfUser() {
        if (selfUser == null) {
            selfUser = Helper.getUserInConfig(this);
        }

        return selfUser;
    }

	/**
	 * Updates the static cache and persists the same user to config, so a later getSelfUser after
	 * a process restart reads it back.
	 */
	public void setSelfUser(UserBean selfUser) {
		BLApp.selfUser = selfUser;
		Helper.setUserInConfig(this, selfUser);
	}

	public void setAudoDownload(boolean audoDownload) {
		new PropertiesConfig().saveProperty(this, "autodownload",
				String.valueOf(audoDownload));
	}

	public boolean getAutoDownload() {
		Properties pro = new PropertiesConfig().loadConfig(this);
		// Boolean.valueOf of a missing property (null) is false, so auto-download is off until
		// "true" has been saved.
		return Boolean.valueOf(pro.getProperty("autodownload"));
	}

	/**
	 * 获取状态栏高度
	 */
	public int getStatusHeight() {
		// Stays 0 if any reflective step below fails, because the catch swallows every exception.
		int statusHeight = 0;
		try {
			// Reads the framework's internal dimension resource id for the status bar through
			// reflection, then turns that id into pixels for this device.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object o = c.newInstance();
			Field field = c.getField("status_bar_height");
			statusHeight = Integer.parseInt(field.get(o).toString());
			statusHeight = getResources().getDimensionPixelSize(statusHeight);
		} catch (Exception e1) {

		}

		return statusHeight;
	}

    /**
     * Becomes true after a notice-click broadcast; nothing in this class sets it back to false.
     */
    public boolean getIsClickNotice(){
        return this.isClickNotice;
    }

	public long getmExitTime() {
		return mExitTime;
	}

	public void setmExitTime(long mExitTime) {
		this.mExitTime = mExitTime;
	}

	/**
	 * Each control getter below builds its object on first call and then keeps returning that same
	 * instance.
	 */
	public DownFileRunnableControl getDownFileRunnableControlInst() {
		if (mDownFileRunnableControl == null) {
			mDownFileRunnableControl = new DownFileRunnableControl();
		}
		return mDownFileRunnableControl;
	}

	public MultiFileUpControl getMultiFileUpControlInst() {
		if (mMultiFileUpControl == null) {
			mMultiFileUpControl = new MultiFileUpControl();
		}
		return mMultiFileUpControl;
	}

	public SimpleFileRunnableControl getSimpleFileRunnableControlInst() {
		if (mSimpleFileRunnableControl == null) {
			mSimpleFileRunnableControl = new SimpleFileRunnableControl();
		}
		return mSimpleFileRunnableControl;
	}

	public SingleEsRunnableControl getSingleEsRunnableControlInst() {
		if (mSingleEsRunnableControl == null) {
			mSingleEsRunnableControl = new SingleEsRunnableControl();
		}
		return mSingleEsRunnableControl;
	}

	public void setAsyncTaskMap(HashMap<String, Object> asyncTaskMap) {
		this.asyncTaskMap = asyncTaskMap;
	}

	public HashMap<String, Object> getAsyncTaskMap() {
		return asyncTaskMap;
	}

    public boolean isRequestBySSLClient() {
        return isRequestBySSLClient;
    }

	public void setRequestBySSLClient(boolean isRequestBySSLClient) {
		this.isRequestBySSLClient = isRequestBySSLClient;
	}

    private boolean isHttps() {
		return true;
	}

    public void setProportion(LayoutProportion aProportion) {
	    proportion = aProportion;
    }

    public int getCurrentViewIndex() {
        return currentViewIndex;
    }

    public void setCurrentViewIndex(int currentViewIndex) {
        this.currentViewIndex = currentViewIndex;
    }

    public ImageWorker getImageWorkerObj(){
        if(mImageWorker==null){
            mImageWorker = new ImageWorker(this);
        }
        return mImageWorker;
    }
    /**
     * Has no effect until getImageWorkerObj has created the worker; it resets only the main
     * worker's loading image, not the avatar worker's.
     */
    public void resetImageWorkerObj(){
        if(mImageWorker!=null){
            mImageWorker.setLoadingImage(R.drawable.empty_photo);
        }
    }
    public ImageWorker getAvatarImageWorkerObj(){
        if(mAvatarImageWorker==null){
            mAvatarImageWorker = new ImageWorker(this);
        }
        return mAvatarImageWorker;
    }

	/**
	 * 读取自定义相机是否失败的配置
	 */
	public boolean getConfigIsCustomCameraFailed() {
		Properties pro = new PropertiesConfig().loadConfig(this);
		// Defaults to "false" when the key is absent, so a camera failure counts only after
		// setConfigIsCustomCameraFailed(true).
		return Boolean.valueOf(pro.getProperty("is_custom_camera_failed", "false"));
	}

	/**
	 * 保存自定义相机是否失败的配置
	 */
	public void setConfigIsCustomCameraFailed(boolean isFailed) {
		new PropertiesConfig().saveProperty(this, "is_custom_camera_failed", String.valueOf(isFailed));
	}

	public CustfImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = new CustfImageLoader(this);
		}
		return imageLoader;
	}

	public String getWifiMac() {
		String BSSID = null;
		try {
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// Returns the connected access point's BSSID, or null if the Wi-Fi service or
			// connection info call throws.
			BSSID = info.getBSSID();
		} catch (Exception e) {
		}
		return BSSID;
	}

    	/**
    	 * Synchronized so two threads asking at once for the same user cannot each build and store
    	 * a separate helper.
    	 */
    	public synchronized MsgRecentDbHelper getMsgRecentDbHelper() {
		if (msgRecentDBMap == null) {
			msgRecentDBMap = new HashMap<>();
		}
		// The key is the current user's id, so after user "a" and then user "b" log in, the map
		// holds two helpers and "a"'s is reused if "a" returns.
		String userId = getInstance().getSelfUser().id;
		if (msgRecentDBMap.containsKey(userId)) {
			return msgRecentDBMap.get(userId);
		} else {
			MsgRecentDbHelper dbHelper = new MsgRecentDbHelper(this, userId);
			msgRecentDBMap.put(userId, dbHelper);
			return dbHelper;
		}
	}

	public synchronized MsgRecordDbHelper getMsgRecordDbHelper() {
		if (msgRecordDBMap == null) {
			msgRecordDBMap = new HashMap<>();
		}
		String userId = getInstance().getSelfUser().id;
		if (msgRecordDBMap.containsKey(userId)) {
			return msgRecordDBMap.get(userId);
		} else {
			MsgRecordDbHelper dbHelper = new MsgRecordDbHelper(this, userId);
			msgRecordDBMap.put(userId, dbHelper);
			return dbHelper;
		}
	}

	public synchronized UserDbHelper getUserDbHelper() {
		if (userDBMap == null) {
			userDBMap = new HashMap<>();
		}
		String userId = getInstance().getSelfUser().id;
		if (userDBMap.containsKey(userId)) {
			return userDBMap.get(userId);
		} else {
			UserDbHelper dbHelper = new UserDbHelper(this, userId);
			userDBMap.put(userId, dbHelper);
			return dbHelper;
		}
	}

	public synchronized ProjectDbHelper getProjectDbHelper() {
		if (projectDBMap == null) {
			projectDBMap = new HashMap<>();
		}
		String userId = getInstance().getSelfUser().id;
		if (projectDBMap.containsKey(userId)) {
			return projectDBMap.get(userId);
		} else {
			ProjectDbHelper dbHelper = new ProjectDbHelper(this, userId);
			projectDBMap.put(userId, dbHelper);
			return dbHelper;
		}
	}

	/**
	 * Only empties the four maps, so the next request for any DB helper builds a new one for
	 * whichever user is then current.
	 */
	public void clearDBMap(){
		if (msgRecordDBMap!=null){
			msgRecordDBMap.clear();
		}
		if (msgRecentDBMap!=null){
			msgRecentDBMap.clear();
		}
		if (userDBMap!=null){
			userDBMap.clear();
		}
		if (projectDBMap!=null){
			projectDBMap.clear();
		}
	}


	public void clearUserMap(){
		if (userMap!=null){
			userMap.clear();
		}
	}
	/**
	 * Adds or overwrites entries by id without clearing earlier ones, so users missing from the
	 * new list stay in the map.
	 */
	public void setUserMap(ArrayList<UserBean> userlist){
		for (UserBean userBean : userlist) {
			userMap.put(userBean.id,userBean);
		}
	}
	public HashMap<String, UserBean> getUserMap(){
		// Reloads from the user database only when the map is empty; after clearUserMap, the next
		// call rebuilds the map from getUserDbHelper().
		if (userMap.size()<=0){
			ArrayList<UserBean> userlist = getUserDbHelper().getUsers();
			for (UserBean userBean : userlist) {
				userMap.put(userBean.id,userBean);
			}
		}
		return userMap;
	}

    private class NoticeClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sets the outer instance's flag, which getIsClickNotice reports.
            isClickNotice = true;
        }
    }

}

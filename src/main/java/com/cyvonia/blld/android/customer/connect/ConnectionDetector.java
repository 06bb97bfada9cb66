/*
 * Wraps Android connectivity and Wi-Fi services around a caller-supplied Context to answer whether
 * any network is connected, whether the active network is Wi-Fi, which Wi-Fi SSID is in use, and
 * which settings screen to open. getSSID is the one multi-step path: it reads the SSID from
 * WifiManager, falls back to the active NetworkInfo's extra info, then looks the connection's
 * network id up among configured networks. Each query reads system state afresh; the only stored
 * state is the Context.
 */
package com.cyvonia.blld.android.customer.connect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.List;

/**
 * 网络管理器部分操作封装
 */
public class ConnectionDetector {

	/**
	 * Value reported when the real SSID is hidden; getSSID treats it like an empty SSID, comparing
	 * case-insensitively after trimming. getSSIDByNetworkId returns it when nothing matches.
	 */
	private static final String	WIFISSID_UNKNOW	= "<unknown ssid>";
	/**
	 * Source of every system service lookup, set once by the constructor.
	 */
	Context mContext = null;
	public ConnectionDetector(Context context) {
		this.mContext = context;
	}


	/**
	 * 检查是否联网
	 * 
	 * @return
	 */
	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (manager != null) {
			NetworkInfo[] infoArray = manager.getAllNetworkInfo();
			if (infoArray != null) {
				// Returns true on the first network in CONNECTED state; a null manager, a null
				// array or an empty array all give false.
				for (int i = 0; i < infoArray.length; i++) {
					if (infoArray[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}

			}
		}
		return false;
	}


	/**
	 * 网络管理器 反馈意图
	 * 
	 * @return
	 */
	public Intent getNetWorkSettingIntent() {
		Intent intent = null;
		if (Build.VERSION.SDK_INT > 10) {
			// 3.0以上打开设置界面，也可以直接用ACTION_WIRELESS_SETTINGS打开到wifi界面
			intent = new Intent(Settings.ACTION_SETTINGS);
		} else {
			// Older platforms get an explicit component pointing at the system Settings activity,
			// launched with the VIEW action.
			intent = new Intent();
			ComponentName component = new ComponentName("com.android.settings", "com.android.settings.Settings");
			intent.setComponent(component);
			intent.setAction("android.intent.action.VIEW");
		}
		return intent;
	}

	/**
	 * 检查是否连接的是WLAN
	 * 
	 * @return
	 */
	public boolean isWifiAndConnected() {
		// Any exception from the services is swallowed and reported as false.
		try {
			ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] infoArray = null;
			NetworkInfo activeInfo = null;
			if (manager != null) {
				infoArray = manager.getAllNetworkInfo();
				activeInfo = manager.getActiveNetworkInfo();
				if (infoArray != null && activeInfo != null) {
					for (int i = 0; i < infoArray.length; i++) {
						// The loop only checks that some network is CONNECTED, while the Wi-Fi
						// test is on the active network, so the result is true when at least one
						// network is connected and the active one is TYPE_WIFI.
						if (infoArray[i].getState() == NetworkInfo.State.CONNECTED) {
							// Wi-Fi
							if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
								return true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 获取当前连接WLAN的SSID，未连接WLAN时返回null
	 */
	public String getSSID() {
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null)
			return null;
		WifiInfo info = wifiManager.getConnectionInfo();
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null && info != null) {
			NetworkInfo nwinfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Only a CONNECTED Wi-Fi network yields an SSID; otherwise the method falls through to
			// null.
			if (nwinfo.getState() == NetworkInfo.State.CONNECTED) {
				String ssid = info.getSSID();
				// A usable SSID from WifiInfo is returned at once after pureSSID strips quote
				// marks, so a quoted "Home" comes back as Home.
				if (StringUtil.isNotEmpty(ssid)&&!WIFISSID_UNKNOW.equalsIgnoreCase(ssid.trim())) {
					ssid = pureSSID(ssid);
					return ssid;
				} else if (StringUtil.isEmpty(ssid)||WIFISSID_UNKNOW.equalsIgnoreCase(ssid.trim())) {
					// First fallback: take the active network's extra info, with straight double
					// quotes removed.
					NetworkInfo netinfo = getNetworkInfo(mContext);
					if (netinfo.isConnected()) {
						if (netinfo.getExtraInfo() != null) {
							ssid = netinfo.getExtraInfo().replace("\"", "");// 双引号需要去掉
						}
					}
				}
				// Second fallback when the SSID is still empty or unknown: match by network id,
				// which may itself return the unknown placeholder.
				if (StringUtil.isEmpty(ssid)||WIFISSID_UNKNOW.equalsIgnoreCase(ssid.trim())) {
					ssid = getSSIDByNetworkId(mContext);
				}
				// A fallback result is returned without passing through pureSSID.
				return ssid;
			}
		}
		return null;
	}

	/**
	 * Returns the active network's info, or null when the service is missing or throws; the
	 * parameter, not the field, supplies the Context.
	 */
	public NetworkInfo getNetworkInfo(Context mContext) {
		try {
			ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				NetworkInfo info = manager.getActiveNetworkInfo();
				return info;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	// 通过netWorkId获取ssid
	private String getSSIDByNetworkId(Context mContext) {
		WifiInfo info = null;
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager == null)
			return WIFISSID_UNKNOW;
		info = wifiManager.getConnectionInfo();
		// Walks the configured networks for the entry whose networkId equals the current
		// connection's and returns the first match's SSID unchanged.
		int networkId = info.getNetworkId();
		List<WifiConfiguration> wifiConfiguraitons = wifiManager.getConfiguredNetworks();
		for (WifiConfiguration configuration : wifiConfiguraitons) {
			if (configuration.networkId == networkId) {
				return configuration.SSID;
			}
		}
		return WIFISSID_UNKNOW;
	}


	/**
	 * Removes straight double quotes and the curly quotes U+201C and U+201D. Null input gives
	 * null; on an exception the input is returned as far as it had been processed.
	 */
	private String pureSSID(String ssid) {
		try {

			if (ssid != null) {
				ssid = ssid.replaceAll("\"", "");
				ssid = ssid.replaceAll("\u201c", "");
				ssid = ssid.replaceAll("\u201d", "");
				return ssid;
			}
		} catch (Exception e) {
			return ssid;
		}
		return null;
	}
}

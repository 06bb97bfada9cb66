package com.cyvonia.blld.android.customer.module.main.utils;

import android.content.Context;

import com.cyvonia.blld.android.customer.config.PropertiesConfig;

/**
 * 用户选择"以后再说"并勾选后不再提示的版本号
 */
public class VersionNameHelper {

	private static final String KEY = "ignore_versionno";
	private Context mContext;

	public VersionNameHelper(Context context) {
		this.mContext = context;
	}

	/**
	 * @return the version number saved last, or defaultValue when none was saved
	 */
	public String get(String defaultValue) {
		return new PropertiesConfig().loadConfig(mContext).getProperty(KEY, defaultValue);
	}

	public void save(String versionno) {
		new PropertiesConfig().saveProperty(mContext, KEY, versionno);
	}
}

package com.cyvonia.blld.android.customer.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * 日期显示格式，如 2020-05-01
	 */
	public static final SimpleDateFormat SIMPLE_DATE = new SimpleDateFormat("yyyy-MM-dd",
			Locale.CHINA);

	/**
	 * 日期时间显示格式，如 2020-05-01 08:30
	 */
	public static final SimpleDateFormat SIMPLE_DATE_TIME = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm", Locale.CHINA);

	/**
	 * True for null and "".
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Like isEmpty, but also true for "null", which is what optString gives for a JSON null.
	 */
	public static boolean isNull(String str) {
		return isEmpty(str) || "null".equals(str);
	}

	/**
	 * Trims surrounding spaces; null gives "".
	 */
	public static String trim(String str) {
		return str == null ? "" : str.trim();
	}
}

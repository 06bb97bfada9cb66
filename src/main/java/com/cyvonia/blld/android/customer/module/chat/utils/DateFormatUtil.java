package com.cyvonia.blld.android.customer.module.chat.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 日期格式
 *
 * The format objects are not thread-safe; use them on the main thread.
 */
public class DateFormatUtil {

	/**
	 * 完整日期时间，如 2020-05-01 08:30
	 */
	public static final DateFormat LEAVE_FULL_FORMATE_WITH_SPACE = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
}

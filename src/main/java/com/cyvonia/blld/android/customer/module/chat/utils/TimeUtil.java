package com.cyvonia.blld.android.customer.module.chat.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 聊天时间显示工具
 */
public class TimeUtil {

	/**
	 * Messages closer than this share one time header, in ms.
	 */
	private static final long CLOSE_ENOUGH_INTERVAL = 5 * 60 * 1000;

	/**
	 * 获取友好的聊天时间
	 *
	 * Today shows "HH:mm", yesterday "昨天 HH:mm", this year "MM-dd HH:mm", earlier years
	 * "yyyy-MM-dd HH:mm". Without withTime the days before today show only the date part ("昨天",
	 * "MM-dd", "yyyy-MM-dd").
	 */
	public static String getFriendlyChatTime(long millis, boolean withTime) {
		Calendar msgDay = Calendar.getInstance();
		msgDay.setTimeInMillis(millis);
		Calendar today = Calendar.getInstance();
		String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(millis));
		String day;
		if (isSameDay(msgDay, today)) {
			return time;
		}
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (isSameDay(msgDay, yesterday)) {
			day = "昨天";
		} else if (msgDay.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			day = new SimpleDateFormat("MM-dd", Locale.getDefault()).format(new Date(millis));
		} else {
			day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(millis));
		}
		return withTime ? day + " " + time : day;
	}

	/**
	 * 两条消息时间是否足够接近（5分钟内），接近时不再显示时间
	 */
	public static boolean isCloseEnough(long time1, long time2) {
		return Math.abs(time1 - time2) < CLOSE_ENOUGH_INTERVAL;
	}

	private static boolean isSameDay(Calendar c1, Calendar c2) {
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
}

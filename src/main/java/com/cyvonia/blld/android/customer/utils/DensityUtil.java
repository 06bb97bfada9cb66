/*
 * Converts dp values to pixels and reports the screen's width and height, each read from the
 * context's display metrics.
 */
package com.cyvonia.blld.android.customer.utils;

import android.content.Context;

/**
 * 尺寸换算
 */
public class DensityUtil {

	/**
	 * dp 转为像素，四舍五入
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 is 27.5, plus
		// 0.5 gives 28.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 屏幕高度（像素）
	 */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}

/*
 * Looks up resource ids by name. The static state is empty until init runs, and getIdentifier
 * returns 0 for a name that is not found.
 */
package com.cyvonia.blld.android.customer.picture.utils.selectphoto;

import android.content.Context;
import android.content.res.Resources;

/**
 * 按名称查找资源id（布局、控件id、图片）
 */
public class Res {

	private static Resources resources;
	private static String packageName;

	public static void init(Context context) {
		resources = context.getResources();
		packageName = context.getPackageName();
	}

	public static int getLayoutID(String name) {
		return resources.getIdentifier(name, "layout", packageName);
	}

	public static int getWidgetID(String name) {
		return resources.getIdentifier(name, "id", packageName);
	}

	public static int getDrawableID(String name) {
		return resources.getIdentifier(name, "drawable", packageName);
	}
}

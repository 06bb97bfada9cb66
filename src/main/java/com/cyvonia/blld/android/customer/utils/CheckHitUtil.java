package com.cyvonia.blld.android.customer.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cyvonia.blld.android.customer.R;

/**
 * 状态栏样式
 * 
 * Called before super.onCreate / setContentView, so only the window's flags and colours are
 * touched here.
 */
public class CheckHitUtil {

	/**
	 * 默认状态栏：白底深色图标，与白色标题栏一致
	 */
	public static void initSystemBar(Activity activity) {
		// Dark status bar icons exist from Android 6.0 on; before that a white bar would hide the
		// white icons, so the system colour is kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			initSystemBarColor(activity, R.color.white);
			setLightStatusBar(activity, true);
		}
	}

	/**
	 * 状态栏设为指定颜色
	 * 
	 * @param colorResId a colour resource, e.g. R.color.repair_top_start_color
	 */
	public static void initSystemBarColor(Activity activity, int colorResId) {
		Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(activity.getResources().getColor(colorResId));
	}

	/**
	 * 状态栏图标深色（true）或浅色（false）
	 */
	public static void setLightStatusBar(Activity activity, boolean isLight) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			View decor = activity.getWindow().getDecorView();
			int flags = decor.getSystemUiVisibility();
			if (isLight) {
				flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			} else {
				flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}
			decor.setSystemUiVisibility(flags);
		}
	}
}

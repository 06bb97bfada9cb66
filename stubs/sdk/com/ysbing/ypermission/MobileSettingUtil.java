/*
 * Stand-in for the YPermission library's settings helper (com.ysbing:ypermission is served by no
 * registry here). It opens the system screen of this app's details, where permissions are
 * switched on.
 */
package com.ysbing.ypermission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class MobileSettingUtil {

	public static void gotoPermissionSettings(Activity activity, int requestCode) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivityForResult(intent, requestCode);
	}
}

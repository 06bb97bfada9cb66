/*
 * Stand-in for the YPermission library (com.ysbing:ypermission), which no registry here serves.
 * It checks the asked permissions against what the app holds: all held gives
 * onPermissionGranted(), otherwise the missing ones go to onPermissionDenied(). It shows no
 * system prompt of its own.
 */
package com.ysbing.ypermission;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

	/**
	 * Reports the outcome of one request.
	 */
	public abstract static class PermissionsListener {
		public abstract void onPermissionGranted();

		/**
		 * Subclasses call super before their own handling.
		 */
		public void onPermissionDenied(List<NoPermission> noPermissions) {
		}
	}

	/**
	 * One permission that the app does not hold.
	 */
	public static class NoPermission {
		public String permission;

		public NoPermission(String permission) {
			this.permission = permission;
		}
	}

	public static void requestPermission(Context context, String[] permissions,
			PermissionsListener listener) {
		List<NoPermission> noPermissions = new ArrayList<>();
		for (String permission : permissions) {
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				noPermissions.add(new NoPermission(permission));
			}
		}
		if (noPermissions.isEmpty()) {
			listener.onPermissionGranted();
		} else {
			listener.onPermissionDenied(noPermissions);
		}
	}
}

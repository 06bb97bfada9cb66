package com.cyvonia.blld.android.customer.utils;

import android.Manifest;
import android.content.Context;

import com.cyvonia.blld.android.customer.module.set.utils.HeadUtils;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 拍照前的相机检查
 */
public class NewPhotoUitl {

	/**
	 * Asks for the camera permission, then opens the camera once to probe it. A camera that
	 * cannot be opened (busy, or blocked by the system) is reported like a refused permission:
	 * onPermissionDenied with CAMERA in the list.
	 */
	public static void cameraIsCanUse(Context context,
			final PermissionManager.PermissionsListener listener) {
		String[] permissions = {Manifest.permission.CAMERA};
		PermissionManager.requestPermission(context, permissions,
				new PermissionManager.PermissionsListener() {
					@Override
					public void onPermissionGranted() {
						if (HeadUtils.cameraIsCanUse()) {
							listener.onPermissionGranted();
						} else {
							List<PermissionManager.NoPermission> noPermissions = new ArrayList<>();
							noPermissions.add(new PermissionManager.NoPermission(
									Manifest.permission.CAMERA));
							listener.onPermissionDenied(noPermissions);
						}
					}

					@Override
					public void onPermissionDenied(List<PermissionManager.NoPermission> noPermissions) {
						super.onPermissionDenied(noPermissions);
						listener.onPermissionDenied(noPermissions);
					}
				});
	}
}

package com.cyvonia.blld.android.customer.module.set.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 图片选择工具
 */
public class Tools {

	/**
	 * 取得相册返回的图片的文件路径
	 * 
	 * @return the path, or null when the uri names no file that can be found
	 */
	public static String getPath(Context context, Uri uri) {
		// Some albums answer with a file uri, which already is the path.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		// A URI with no authority cannot be queried.
		if (TextUtils.isEmpty(uri.getAuthority())) {
			return null;
		}

		String[] projection = { "_data" };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		String path = null;
		try {
			int column_index = cursor.getColumnIndex("_data");
			if (column_index >= 0 && cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
		} finally {
			cursor.close();
		}
		return path;
	}
}

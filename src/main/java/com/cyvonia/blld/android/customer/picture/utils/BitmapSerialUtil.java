/*
 * Converts a bitmap to JPEG bytes at quality 80 and decodes such bytes back. Both directions pass
 * null through, and decoding also returns null for an empty array.
 */
package com.cyvonia.blld.android.customer.picture.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * 位图与字节数组互转。字节为JPEG编码，可直接写成.cam文件再由BitmapFactory解码。
 */
public class BitmapSerialUtil {

	private static final int QUALITY = 80;

	/**
	 * 位图编码为JPEG字节，null返回null
	 */
	public static byte[] serialBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG is lossy and keeps no alpha, so a round trip does not give back the exact pixels.
		bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
		return out.toByteArray();
	}

	/**
	 * 解码图片字节，为空或无法解码时返回null
	 */
	public static Bitmap deSerialBitmap(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}

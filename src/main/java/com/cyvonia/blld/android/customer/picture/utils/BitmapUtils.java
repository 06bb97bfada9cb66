/*
 * Makes a rounded-corner copy of a bitmap: it paints a rounded rectangle on a new ARGB_8888
 * canvas, then draws the source with SRC_IN so only the pixels under that shape remain. The input
 * bitmap is left unchanged.
 */
package com.cyvonia.blld.android.customer.picture.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 位图处理工具
 */
public class BitmapUtils {

	/**
	 * 圆角处理，返回新的位图
	 *
	 * @param bitmap 原图，为null时返回null
	 * @param pixels 圆角半径（像素）
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Starts fully transparent so the areas outside the corners stay transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		// 只保留圆角矩形内的原图像素
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}

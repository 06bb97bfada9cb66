package com.cyvonia.blld.android.customer.module.main.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.utils.StringUtil;

/**
 * 界面水印：用户名斜向平铺在内容上方
 * 
 * The overlay is a plain view on top of the content; it takes no touches, so the content below
 * stays usable.
 */
public class Watermark {

	private static Watermark instance;

	private static final int TEXT_COLOR = Color.argb(40, 0, 0, 0);
	private static final float TEXT_SIZE_DP = 16;
	private static final float ANGLE = -30;

	public static synchronized Watermark getInstance() {
		if (instance == null) {
			instance = new Watermark();
		}
		return instance;
	}

	/**
	 * 显示水印
	 * 
	 * @param parent the container to cover, usually the screen's content FrameLayout
	 * @param text   the text to tile; an empty text draws nothing
	 */
	public void show(Activity activity, ViewGroup parent, String text) {
		// Showing again on the same container replaces the text instead of stacking overlays.
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child instanceof WatermarkView) {
				((WatermarkView) child).setText(text);
				child.bringToFront();
				return;
			}
		}
		WatermarkView view = new WatermarkView(activity);
		view.setText(text);
		parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private static class WatermarkView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private String text = "";

		WatermarkView(Context context) {
			super(context);
			paint.setColor(TEXT_COLOR);
			paint.setTextSize(DensityUtil.dip2px(context, TEXT_SIZE_DP));
			setClickable(false);
			setFocusable(false);
		}

		void setText(String text) {
			this.text = text == null ? "" : text;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (StringUtil.isEmpty(text)) {
				return;
			}
			int width = getWidth();
			int height = getHeight();
			float textWidth = paint.measureText(text);
			float stepX = textWidth * 2;
			float stepY = paint.getTextSize() * 5;
			// The canvas turns about the centre, so the rows are drawn over a square that covers
			// the whole view at any angle.
			int diagonal = (int) Math.sqrt(width * width + height * height);
			canvas.save();
			canvas.rotate(ANGLE, width / 2f, height / 2f);
			for (float y = (height - diagonal) / 2f; y < (height + diagonal) / 2f; y += stepY) {
				for (float x = (width - diagonal) / 2f; x < (width + diagonal) / 2f; x += stepX) {
					canvas.drawText(text, x, y, paint);
				}
			}
			canvas.restore();
		}
	}
}

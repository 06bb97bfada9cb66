/*
 * Draws the dimmed surround and the corner marks of a scan frame given in the view's own
 * coordinates. setFrame stores the frame and redraws only when it differs from the current one.
 * onDraw draws nothing until a frame is set.
 */
package com.cyvonia.blld.android.customer.module.scan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫码取景遮罩：扫描框外的区域压暗，扫描框四角画出边角。扫描框的位置由 RayView 告知
 */
public class FinderView extends View {

	/**
	 * ARGB with alpha 0x99, which is about 60% opaque black.
	 */
	private static final int MASK_COLOR = 0x99000000;
	private static final int CORNER_COLOR = Color.parseColor("#ED9F01");

	private final Paint maskPaint = new Paint();
	private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 扫描框，本控件内的坐标；未设置时不画遮罩 */
	private Rect frame;
	private int cornerLength;
	private int cornerWidth;

	public FinderView(Context context) {
		this(context, null);
	}

	public FinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// Corners are 20dp long and 4dp thick; at density 2 that is 40 and 8 pixels.
		cornerLength = (int) (20 * density);
		cornerWidth = (int) (4 * density);
		maskPaint.setColor(MASK_COLOR);
		cornerPaint.setColor(CORNER_COLOR);
	}

	/**
	 * 设置扫描框（本控件内的坐标）并重绘
	 */
	void setFrame(Rect frame) {
		// Skipping an equal frame avoids a redraw when the same position is reported again.
		if (!frame.equals(this.frame)) {
			this.frame = frame;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (frame == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		// 框外四块压暗
		canvas.drawRect(0, 0, width, frame.top, maskPaint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
		canvas.drawRect(0, frame.bottom, width, height, maskPaint);
		// 四个边角
		canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + cornerWidth, cornerPaint);
		canvas.drawRect(frame.left, frame.top, frame.left + cornerWidth, frame.top + cornerLength, cornerPaint);
		canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + cornerWidth, cornerPaint);
		canvas.drawRect(frame.right - cornerWidth, frame.top, frame.right, frame.top + cornerLength, cornerPaint);
		canvas.drawRect(frame.left, frame.bottom - cornerWidth, frame.left + cornerLength, frame.bottom, cornerPaint);
		canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + cornerWidth, frame.bottom, cornerPaint);
		canvas.drawRect(frame.right - cornerLength, frame.bottom - cornerWidth, frame.right, frame.bottom, cornerPaint);
		canvas.drawRect(frame.right - cornerWidth, frame.bottom - cornerLength, frame.right, frame.bottom, cornerPaint);
	}
}

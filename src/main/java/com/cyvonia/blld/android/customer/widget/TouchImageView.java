/*
 * Draws the bitmap through one Matrix that maps bitmap pixels to view coordinates, with a square
 * crop frame laid over it. Whenever a bitmap is set or the view is resized, resetMatrix sizes the
 * frame from the view and picks the smallest scale at which the bitmap covers it. Touch events
 * translate or scale that matrix, and keepFrameCovered then shifts it back so the frame stays
 * covered. onDraw darkens the area around the frame, and getAvatarBitmap maps the frame back
 * through the inverse matrix to cut the same region out of the bitmap.
 */
package com.cyvonia.blld.android.customer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 头像裁剪控件：图片可单指拖动、双指缩放，中间的正方形框为裁剪区域，框外压暗。
 * 图片始终铺满裁剪框，getAvatarBitmap 取出框内的部分
 */
public class TouchImageView extends ImageView
{
	/** 裁剪框边长占控件短边的比例 */
	private static final float FRAME_RATIO = 0.8f;
	/** 最大放大倍数（相对刚好铺满裁剪框时） */
	private static final float MAX_ZOOM = 4f;
	/** 头像最大边长（像素） */
	private static final int MAX_AVATAR_SIZE = 640;

	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;

	private Bitmap bitmap;
	private final Matrix matrix = new Matrix();
	private final RectF frame = new RectF();
	/**
	 * The scale at which the bitmap just covers the frame; zoom keeps the matrix scale between
	 * this value and four times it.
	 */
	private float minScale = 1f;
	private int mode = MODE_NONE;
	private float lastX, lastY;
	/**
	 * Finger spacing at the previous move, so each move zooms by the ratio since the last one.
	 */
	private float oldDistance;

	private final Paint maskPaint = new Paint();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TouchImageView(Context context)
	{
		super(context);
		init();
	}

	public TouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		setScaleType(ScaleType.MATRIX);
		maskPaint.setColor(0x99000000);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	/**
	 * 显示要裁剪的图片，初始时图片居中并刚好铺满裁剪框
	 */
	public void initTouchImageView(Context context, Bitmap bitmap)
	{
		this.bitmap = bitmap;
		setImageBitmap(bitmap);
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	private void resetMatrix()
	{
		int width = getWidth();
		int height = getHeight();
		// With no bitmap or no layout yet there is nothing to fit; whichever of initTouchImageView
		// and onSizeChanged runs later does the fitting.
		if (bitmap == null || width == 0 || height == 0)
		{
			return;
		}
		float side = Math.min(width, height) * FRAME_RATIO;
		frame.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
		// The larger ratio covers the frame on both axes: a 600x800 view gives side 480, and a
		// 1000x500 bitmap gets max(0.48, 0.96) = 0.96, so it becomes 960x480 and fills the frame's
		// height exactly.
		minScale = Math.max(side / bitmap.getWidth(), side / bitmap.getHeight());
		matrix.reset();
		matrix.postScale(minScale, minScale);
		// Centres the scaled bitmap in the view, which is also the centre of the frame.
		matrix.postTranslate((width - bitmap.getWidth() * minScale) / 2,
				(height - bitmap.getHeight() * minScale) / 2);
		setImageMatrix(matrix);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (bitmap == null)
		{
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				mode = MODE_DRAG;
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only a second finger starts a zoom; a third finger leaves the current mode
				// unchanged.
				if (event.getPointerCount() == 2)
				{
					mode = MODE_ZOOM;
					oldDistance = distance(event);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == MODE_DRAG)
				{
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					lastX = event.getX();
					lastY = event.getY();
				} else if (mode == MODE_ZOOM && event.getPointerCount() >= 2)
				{
					float newDistance = distance(event);
					// Guards against two fingers at the same point, where the ratio would divide
					// by zero.
					if (oldDistance > 0)
					{
						// Zooms about the midpoint between the first two fingers.
						zoom(newDistance / oldDistance, (event.getX(0) + event.getX(1)) / 2,
								(event.getY(0) + event.getY(1)) / 2);
					}
					oldDistance = newDistance;
				}
				// Runs after every move, whether drag or zoom, before the matrix is applied to the
				// view.
				keepFrameCovered();
				setImageMatrix(matrix);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The finger left on screen carries on dragging from where it is.
				mode = MODE_DRAG;
				int index = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(index);
				lastY = event.getY(index);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mode = MODE_NONE;
				break;
		}
		return true;
	}

	private static float distance(MotionEvent event)
	{
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * 以 (px, py) 为中心缩放，缩放后的比例限制在铺满裁剪框到其 MAX_ZOOM 倍之间
	 */
	private void zoom(float factor, float px, float py)
	{
		float current = currentScale();
		// The resulting scale is clamped, not the factor: with minScale 1 and a current scale of
		// 2, a factor of 3 would give 6, which is held at 4, so the matrix scales by 4/2 = 2.
		float target = Math.max(minScale, Math.min(minScale * MAX_ZOOM, current * factor));
		matrix.postScale(target / current, target / current, px, py);
	}

	private float currentScale()
	{
		float[] values = new float[9];
		matrix.getValues(values);
		// MSCALE_X equals the scale because the matrix only ever receives uniform scales and
		// translations.
		return values[Matrix.MSCALE_X];
	}

	/**
	 * 平移图片，使裁剪框内不露出空白
	 */
	private void keepFrameCovered()
	{
		RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(image);
		float dx = 0, dy = 0;
		// Each axis is corrected on one side only; because the scale is at least minScale, the
		// image is at least as large as the frame, so moving one edge to the frame's edge is
		// enough.
		if (image.left > frame.left)
		{
			dx = frame.left - image.left;
		} else if (image.right < frame.right)
		{
			dx = frame.right - image.right;
		}
		if (image.top > frame.top)
		{
			dy = frame.top - image.top;
		} else if (image.bottom < frame.bottom)
		{
			dy = frame.bottom - image.bottom;
		}
		matrix.postTranslate(dx, dy);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (bitmap == null || frame.isEmpty())
		{
			return;
		}
		int width = getWidth();
		int height = getHeight();
		// Four rectangles cover the view around the frame: full-width strips above and below it
		// and side pieces between them, so no area is darkened twice.
		canvas.drawRect(0, 0, width, frame.top, maskPaint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
		canvas.drawRect(0, frame.bottom, width, height, maskPaint);
		canvas.drawRect(frame, borderPaint);
	}

	/**
	 * 裁剪框内的图片（正方形，边长不超过 MAX_AVATAR_SIZE）；没有图片时为 null
	 */
	public Bitmap getAvatarBitmap()
	{
		if (bitmap == null || frame.isEmpty())
		{
			return null;
		}
		Matrix inverse = new Matrix();
		// The inverse maps the frame from view coordinates back to bitmap pixels.
		matrix.invert(inverse);
		RectF source = new RectF(frame);
		inverse.mapRect(source);
		// The crop is rounded and clipped to the bitmap's bounds, and its side takes the shorter
		// edge so that it stays square.
		int left = Math.max(0, Math.round(source.left));
		int top = Math.max(0, Math.round(source.top));
		int side = Math.round(Math.min(source.width(), source.height()));
		side = Math.min(side, Math.min(bitmap.getWidth() - left, bitmap.getHeight() - top));
		if (side <= 0)
		{
			return null;
		}
		Bitmap avatar = Bitmap.createBitmap(bitmap, left, top, side, side);
		// A crop larger than 640 pixels is scaled down to 640x640, while a smaller one keeps its
		// size.
		if (side > MAX_AVATAR_SIZE)
		{
			avatar = Bitmap.createScaledBitmap(avatar, MAX_AVATAR_SIZE, MAX_AVATAR_SIZE, true);
		}
		return avatar;
	}
}

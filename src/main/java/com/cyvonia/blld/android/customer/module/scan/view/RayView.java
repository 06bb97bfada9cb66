/*
 * Draws a horizontal scan line that sweeps down this view over and over while scanning, and sends
 * this view's bounds to a FinderView in that view's own coordinates. A layout listener set up in
 * the constructor sends the frame, and setFinderView sends it too, so the frame arrives in either
 * order of layout and setup. Nothing is sent until a finder is set and the view has a width.
 * startScanAnimation drives rayFraction from 0 to 1 every RAY_DURATION ms, and each frame
 * invalidates so onDraw repaints the line. stopScanAnimation clears isScanning, so onDraw then
 * draws nothing.
 */
package com.cyvonia.blld.android.customer.module.scan.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 扫描框：本控件在屏幕上的位置就是识别区域。扫描时一条扫描线自上而下循环移动；
 * 布局完成后把自己的位置告诉 FinderView，让遮罩的透明框与本控件对齐
 */
public class RayView extends View {

	private static final long RAY_DURATION = 2000;
	private static final int RAY_COLOR = Color.parseColor("#ED9F01");

	private final Paint rayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private FinderView finderView;
	private ValueAnimator animator;
	/** 扫描线位置，0 为顶部，1 为底部 */
	private float rayFraction;
	private boolean isScanning;
	private int rayHeight;

	public RayView(Context context) {
		this(context, null);
	}

	public RayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Line thickness is 3 dp in pixels, truncated: at density 2.75 this is 8 px.
		rayHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
		addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				updateFinderFrame();
			}
		});
	}

	public void setFinderView(FinderView finderView) {
		this.finderView = finderView;
		updateFinderFrame();
	}

	/**
	 * 把本控件的区域换算到 FinderView 的坐标里交给它
	 */
	private void updateFinderFrame() {
		// A width of 0 means the view is not laid out yet; the layout listener calls again once it
		// is.
		if (finderView == null || getWidth() == 0) {
			return;
		}
		int[] rayLocation = new int[2];
		int[] finderLocation = new int[2];
		getLocationInWindow(rayLocation);
		finderView.getLocationInWindow(finderLocation);
		// Both positions are in window coordinates, so their difference is this view's offset
		// inside the finder view; e.g. ray at (100, 400) and finder at (0, 80) give left 100, top
		// 320.
		int left = rayLocation[0] - finderLocation[0];
		int top = rayLocation[1] - finderLocation[1];
		finderView.setFrame(new Rect(left, top, left + getWidth(), top + getHeight()));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 扫描线两端渐隐
		rayPaint.setShader(new LinearGradient(0, 0, w, 0,
				new int[] { Color.TRANSPARENT, RAY_COLOR, Color.TRANSPARENT }, null, Shader.TileMode.CLAMP));
	}

	public void startScanAnimation() {
		if (animator == null) {
			animator = ValueAnimator.ofFloat(0f, 1f);
			animator.setDuration(RAY_DURATION);
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.setInterpolator(new LinearInterpolator());
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					rayFraction = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
		}
		isScanning = true;
		// A second start while running does not restart the sweep from the top; after a stop the
		// animator is cancelled, so the next start runs it again from 0.
		if (!animator.isStarted()) {
			animator.start();
		}
	}

	public void stopScanAnimation() {
		isScanning = false;
		if (animator != null) {
			animator.cancel();
		}
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the infinite animator so it does not keep invalidating a view that has left the
		// window.
		if (animator != null) {
			animator.cancel();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isScanning) {
			return;
		}
		// The top runs from 0 to height minus thickness so the line stays inside the view; e.g.
		// height 600, thickness 8, fraction 0.5 gives top 296.
		float top = rayFraction * (getHeight() - rayHeight);
		canvas.drawRect(0, top, getWidth(), top + rayHeight, rayPaint);
	}
}

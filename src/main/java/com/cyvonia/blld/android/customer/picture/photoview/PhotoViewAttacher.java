/*
 * Adds pinch zoom, drag, fling and double-tap zoom to an ImageView by setting its image matrix.
 * The matrix drawn is the base fit matrix followed by the user matrix. Every change to the user
 * matrix goes through checkAndDisplayMatrix, which first pulls the image back inside the view and
 * records which horizontal edge it reaches, then applies the product. Touches go to a scale/drag
 * detector and a tap detector, and drags let the parent take over at an edge. A layout listener
 * calls update when the view size or drawable changes, which refits the image and clears any zoom.
 */
package com.cyvonia.blld.android.customer.picture.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.OverScroller;

import com.cyvonia.blld.android.customer.picture.photoview.gestures.GestureDetector;
import com.cyvonia.blld.android.customer.picture.photoview.gestures.OnGestureListener;
import com.cyvonia.blld.android.customer.picture.photoview.gestures.ScaleDragDetector;

/**
 * 给ImageView加上双指缩放、拖动、惯性滑动和双击放大。图片先居中适配到控件大小（基础矩阵），
 * 用户的缩放和平移记在附加矩阵里；不放大时拖动交给父控件（如ViewPager翻页）。
 */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener,
		ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * 单击在图片上时回调，x、y为点击位置在图片内的相对坐标（0~1）
	 */
	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}

	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 1.75f;
	private static final float MAX_SCALE = 3.0f;

	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	private ImageView mImageView;
	private GestureDetector mScaleDragDetector;
	private android.view.GestureDetector mTapDetector;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mDisplayRect = new RectF();
	private final float[] mMatrixValues = new float[9];
	private OnPhotoTapListener mPhotoTapListener;
	private FlingRunnable mCurrentFling;
	/**
	 * Set in checkMatrixBounds and read in onDrag to decide when the parent may take the drag.
	 */
	private int mScrollEdge = EDGE_BOTH;
	/**
	 * The size and drawable at the last update; onGlobalLayout compares against these so it does
	 * not refit on every layout pass.
	 */
	private int mLastWidth, mLastHeight;
	private Drawable mLastDrawable;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		imageView.setOnTouchListener(this);
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		imageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				ViewTreeObserver observer = v.getViewTreeObserver();
				// Removing first stops a second registration when the constructor's listener is
				// still on the same observer.
				observer.removeOnGlobalLayoutListener(PhotoViewAttacher.this);
				observer.addOnGlobalLayoutListener(PhotoViewAttacher.this);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				v.getViewTreeObserver().removeOnGlobalLayoutListener(PhotoViewAttacher.this);
			}
		});
		// setImageMatrix only takes effect with the MATRIX scale type.
		imageView.setScaleType(ScaleType.MATRIX);
		mScaleDragDetector = new ScaleDragDetector(imageView.getContext());
		mScaleDragDetector.setOnGestureListener(this);
		mTapDetector = new android.view.GestureDetector(imageView.getContext(),
				new android.view.GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						RectF rect = getDisplayRect();
						if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
							// x and y are fractions of the displayed image; e.g. an image shown
							// from 100 to 500 across, tapped at 300, gives x = 0.5.
							mPhotoTapListener.onPhotoTap(mImageView, (e.getX() - rect.left) / rect.width(),
									(e.getY() - rect.top) / rect.height());
							return true;
						}
						return false;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// Below 1.75x a double tap zooms to 1.75x around the tap, otherwise it
						// returns to 1x; setScale replaces the user matrix, so any pan is dropped.
						setScale(getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE, e.getX(), e.getY());
						return true;
					}
				});
		// If the view has no size yet, updateBaseMatrix leaves the base as identity, and the
		// layout listener refits once a size is known.
		update();
	}

	/**
	 * 可传null取消监听
	 */
	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	/**
	 * 图片或控件大小变化后调用：重新适配并还原缩放
	 */
	public void update() {
		mLastDrawable = mImageView.getDrawable();
		mLastWidth = mImageView.getWidth();
		mLastHeight = mImageView.getHeight();
		updateBaseMatrix(mLastDrawable);
		// Clearing the user matrix drops the zoom and pan of the previous image.
		mSuppMatrix.reset();
		checkAndDisplayMatrix();
	}

	@Override
	public void onGlobalLayout() {
		if (mImageView.getWidth() != mLastWidth || mImageView.getHeight() != mLastHeight
				|| mImageView.getDrawable() != mLastDrawable) {
			update();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With no image the event is not consumed, so the view handles it normally.
		if (mImageView.getDrawable() == null) {
			return false;
		}
		ViewParent parent = v.getParent();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// 先拦下触摸，拖动到边缘或未放大时再交还父控件
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			// A new finger stops a running fling so it does not move the image under the new
			// gesture.
			cancelFling();
		}
		mScaleDragDetector.onTouchEvent(event);
		mTapDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void onDrag(float dx, float dy) {
		// Moves during a pinch are ignored; the scale callback handles that gesture.
		if (mScaleDragDetector.isScaling()) {
			return;
		}
		mSuppMatrix.postTranslate(dx, dy);
		checkAndDisplayMatrix();
		ViewParent parent = mImageView.getParent();
		// The parent may take the drag when the whole width fits (EDGE_BOTH), at the left edge
		// when dragging right by at least 1 px, or at the right edge when dragging left.
		if (parent != null && (mScrollEdge == EDGE_BOTH || (mScrollEdge == EDGE_LEFT && dx >= 1f)
				|| (mScrollEdge == EDGE_RIGHT && dx <= -1f))) {
			parent.requestDisallowInterceptTouchEvent(false);
		}
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
		mCurrentFling = new FlingRunnable();
		// The detector has already negated the velocities, which matches the scroller's position
		// of minus the image's left edge.
		mCurrentFling.fling(getImageViewWidth(), getImageViewHeight(), (int) velocityX, (int) velocityY);
		mImageView.post(mCurrentFling);
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		float scale = getScale();
		// Clamps the new zoom to 1x..3x and applies only the ratio still allowed; e.g. at 2.8x a
		// factor of 1.2 would give 3.36, so the factor becomes 3.0 / 2.8 ≈ 1.071.
		float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
		float factor = target / scale;
		// At a limit the factor is exactly 1, and nothing is redrawn.
		if (factor != 1f) {
			mSuppMatrix.postScale(factor, factor, focusX, focusY);
			checkAndDisplayMatrix();
		}
	}

	private void setScale(float scale, float focusX, float focusY) {
		mSuppMatrix.setScale(scale, scale, focusX, focusY);
		checkAndDisplayMatrix();
	}

	private float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		// The x scale alone is the zoom, because the user matrix is only ever scaled evenly on
		// both axes and translated, never rotated.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	private void cancelFling() {
		if (mCurrentFling != null) {
			mCurrentFling.cancel();
			mCurrentFling = null;
		}
	}

	private Matrix getDrawMatrix() {
		// Base first, then user, so zoom and pan act in view coordinates on the already fitted
		// image.
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}

	/**
	 * 图片当前在控件中的位置，没有图片时为null
	 */
	private RectF getDisplayRect() {
		Drawable drawable = mImageView.getDrawable();
		if (drawable == null) {
			return null;
		}
		// Maps the drawable's own bounds through the draw matrix into a shared RectF that the next
		// call overwrites.
		mDisplayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		getDrawMatrix().mapRect(mDisplayRect);
		return mDisplayRect;
	}

	private void checkAndDisplayMatrix() {
		checkMatrixBounds();
		mImageView.setImageMatrix(getDrawMatrix());
	}

	/**
	 * 图片比控件小时居中，比控件大时不留空白；同时记下横向是否到了边缘
	 */
	private void checkMatrixBounds() {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return;
		}
		float height = rect.height(), width = rect.width();
		float deltaX = 0, deltaY = 0;
		int viewHeight = getImageViewHeight();
		// An image no taller than the view is centred vertically; a taller one has any gap at the
		// top or bottom closed. E.g. view 1000, image 600 with top 50: deltaY = 200 - 50 = 150.
		if (height <= viewHeight) {
			deltaY = (viewHeight - height) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}
		int viewWidth = getImageViewWidth();
		// The same rule applies across, and the edge recorded here tells onDrag when no further
		// pan is possible in a direction.
		if (width <= viewWidth) {
			deltaX = (viewWidth - width) / 2 - rect.left;
			mScrollEdge = EDGE_BOTH;
		} else if (rect.left >= 0) {
			mScrollEdge = EDGE_LEFT;
			deltaX = -rect.left;
		} else if (rect.right <= viewWidth) {
			deltaX = viewWidth - rect.right;
			mScrollEdge = EDGE_RIGHT;
		} else {
			mScrollEdge = EDGE_NONE;
		}
		// The correction goes onto the user matrix, so the draw matrix built next is already in
		// bounds.
		mSuppMatrix.postTranslate(deltaX, deltaY);
	}

	/**
	 * 图片按比例居中适配到控件
	 */
	private void updateBaseMatrix(Drawable drawable) {
		mBaseMatrix.reset();
		int viewWidth = getImageViewWidth();
		int viewHeight = getImageViewHeight();
		// Without a drawable, a measured view or a positive intrinsic size, the base matrix stays
		// identity.
		if (drawable == null || viewWidth <= 0 || viewHeight <= 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		RectF dst = new RectF(0, 0, viewWidth, viewHeight);
		// CENTER scales evenly to fit inside the view and centres the result; e.g. a 2000x1000
		// image in a 1000x1000 view scales by 0.5 and sits 250 from the top.
		mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
	}

	private int getImageViewWidth() {
		return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
	}

	private int getImageViewHeight() {
		return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
	}

	/**
	 * 松手后的惯性滑动
	 */
	private class FlingRunnable implements Runnable {
		private final OverScroller mScroller = new OverScroller(mImageView.getContext());
		private int mCurrentX, mCurrentY;

		public void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
			RectF rect = getDisplayRect();
			if (rect == null) {
				return;
			}
			// The scroller position is the image's offset into the view; e.g. a left edge at -300
			// gives startX 300, and x may run from 0 to image width minus view width.
			int startX = Math.round(-rect.left);
			int startY = Math.round(-rect.top);
			// An axis where the image fits gets min equal to max, so the fling cannot move it.
			int minX = startX, maxX = startX, minY = startY, maxY = startY;
			if (viewWidth < rect.width()) {
				minX = 0;
				maxX = Math.round(rect.width() - viewWidth);
			}
			if (viewHeight < rect.height()) {
				minY = 0;
				maxY = Math.round(rect.height() - viewHeight);
			}
			mCurrentX = startX;
			mCurrentY = startY;
			// A fling starts only when at least one axis can move.
			if (minX != maxX || minY != maxY) {
				mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
			}
		}

		public void cancel() {
			mScroller.forceFinished(true);
		}

		@Override
		public void run() {
			if (mScroller.isFinished()) {
				return;
			}
			if (mScroller.computeScrollOffset()) {
				int newX = mScroller.getCurrX();
				int newY = mScroller.getCurrY();
				// The scroller moves the offset and the image moves the opposite way; e.g. 300 to
				// 320 translates by -20, moving the left edge from -300 to -320.
				mSuppMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
				checkAndDisplayMatrix();
				mCurrentX = newX;
				mCurrentY = newY;
				// Reposts itself on each animation frame until computeScrollOffset reports that
				// the fling is over.
				mImageView.postOnAnimation(this);
			}
		}
	}
}

/*
 * Each event goes first to the platform scale detector. Then the active pointer id is updated and
 * its index for this event is looked up, and handleDrag turns that pointer's moves into drag
 * deltas once past the touch slop, with a fling on lift if it was fast enough. Listener calls are
 * skipped while no listener is set. The velocity tracker lives from ACTION_DOWN until UP or
 * CANCEL.
 */
package com.cyvonia.blld.android.customer.picture.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns touch events into drag, fling and pinch-scale callbacks. Dragging follows one pointer;
 * when that pointer lifts, the next one takes over.
 */
public class ScaleDragDetector implements GestureDetector {

	private static final int INVALID_POINTER_ID = -1;
	private OnGestureListener mListener;
	private final ScaleGestureDetector mScaleDetector;
	/**
	 * The least movement, in pixels, before moves count as a drag; it comes from the system
	 * configuration.
	 */
	private final float mTouchSlop;
	private final float mMinimumVelocity;
	private VelocityTracker mVelocityTracker;
	private boolean mIsDragging;
	private float mLastTouchX;
	private float mLastTouchY;
	private int mActivePointerId = INVALID_POINTER_ID;
	private int mActivePointerIndex = 0;

	public ScaleDragDetector(Context context) {
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scaleFactor = detector.getScaleFactor();
				// Bad factors are dropped; returning false makes the platform detector keep
				// measuring from the earlier span.
				if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
					return false;
				}
				if (mListener != null) {
					mListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
				}
				return true;
			}
		});
	}

	@Override
	public void setOnGestureListener(OnGestureListener listener) {
		this.mListener = listener;
	}

	@Override
	public boolean isScaling() {
		return mScaleDetector.isInProgress();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mActivePointerId = event.getPointerId(0);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mActivePointerId = INVALID_POINTER_ID;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			int pointerIndex = event.getActionIndex();
			if (event.getPointerId(pointerIndex) == mActivePointerId) {
				// When the tracked finger lifts, another takes over: with two fingers the other
				// index is 1 or 0. Resetting the last position prevents a jump equal to the
				// distance between the fingers.
				int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				mActivePointerId = event.getPointerId(newPointerIndex);
				mLastTouchX = event.getX(newPointerIndex);
				mLastTouchY = event.getY(newPointerIndex);
			}
			break;
		default:
			break;
		}
		// Pointer ids stay the same across events but indexes do not, so the index is looked up
		// again each time; index 0 is used if the id is absent.
		mActivePointerIndex = event.findPointerIndex(mActivePointerId != INVALID_POINTER_ID ? mActivePointerId : 0);
		if (mActivePointerIndex < 0) {
			mActivePointerIndex = 0;
		}
		return handleDrag(event);
	}

	private boolean handleDrag(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(event);
			mLastTouchX = event.getX(mActivePointerIndex);
			mLastTouchY = event.getY(mActivePointerIndex);
			mIsDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float x = event.getX(mActivePointerIndex);
			float y = event.getY(mActivePointerIndex);
			float dx = x - mLastTouchX;
			float dy = y - mLastTouchY;
			if (!mIsDragging) {
				// The last position is not updated before the drag starts, so the slop is measured
				// from the down point; e.g. slop 24 and a move of (18, 18) gives about 25.5, which
				// starts the drag.
				mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
			}
			if (mIsDragging) {
				if (mListener != null) {
					// The first delta therefore includes the whole slop distance.
					mListener.onDrag(dx, dy);
				}
				mLastTouchX = x;
				mLastTouchY = y;
				if (mVelocityTracker != null) {
					// Only moves during a drag are added, so the velocity describes the drag.
					mVelocityTracker.addMovement(event);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			recycleVelocityTracker();
			break;
		case MotionEvent.ACTION_UP:
			if (mIsDragging && mVelocityTracker != null) {
				mLastTouchX = event.getX(mActivePointerIndex);
				mLastTouchY = event.getY(mActivePointerIndex);
				mVelocityTracker.addMovement(event);
				// 1000 gives pixels per second, the same unit as the minimum fling velocity.
				mVelocityTracker.computeCurrentVelocity(1000);
				float vX = mVelocityTracker.getXVelocity();
				float vY = mVelocityTracker.getYVelocity();
				if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity && mListener != null) {
					// Velocities are negated, so a fast drag to the right is reported with a
					// negative x velocity.
					mListener.onFling(mLastTouchX, mLastTouchY, -vX, -vY);
				}
			}
			recycleVelocityTracker();
			break;
		default:
			break;
		}
		// Always reports the event as handled.
		return true;
	}

	private void recycleVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}

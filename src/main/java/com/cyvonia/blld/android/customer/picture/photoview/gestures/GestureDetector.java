/*
 * Contract for a gesture source: it is fed MotionEvents, reports whether scaling is in progress
 * and notifies a registered OnGestureListener.
 */
package com.cyvonia.blld.android.customer.picture.photoview.gestures;

import android.view.MotionEvent;

public abstract interface GestureDetector
{
  public abstract boolean onTouchEvent(MotionEvent event);

  public abstract boolean isScaling();

  public abstract void setOnGestureListener(OnGestureListener listener);
}

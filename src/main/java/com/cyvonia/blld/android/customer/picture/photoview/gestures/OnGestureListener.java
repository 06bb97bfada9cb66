/*
 * Receiver for drag deltas, a fling's start point and velocity, and a scale factor around a focus
 * point.
 */
package com.cyvonia.blld.android.customer.picture.photoview.gestures;

public abstract interface OnGestureListener
{
  public abstract void onDrag(float dx, float dy);

  public abstract void onFling(float startX, float startY, float velocityX, float velocityY);

  public abstract void onScale(float scaleFactor, float focusX, float focusY);
}

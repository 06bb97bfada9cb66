/*
 * ViewPager whose touch interception catches two exception types thrown by the superclass.
 */
package com.cyvonia.blld.android.customer.picture.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SlideViewGroup extends ViewPager {
	private static final String TAG = "SlideViewGroup";

	public SlideViewGroup(Context context) {
		super(context);
	}

	public SlideViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "SlideViewGroup error1 IllegalArgumentException");
		}catch (ArrayIndexOutOfBoundsException e) {
			Log.e(TAG, "SlideViewGroup error2 ArrayIndexOutOfBoundsException");
		}
		return false;
	}
}

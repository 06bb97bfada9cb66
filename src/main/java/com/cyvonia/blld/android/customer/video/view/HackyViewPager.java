/*
 * Wraps both of ViewPager's touch entry points in a catch for IllegalArgumentException, which logs
 * the stack trace and drops that event.
 */
package com.cyvonia.blld.android.customer.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 图片浏览用的ViewPager。缩放中的PhotoView与ViewPager争抢多指事件时，ViewPager会抛出
 * IllegalArgumentException（pointerIndex out of range），这里捕获后忽略该事件
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// Returning false means the pager does not intercept, so the event is left to its
			// child.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// Returning false reports the event as unhandled by the pager.
			return false;
		}
	}
}

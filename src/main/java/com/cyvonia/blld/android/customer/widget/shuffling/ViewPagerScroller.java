/*
 * Replaces a ViewPager's internal scroller with one that runs every page scroll for a fixed 1000
 * ms, whatever duration the pager asks for. initViewPagerScroll installs it by reflection.
 */
package com.cyvonia.blld.android.customer.widget.shuffling;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * 放慢ViewPager翻页动画的Scroller，通过反射替换ViewPager内部的mScroller
 */
public class ViewPagerScroller extends Scroller
{
	/** 翻页动画时长（毫秒） */
	private int mScrollDuration = 1000;

	public ViewPagerScroller(Context context)
	{
		super(context, new Interpolator()
		{
			@Override
			public float getInterpolation(float t)
			{
				// Same ease-out curve as ViewPager's own interpolator.
				t -= 1.0f;
				// Ease-out curve (t - 1)^5 + 1: t = 0.5 gives 1 - 0.03125 = 0.96875, so most of
				// the motion happens early.
				return t * t * t * t * t + 1.0f;
			}
		});
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration)
	{
		// The requested duration is ignored, and mScrollDuration is used instead.
		super.startScroll(startX, startY, dx, dy, mScrollDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy)
	{
		super.startScroll(startX, startY, dx, dy, mScrollDuration);
	}

	/**
	 * 把本Scroller设置给viewPager；反射失败时保留原来的动画速度
	 */
	public void initViewPagerScroll(ViewPager viewPager)
	{
		try
		{
			// Looks up the private field by name; if the lookup or assignment throws, the
			// exception is caught, printed, and the pager keeps its own scroller.
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			field.set(viewPager, this);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

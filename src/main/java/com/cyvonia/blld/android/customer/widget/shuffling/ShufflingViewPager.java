package com.cyvonia.blld.android.customer.widget.shuffling;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 轮播图的ViewPager，手指按下或滑动时通知外部暂停自动轮播，抬起后恢复
 */
public class ShufflingViewPager extends ViewPager
{
	private OnViewPagerTouchListen mTouchListen;

	public ShufflingViewPager(Context context)
	{
		super(context);
	}

	public ShufflingViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnViewPagerTouchListen(OnViewPagerTouchListen touchListen)
	{
		this.mTouchListen = touchListen;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Reported before the pager handles the event, so the carousel pauses as soon as a
		// finger is down, even when a child (a picture) consumes the touch.
		if (mTouchListen != null)
		{
			switch (ev.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					mTouchListen.onViewPagerTouch(true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mTouchListen.onViewPagerTouch(false);
					break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 触摸状态回调：true 为手指按下/滑动中，false 为抬起或取消
	 */
	public interface OnViewPagerTouchListen
	{
		void onViewPagerTouch(boolean isTouch);
	}
}

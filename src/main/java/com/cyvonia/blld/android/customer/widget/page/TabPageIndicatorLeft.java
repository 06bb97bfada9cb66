/*
 * Lets each tab take its content's width, placed from the left, instead of an equal share of the
 * bar.
 */
package com.cyvonia.blld.android.customer.widget.page;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 靠左排列的标签栏：标签按内容宽度从左依次排开，放不下时可横向滚动；其余同TabPageIndicator。
 */
public class TabPageIndicatorLeft extends TabPageIndicator {

	public TabPageIndicatorLeft(Context context) {
		super(context);
	}

	public TabPageIndicatorLeft(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected LinearLayout.LayoutParams createTabLayoutParams() {
		// Without weight, the tabs together may be wider than the bar, and the scroll view then
		// scrolls them.
		return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}
}

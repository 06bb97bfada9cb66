/*
 * Grid view that measures itself at the full height of its content, so it can sit inside a
 * scrolling parent.
 */
package com.cyvonia.blld.android.customer.picture.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class NoScrollGrid extends GridView {
	public NoScrollGrid(Context context) {
		super(context);
	}

	public NoScrollGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoScrollGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 高度按内容完全展开，不再自身滚动
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				View.MeasureSpec.AT_MOST);
		// Integer.MAX_VALUE >> 2 fits in the size bits a MeasureSpec keeps below its two mode
		// bits. AT_MOST lets the grid take as much height as its rows need.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}

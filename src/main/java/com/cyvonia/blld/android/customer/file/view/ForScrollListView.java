/*
 * A ListView that asks its parent for nearly unlimited height, so it grows to show every row
 * instead of scrolling on its own, for use inside another scrolling container.
 */
package com.cyvonia.blld.android.customer.file.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ForScrollListView extends ListView {

	public ForScrollListView(Context context) {
		super(context);
	}

	public ForScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ForScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 以AT_MOST和很大的高度测量，使所有条目都能完整显示
		int heightSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		// The size part of a MeasureSpec holds only 30 bits because the top two bits carry the
		// mode, so Integer.MAX_VALUE >> 2 is the largest height that can be packed.
		super.onMeasure(widthMeasureSpec, heightSpec);
	}

}

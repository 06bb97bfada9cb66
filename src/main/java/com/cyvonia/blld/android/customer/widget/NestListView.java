/*
 * A ListView that measures itself tall enough for all of its rows, for use inside another
 * scrolling container.
 */
package com.cyvonia.blld.android.customer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NestListView extends ListView
{
	public NestListView(Context context)
	{
		super(context);
	}
	public NestListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}   
	public NestListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);  
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The shift keeps the size clear of MeasureSpec's two mode bits, and AT_MOST lets the list
		// report its full content height.
		int expandSpec =  MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
		
	}
}

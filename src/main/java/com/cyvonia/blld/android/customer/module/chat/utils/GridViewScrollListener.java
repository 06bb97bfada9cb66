/*
 * Calls a load callback when a scrolled list or grid comes to rest with its last item showing, and
 * that item is still in the same place on screen at the next rest. The caller forwards its scroll
 * events here; onScroll does nothing. The two int fields carry the last item's position and screen
 * Y from one idle event to the next.
 */
package com.cyvonia.blld.android.customer.module.chat.utils;

import android.view.View;
import android.widget.AbsListView;

public class GridViewScrollListener {
	private int getLastVisiblePosition = 0, lastVisiblePositionY = 0;

	public interface AutoLoadCallBack {
		void execute();
	}

	private GridViewScrollListener.AutoLoadCallBack mCallback;

	public GridViewScrollListener(GridViewScrollListener.AutoLoadCallBack callback) {
		this.mCallback = callback;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {

	}

	/**
	 * The first idle at the bottom only records the position and Y. A second idle with both
	 * unchanged fires the callback. Any other idle resets the record.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (view.getCount() > 0 && view.getLastVisiblePosition() == (view.getCount() - 1)) {
				View v = view.getChildAt(view.getChildCount() - 1);
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				int y = location[1];

				if (view.getLastVisiblePosition() != getLastVisiblePosition
						&& lastVisiblePositionY != y) {
					getLastVisiblePosition = view.getLastVisiblePosition();
					lastVisiblePositionY = y;
					return;
				} else if (view.getLastVisiblePosition() == getLastVisiblePosition
						&&  lastVisiblePositionY == y) {
					mCallback.execute();
				}

			}

			// Reached after the callback, when the list is not at the bottom, or when only one of
			// position and Y changed, so the next idle starts over.
			getLastVisiblePosition = 0;
			lastVisiblePositionY = 0;
		}
	}
}

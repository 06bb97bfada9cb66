/*
 * Lays out adapter-made child views left to right and starts a new line when the next one does not
 * fit the width. onMeasure and onLayout apply the same wrapping rule, so the measured height
 * matches the placed rows. setAdapter registers an observer, and every data change makes
 * reloadData rebuild all children. mCheckedTagArray holds the selection by position and is
 * mirrored into each child's selected state. Call setTagCheckedMode before setAdapter, because
 * reloadData reads the mode to decide the starting selection.
 */
package com.cyvonia.blld.android.customer.widget.flowtag;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 流式标签布局：标签由适配器提供，一行放不下时换行。
 * 支持不选、单选、多选三种模式，数据变化时按适配器重建标签。
 */
public class FlowTagLayout extends ViewGroup {

	/** 不可选 */
	public static final int FLOW_TAG_CHECKED_NONE = 0;
	/** 单选 */
	public static final int FLOW_TAG_CHECKED_SINGLE = 1;
	/** 多选 */
	public static final int FLOW_TAG_CHECKED_MULTI = 2;

	private ListAdapter mAdapter;
	private AdapterDataSetObserver mDataSetObserver;
	private int mTagCheckMode = FLOW_TAG_CHECKED_NONE;
	/** 各标签的选中状态 */
	private SparseBooleanArray mCheckedTagArray = new SparseBooleanArray();
	private OnTagClickListener mOnTagClickListener;
	private OnTagSelectListener mOnTagSelectListener;

	public FlowTagLayout(Context context) {
		super(context);
	}

	public FlowTagLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowTagLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		// With an unspecified width there is no limit, so all tags stay on one line.
		int maxLineWidth = modeWidth == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: sizeWidth - getPaddingLeft() - getPaddingRight();

		int resultWidth = 0;
		int resultHeight = 0;
		int lineWidth = 0;
		int lineHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams mlp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;
			int childHeight = child.getMeasuredHeight() + mlp.topMargin + mlp.bottomMargin;
			// The lineWidth > 0 test puts a tag wider than the whole line alone on its own line,
			// so no empty line appears first. Example: with a limit of 300 and tags of width 120,
			// 120 and 120, the third would reach 360, so the lines are 240 and 120 wide.
			if (lineWidth + childWidth > maxLineWidth && lineWidth > 0) {
				// 换行
				resultWidth = Math.max(resultWidth, lineWidth);
				resultHeight += lineHeight;
				lineWidth = childWidth;
				lineHeight = childHeight;
			} else {
				lineWidth += childWidth;
				lineHeight = Math.max(lineHeight, childHeight);
			}
		}
		// The last line is never closed inside the loop, so it is added here.
		resultWidth = Math.max(resultWidth, lineWidth) + getPaddingLeft() + getPaddingRight();
		resultHeight += lineHeight + getPaddingTop() + getPaddingBottom();

		// An exact spec is reported as given; otherwise the wrapped content size plus padding is
		// reported.
		setMeasuredDimension(modeWidth == MeasureSpec.EXACTLY ? sizeWidth : resultWidth,
				modeHeight == MeasureSpec.EXACTLY ? sizeHeight : resultHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = getWidth() - getPaddingRight();
		int childLeft = getPaddingLeft();
		int childTop = getPaddingTop();
		int lineHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams mlp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;
			int childHeight = child.getMeasuredHeight() + mlp.topMargin + mlp.bottomMargin;
			// Mirrors onMeasure's break rule, measured here against the actual right edge; the
			// childLeft test stands in for lineWidth > 0.
			if (childLeft + childWidth > maxRight && childLeft > getPaddingLeft()) {
				// 换行
				childLeft = getPaddingLeft();
				childTop += lineHeight;
				lineHeight = 0;
			}
			// The margins offset the child within its slot, while the line advances by the width
			// including margins.
			int left = childLeft + mlp.leftMargin;
			int top = childTop + mlp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			childLeft += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * onMeasure and onLayout cast every child's params to MarginLayoutParams, so only those are
	 * accepted here, and the generate methods above always make them.
	 */
	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	/**
	 * 设置选中模式：FLOW_TAG_CHECKED_NONE、FLOW_TAG_CHECKED_SINGLE、FLOW_TAG_CHECKED_MULTI
	 */
	public void setTagCheckedMode(int tagMode) {
		mTagCheckMode = tagMode;
	}

	public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
		mOnTagClickListener = onTagClickListener;
	}

	public void setOnTagSelectListener(OnTagSelectListener onTagSelectListener) {
		mOnTagSelectListener = onTagSelectListener;
	}

	/**
	 * 设置适配器，并监听其数据变化
	 */
	public void setAdapter(ListAdapter adapter) {
		// The old adapter's observer is removed, so its later changes no longer rebuild this
		// layout.
		if (mAdapter != null && mDataSetObserver != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		// Children are cleared even when the new adapter is null, which leaves the layout empty.
		removeAllViews();
		mAdapter = adapter;
		if (mAdapter != null) {
			mDataSetObserver = new AdapterDataSetObserver();
			mAdapter.registerDataSetObserver(mDataSetObserver);
			reloadData();
		}
	}

	/**
	 * 按适配器重建全部标签，选中状态取自适配器（实现OnInitSelectedPosition时）
	 */
	private void reloadData() {
		// Every rebuild resets the selection, so picks made by clicking are lost unless the
		// adapter reports them through OnInitSelectedPosition.
		removeAllViews();
		mCheckedTagArray.clear();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			final int position = i;
			// No convertView is passed, so the adapter makes a fresh view for every tag on each
			// rebuild.
			final View childView = mAdapter.getView(i, null, this);
			boolean selected = false;
			// The adapter's starting selection is used only in the single and multi modes.
			if (mTagCheckMode != FLOW_TAG_CHECKED_NONE && mAdapter instanceof OnInitSelectedPosition) {
				selected = ((OnInitSelectedPosition) mAdapter).isSelectedPosition(i);
			}
			mCheckedTagArray.put(i, selected);
			childView.setSelected(selected);
			addView(childView);
			childView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onTagClick(childView, position);
				}
			});
		}
	}

	/**
	 * Updates the selection for the current mode, reports it to the select listener, and then, in
	 * every mode including none, reports the click.
	 */
	private void onTagClick(View childView, int position) {
		if (mTagCheckMode == FLOW_TAG_CHECKED_SINGLE) {
			// 单选：选中点击项，取消其它项；再次点击已选中项仍保持选中
			for (int j = 0; j < getChildCount(); j++) {
				mCheckedTagArray.put(j, j == position);
				getChildAt(j).setSelected(j == position);
			}
			if (mOnTagSelectListener != null) {
				List<Integer> selectedList = new ArrayList<Integer>();
				selectedList.add(position);
				mOnTagSelectListener.onItemSelect(this, selectedList);
			}
		} else if (mTagCheckMode == FLOW_TAG_CHECKED_MULTI) {
			// 多选：切换点击项
			boolean selected = !mCheckedTagArray.get(position);
			mCheckedTagArray.put(position, selected);
			childView.setSelected(selected);
			if (mOnTagSelectListener != null) {
				List<Integer> selectedList = new ArrayList<Integer>();
				// The reported list holds every selected position in ascending order, not only the
				// one clicked.
				for (int j = 0; j < getChildCount(); j++) {
					if (mCheckedTagArray.get(j)) {
						selectedList.add(j);
					}
				}
				mOnTagSelectListener.onItemSelect(this, selectedList);
			}
		}
		if (mOnTagClickListener != null) {
			mOnTagClickListener.onItemClick(this, childView, position);
		}
	}

	/**
	 * 适配器数据变化时重建标签
	 */
	private class AdapterDataSetObserver extends DataSetObserver {
		/**
		 * A change and an invalidation both rebuild every tag from the adapter's current state.
		 */
		@Override
		public void onChanged() {
			reloadData();
		}

		@Override
		public void onInvalidated() {
			reloadData();
		}
	}
}

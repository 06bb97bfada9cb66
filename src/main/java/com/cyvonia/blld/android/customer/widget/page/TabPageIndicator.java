package com.cyvonia.blld.android.customer.widget.page;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvonia.blld.android.customer.R;

/**
 * ViewPager的标签栏：每页一个标签，标题取自适配器的getPageTitle，标签平分宽度。
 * 点击标签切换页面，当前页标签高亮；页面切换事件转发给setOnPageChangeListener设置的监听器。
 * 每个标签可显示待办数量角标（setItemTodoCount）。
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	/** 标签容器 */
	protected final LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mSelectedTabIndex;
	/** 是否显示副标题（待办数量显示在标题下方，否则显示为角标） */
	private boolean mHasSubTitle = true;
	/** 各标签的待办数量 */
	private SparseIntArray mTodoCounts = new SparseIntArray();
	/**
	 * The pending centering scroll; it is kept so that a newer request or detaching from the
	 * window cancels it.
	 */
	private Runnable mTabSelector;

	private final OnClickListener mTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tag is the index that addTab stored; the tab restyling happens later, through
			// onPageSelected.
			int newSelected = (Integer) view.getTag();
			mViewPager.setCurrentItem(newSelected);
		}
	};

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mTabLayout = new LinearLayout(context);
		mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		// Fill-viewport stretches the tab container to the bar's width, so the weighted tabs can
		// share it.
		setFillViewport(true);
	}

	/**
	 * 标签的布局参数：平分宽度
	 */
	protected LinearLayout.LayoutParams createTabLayoutParams() {
		// Zero width with weight 1 gives every tab an equal share of the width.
		return new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
	}

	/**
	 * 是否显示副标题
	 */
	public void setHasSubTitle(boolean hasSubTitle) {
		mHasSubTitle = hasSubTitle;
		// Existing tabs are switched between badge and subtitle right away.
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			updateTodoCount(i);
		}
	}

	/**
	 * 设置第index个标签的待办数量，不大于0时不显示
	 */
	public void setItemTodoCount(int index, int count) {
		// The count is stored even for a tab that does not exist yet, and addTab applies it when
		// the tab is created.
		if (index < 0) {
			return;
		}
		mTodoCounts.put(index, count);
		if (index < mTabLayout.getChildCount()) {
			updateTodoCount(index);
		}
	}

	private void updateTodoCount(int index) {
		View tabView = mTabLayout.getChildAt(index);
		TextView badge = (TextView) tabView.findViewById(R.id.tab_badge);
		TextView subTitle = (TextView) tabView.findViewById(R.id.tab_subtitle);
		int count = mTodoCounts.get(index, 0);
		// Examples: 7 shows "7" and 150 shows "99+".
		String text = count > 99 ? "99+" : String.valueOf(count);
		badge.setText(text);
		subTitle.setText(text);
		if (mHasSubTitle) {
			badge.setVisibility(View.GONE);
			// A zero count leaves the subtitle INVISIBLE, so it keeps its space, while the badge
			// becomes GONE.
			subTitle.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
		} else {
			subTitle.setVisibility(View.GONE);
			badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again does nothing, so the listener is not added twice.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}
		// The check runs before any state changes, so a failed bind keeps the previous pager
		// unbound but unchanged.
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		mSelectedTabIndex = view.getCurrentItem();
		view.addOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilds every tab from the adapter; null titles become empty strings, and an icon is
		// set only when the adapter is an IconPagerAdapter.
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		IconPagerAdapter iconAdapter = null;
		if (adapter instanceof IconPagerAdapter) {
			iconAdapter = (IconPagerAdapter) adapter;
		}
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			if (title == null) {
				title = "";
			}
			int iconResId = 0;
			if (iconAdapter != null) {
				iconResId = iconAdapter.getIconResId(i);
			}
			addTab(i, title, iconResId);
		}
		// Keeps the selection inside the new page count. For example, 4 with 3 pages becomes 2,
		// and 0 pages give -1, which is then raised to 0.
		if (mSelectedTabIndex > count - 1) {
			mSelectedTabIndex = count - 1;
		}
		setCurrentItem(mSelectedTabIndex < 0 ? 0 : mSelectedTabIndex);
		requestLayout();
	}

	private void addTab(int index, CharSequence text, int iconResId) {
		View tabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_page_indicator_item,
				mTabLayout, false);
		TextView title = (TextView) tabView.findViewById(R.id.tab_title);
		title.setText(text);
		if (iconResId != 0) {
			title.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		}
		tabView.setTag(index);
		tabView.setFocusable(true);
		tabView.setOnClickListener(mTabClickListener);
		mTabLayout.addView(tabView, createTabLayoutParams());
		// This runs after addView because updateTodoCount finds the tab by child index, so tabs
		// must be added in index order.
		updateTodoCount(index);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mSelectedTabIndex = item;
		// The pager may report this change back through onPageSelected, which calls this method
		// again with the same item.
		mViewPager.setCurrentItem(item);

		final int tabCount = mTabLayout.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			final View child = mTabLayout.getChildAt(i);
			final boolean isSelected = (i == item);
			child.setSelected(isSelected);
			TextView title = (TextView) child.findViewById(R.id.tab_title);
			title.setTextColor(getResources().getColor(isSelected ? R.color.tab_indicator_text_selected
					: R.color.tab_indicator_text_normal));
			child.findViewById(R.id.tab_underline).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
			if (isSelected) {
				// Only the selected tab starts a centering scroll.
				animateToTab(item);
			}
		}
	}

	/**
	 * 滚动标签栏，使选中的标签居中可见
	 */
	private void animateToTab(final int position) {
		final View tabView = mTabLayout.getChildAt(position);
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
		// Posted so that it runs after layout, when the tab's position and widths are known. A
		// newer request replaces the pending one.
		mTabSelector = new Runnable() {
			public void run() {
				// Centers the tab: for a tab at left 400 and 100 wide in a 300-wide bar, this
				// gives 400 - (300 - 100) / 2 = 300.
				final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
				smoothScrollTo(scrollPos, 0);
				mTabSelector = null;
			}
		};
		post(mTabSelector);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// Holds one listener; a new call replaces the previous one.
		mListener = listener;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The tabs are updated before the outside listener hears of the new page.
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}

/*
 * A ListView with a pull-down refresh header and a pull-up load-more footer, both driven from
 * onTouchEvent. Dragging grows the header content's height, or the footer content's bottom margin,
 * by the finger distance divided by 1.8. On release, passing mHeaderViewHeight or
 * mPullLoadMoreDelta calls startRefresh or startLoadMore, which notify the IXListViewListener. The
 * Scroller then animates the height or margin back, and computeScroll applies it frame by frame,
 * with mScrollBack telling which of the two it drives. mPullRefreshing and mPullLoading block
 * repeat callbacks until the caller runs stopRefresh or stopLoadMore.
 */
package com.cyvonia.blld.android.customer.utils.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;

/**
 * 下拉刷新、上拉加载更多的列表。
 * 构造时加入唯一的刷新头（所以列表项位置从1开始），第一次setAdapter时加入加载更多的底部视图。
 * 下拉刷新默认开启，加载更多由setPullLoadEnable开启；回调结束后调用stopRefresh/stopLoadMore复位。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** 下拉/上拉距离与手指移动距离之比 */
	private static final float OFFSET_RADIO = 1.8f;
	/** 回弹动画时长 */
	private static final int SCROLL_DURATION = 400;
	/** 上拉超过此距离(dp)松手即加载更多 */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	/**
	 * Header and footer share these states: the normal hint, the ready-to-release hint, and
	 * loading with the progress bar shown.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	/**
	 * Values of mScrollBack, which tell computeScroll whether the Scroller's current value is a
	 * header height or a footer bottom margin.
	 */
	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;

	/**
	 * Raw Y of the previous touch event; -1 means unset, and onTouchEvent seeds it again from the
	 * next event.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	private int mScrollBack;
	private IXListViewListener mListViewListener;

	/** 刷新头 */
	private LinearLayout mHeaderView;
	private RelativeLayout mHeaderContent;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgressBar;
	private TextView mHeaderHint;
	/**
	 * Height in pixels the header content must exceed to arm a refresh, and the height it settles
	 * at while refreshing.
	 */
	private int mHeaderViewHeight;
	/**
	 * Kept so that setHeaderState can skip repeated states, and can play the rotate-down animation
	 * only when leaving STATE_READY.
	 */
	private int mHeaderState = STATE_NORMAL;
	private Animation mRotateUpAnim;
	private Animation mRotateDownAnim;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	/** 加载更多 */
	private LinearLayout mFooterView;
	private RelativeLayout mFooterContent;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterHint;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	/**
	 * Set once the footer has been added in setAdapter; before that, every footer check in touch
	 * and scroll handling is skipped.
	 */
	private boolean mIsFooterReady = false;
	/**
	 * Footer margin in pixels that a release must exceed to load more: 50 dp at density 3 is 150
	 * pixels.
	 */
	private int mPullLoadMoreDelta;

	/**
	 * 刷新和加载更多的回调
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mScroller = new Scroller(context, new DecelerateInterpolator());
		// The list registers itself as its scroll listener, so onScrollStateChanged can start
		// loading more when scrolling stops at the footer.
		super.setOnScrollListener(this);
		float density = context.getResources().getDisplayMetrics().density;
		mPullLoadMoreDelta = (int) (PULL_LOAD_MORE_DELTA * density);

		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = (RelativeLayout) mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderViewHeight = context.getResources().getDimensionPixelSize(R.dimen.xlistview_header_height);
		// 刷新头初始高度为0，随下拉变高
		setHeaderVisibleHeight(0);
		// Added as the only header with isSelectable false, so taps on it are not treated as item
		// clicks.
		addHeaderView(mHeaderView, null, false);

		// When ready, the arrow turns from 0 to -180 degrees about its centre, and back again on
		// return to normal; fillAfter keeps the final angle once the 180 ms animation ends.
		mRotateUpAnim = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateUpAnim.setDuration(180);
		mRotateUpAnim.setFillAfter(true);
		mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateDownAnim.setDuration(180);
		mRotateDownAnim.setFillAfter(true);

		mFooterView = (LinearLayout) inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = (RelativeLayout) mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		// 未开启加载更多时不显示底部视图
		mFooterContent.setVisibility(View.GONE);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部视图只加一次，保证它在最后
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			// Added before super.setAdapter because older Android versions do not accept a footer
			// once an adapter is set.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	/**
	 * 开启或关闭下拉刷新
	 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 开启或关闭加载更多（显示或隐藏底部视图）
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterContent.setVisibility(View.GONE);
			mFooterView.setOnClickListener(null);
		} else {
			// Clears any unfinished load, so the next pull or tap can start a new one.
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterState(STATE_NORMAL);
			// A tap on the footer loads more, passing through the same guard as a pull.
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	/**
	 * 结束刷新，刷新头回弹
	 */
	public void stopRefresh() {
		// The header springs back only if a refresh was running; setHeaderState runs either way,
		// so the hint and arrow always return to normal.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			resetHeaderHeight();
		}
		setHeaderState(STATE_NORMAL);
	}

	/**
	 * 结束加载更多，底部视图复位
	 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
		}
		// The footer margin is not touched here, because onTouchEvent already animated it back on
		// release.
		setFooterState(STATE_NORMAL);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void setHeaderVisibleHeight(int height) {
		// A negative height from an upward drag is clamped to 0, so the header never gets a
		// negative layout height.
		if (height < 0) {
			height = 0;
		}
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		lp.height = height;
		mHeaderContent.setLayoutParams(lp);
	}

	private int getHeaderVisibleHeight() {
		// The height is read back from the layout params set above, not from measurement, so it is
		// correct even before the next layout pass.
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderState(int state) {
		// Repeated states return early, so the arrow animation does not restart on every move
		// event.
		if (state == mHeaderState) {
			return;
		}
		if (state == STATE_LOADING) {
			mHeaderArrow.clearAnimation();
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgressBar.setVisibility(View.VISIBLE);
		} else {
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgressBar.setVisibility(View.INVISIBLE);
		}
		switch (state) {
		case STATE_NORMAL:
			// The rotate-back animation plays only when leaving READY; coming from LOADING, the
			// arrow is already upright and is simply cleared.
			if (mHeaderState == STATE_READY) {
				mHeaderArrow.startAnimation(mRotateDownAnim);
			} else {
				mHeaderArrow.clearAnimation();
			}
			mHeaderHint.setText(R.string.xlistview_header_hint_normal);
			break;
		case STATE_READY:
			mHeaderArrow.clearAnimation();
			mHeaderArrow.startAnimation(mRotateUpAnim);
			mHeaderHint.setText(R.string.xlistview_header_hint_ready);
			break;
		case STATE_LOADING:
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
			break;
		default:
			break;
		}
		mHeaderState = state;
	}

	private void setFooterState(int state) {
		// Unlike the header, the footer has no early return for a repeated state, and it reuses
		// the header's loading text.
		if (state == STATE_LOADING) {
			mFooterProgressBar.setVisibility(View.VISIBLE);
			mFooterHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			mFooterProgressBar.setVisibility(View.GONE);
			mFooterHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
		}
	}

	private int getFooterBottomMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		// Clamped at 0 like the header height, so pushing back past the start leaves no negative
		// margin.
		if (margin < 0) {
			margin = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = margin;
		mFooterContent.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		// The delta arrives already divided by OFFSET_RADIO, and the int cast drops its fraction
		// on every move.
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		// 刷新中不改变提示
		if (mEnablePullRefresh && !mPullRefreshing) {
			// Passing the full height arms a refresh: with a 60 px header, a raw drag of 120 px
			// adds 120/1.8 = 66 px, which sets READY.
			if (getHeaderVisibleHeight() > mHeaderViewHeight) {
				setHeaderState(STATE_READY);
			} else {
				setHeaderState(STATE_NORMAL);
			}
		}
		// Keeps the list pinned to the top while the header grows, so a pull shows as a taller
		// header rather than as scrolling.
		setSelection(0);
	}

	/**
	 * 刷新头回弹：刷新中回到完整高度，否则收起
	 */
	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		if (height == 0) {
			return;
		}
		// 刷新中且未完全露出时不回弹
		if (mPullRefreshing && height <= mHeaderViewHeight) {
			return;
		}
		int finalHeight = 0;
		// The header ends collapsed, except while refreshing with the header taller than full
		// height; then it shrinks to exactly mHeaderViewHeight and stays as the loading indicator.
		if (mPullRefreshing && height > mHeaderViewHeight) {
			finalHeight = mHeaderViewHeight;
		}
		mScrollBack = SCROLLBACK_HEADER;
		// The Scroller runs from the current height to finalHeight over 400 ms; for example, a
		// height of 90 with a 60 px full height scrolls by -30 while refreshing.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		// The ready check uses the new margin before it is clamped; a margin above
		// mPullLoadMoreDelta arms load more.
		int height = getFooterBottomMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			if (height > mPullLoadMoreDelta) {
				setFooterState(STATE_READY);
			} else {
				setFooterState(STATE_NORMAL);
			}
		}
		setFooterBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = getFooterBottomMargin();
		// Only a pulled-up footer animates; computeScroll then shrinks its margin to 0 over 400
		// ms.
		if (bottomMargin > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startRefresh() {
		// The flag is set before the listener is notified, so a stopRefresh called from inside
		// onRefresh finds it set and resets the header.
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	/**
	 * 开始加载更多，结束前不会再次回调
	 */
	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no ACTION_DOWN since the last release, the first event seeds mLastY, so the first
		// move gives a delta of 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header takes precedence at the top of the list; once partly shown, it keeps
			// following the finger, even on upward moves that shrink it. For the footer, -deltaY
			// turns an upward finger move into a larger margin.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// 在顶部下拉，拉出刷新头
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && mIsFooterReady
					&& getLastVisiblePosition() == getCount() - 1
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				// 在底部上拉，拉高底部视图
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// Every action other than down and move, including up and cancel, ends the pull:
			// mLastY is unset, and a header or footer pulled past its threshold starts its load
			// before springing back.
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (mEnablePullRefresh && !mPullRefreshing
						&& getHeaderVisibleHeight() > mHeaderViewHeight) {
					startRefresh();
				}
				// Runs after startRefresh, so with mPullRefreshing set the header settles at full
				// height instead of collapsing.
				resetHeaderHeight();
			}
			if (mIsFooterReady && getLastVisiblePosition() == getCount() - 1) {
				if (mEnablePullLoad && getFooterBottomMargin() > mPullLoadMoreDelta) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// Super still handles every event, so normal list scrolling and item clicks keep working
		// alongside the pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, each frame applies its current value to the header height or
		// footer margin chosen by mScrollBack, then posts another invalidate to keep the animation
		// going.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
				setHeaderVisibleHeight(mScroller.getCurrY());
			} else {
				setFooterBottomMargin(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑动停在底部视图处时自动加载更多
		if (scrollState == SCROLL_STATE_IDLE && mIsFooterReady
				&& getLastVisiblePosition() == getCount() - 1
				&& getCount() > getHeaderViewsCount() + getFooterViewsCount()) {
			// Reached only when the footer row is the last one visible and the list holds adapter
			// items besides its header and footer, so an empty list never loads more on its own.
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}

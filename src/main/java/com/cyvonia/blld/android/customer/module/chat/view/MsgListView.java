/*
 * Turns vertical drags past either end of a chat list into load requests. onTouchEvent measures
 * each move from lastY, then either grows the header's container height at the top or the footer's
 * bottom margin at the end, both scaled by OFFSET_RADIO. On release, a pull past the content
 * height calls startRefresh or startLoadMore, which notify the listener and set pullRefreshing or
 * pullLoading. Those flags block new pulls until the caller answers with stopRefresh or
 * stopLoadMore. Scroll callbacks come back to the view itself, and it reports to updateBottom only
 * when the at-bottom state flips.
 */
package com.cyvonia.blld.android.customer.module.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;

/**
 * 聊天消息列表
 *
 * A ListView with a pull-down header (onRefresh, older messages) and, when enabled, a pull-up
 * footer (onLoadMore, later messages). The header is always the list's first row, the footer its
 * last. updateBottom tells the listener whether the last row is in view.
 */
public class MsgListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Finger travel is divided by this, so the header and footer follow at a slower pace.
	 */
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * -1 means no reference point; it is set again on the next event so the first move yields a
	 * delta of 0.
	 */
	private float lastY = -1;
	private IXListViewListener listViewListener;

	private LinearLayout headerContainer;
	private RelativeLayout headerContent;
	private ProgressBar headerProgressBar;
	private TextView headerHint;
	private boolean enablePullRefresh = true;
	/**
	 * True from startRefresh until stopRefresh or setPullRefreshEnable(false); while true, header
	 * drags and releases are ignored.
	 */
	private boolean pullRefreshing = false;

	private RelativeLayout footerContent;
	private ProgressBar footerProgressBar;
	private TextView footerHint;
	private boolean enablePullLoad = false;
	/**
	 * True from startLoadMore until stopLoadMore or setPullLoadEnable(true); it also stops a
	 * footer click from loading twice.
	 */
	private boolean pullLoading = false;

	/**
	 * Starts true, so the first onScroll that finds the end out of view reports false.
	 */
	private boolean atBottom = true;

	public MsgListView(Context context) {
		super(context);
		initView(context);
	}

	public MsgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// The list listens to its own scrolling; a later setOnScrollListener call would replace
		// this and stop the updateBottom reports.
		super.setOnScrollListener(this);
		View header = LayoutInflater.from(context).inflate(R.layout.msglistview_header, null);
		headerContainer = (LinearLayout) header.findViewById(R.id.msglistview_header_container);
		headerContent = (RelativeLayout) header.findViewById(R.id.msglistview_header_content);
		headerProgressBar = (ProgressBar) header.findViewById(R.id.msglistview_header_progressbar);
		headerHint = (TextView) header.findViewById(R.id.msglistview_header_hint);
		// A height of 0 keeps the header row invisible until it is pulled.
		setHeaderVisibleHeight(0);
		// The header is row 0 and cannot be selected, so getFirstVisiblePosition() == 0 means the
		// header row is on screen.
		addHeaderView(header, null, false);

		View footer = LayoutInflater.from(context).inflate(R.layout.msglistview_footer, null);
		footerContent = (RelativeLayout) footer.findViewById(R.id.msglistview_footer_content);
		footerProgressBar = (ProgressBar) footer.findViewById(R.id.msglistview_footer_progressbar);
		footerHint = (TextView) footer.findViewById(R.id.msglistview_footer_hint);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through startLoadMore, which ignores the click while pull-load is off or a
				// load is running.
				startLoadMore();
			}
		});
		// The footer is the last row, so getLastVisiblePosition() == getCount() - 1 means it is in
		// view; its content stays hidden until setPullLoadEnable(true).
		addFooterView(footer, null, false);
		footerContent.setVisibility(View.GONE);
	}

	/**
	 * 下拉加载开关
	 */
	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		// Disabling also drops a running refresh and collapses the header, but leaves the hint
		// text as it was.
		if (!enable) {
			pullRefreshing = false;
			setHeaderVisibleHeight(0);
		}
	}

	/**
	 * 上拉加载开关，关闭时隐藏底部
	 */
	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		if (enable) {
			// Enabling clears pullLoading, so the footer is usable again even if a load never
			// called stopLoadMore.
			pullLoading = false;
			footerContent.setVisibility(View.VISIBLE);
			setFooterState(false, "查看更多消息");
		} else {
			footerContent.setVisibility(View.GONE);
		}
	}

	public void setXListViewListener(IXListViewListener listener) {
		listViewListener = listener;
	}

	/**
	 * 结束下拉加载，收起头部
	 */
	public void stopRefresh() {
		// The header collapses and the hint resets even when no refresh was running.
		if (pullRefreshing) {
			pullRefreshing = false;
		}
		setHeaderVisibleHeight(0);
		setHeaderState(false, "下拉查看更多消息");
	}

	/**
	 * 结束上拉加载
	 */
	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
		}
		setFooterBottomMargin(0);
		setFooterState(false, "查看更多消息");
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		// Masking strips the pointer-index bits, so multi-touch actions still reach the matching
		// case.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive means the finger moved down. Example: a 36 px downward move grows the
				// header by 36 / 1.8 = 20 px.
				float deltaY = ev.getRawY() - lastY;
				lastY = ev.getRawY();
				// The header grows on a downward pull with row 0 in view, and also shrinks on an
				// upward move once it is already open.
				if (enablePullRefresh && !pullRefreshing && getFirstVisiblePosition() == 0
						&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
					// The header grows with the pull and stays the first row shown.
					setHeaderVisibleHeight((int) (getHeaderVisibleHeight() + deltaY / OFFSET_RADIO));
					setHeaderState(false, getHeaderVisibleHeight() > getHeaderContentHeight() ? "松开查看更多消息" : "下拉查看更多消息");
					// Keeps the list pinned to the header row while the header changes height.
					setSelection(0);
				} else if (enablePullLoad && !pullLoading && getLastVisiblePosition() == getCount() - 1
						&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
					// An upward move has a negative delta, so subtracting it widens the margin: a
					// delta of -36 adds 20 px.
					setFooterBottomMargin((int) (getFooterBottomMargin() - deltaY / OFFSET_RADIO));
					setFooterState(false, getFooterBottomMargin() > getFooterPullDistance() ? "松开查看更多消息" : "查看更多消息");
				}
				break;
			default:
				// Up, cancel and every other non-down, non-move action count as a release and
				// clear the reference point.
				lastY = -1;
				// The header opens for a refresh only if it was pulled past its content height;
				// otherwise it springs shut.
				if (enablePullRefresh && !pullRefreshing && getFirstVisiblePosition() == 0) {
					if (getHeaderVisibleHeight() > getHeaderContentHeight()) {
						startRefresh();
					} else {
						setHeaderVisibleHeight(0);
					}
				}
				// Unlike the header check, this does not test that the last row is in view; it
				// acts on any margin left from a pull.
				if (enablePullLoad && !pullLoading) {
					if (getFooterBottomMargin() > getFooterPullDistance()) {
						startLoadMore();
					} else {
						setFooterBottomMargin(0);
					}
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	private void startRefresh() {
		pullRefreshing = true;
		// The header is held open at exactly its content height, with the spinner showing, until
		// stopRefresh.
		setHeaderVisibleHeight(getHeaderContentHeight());
		setHeaderState(true, "正在加载...");
		if (listViewListener != null) {
			listViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (!enablePullLoad || pullLoading) {
			return;
		}
		pullLoading = true;
		// The pull margin is dropped once loading starts, and the spinner shows in its place.
		setFooterBottomMargin(0);
		setFooterState(true, "正在加载...");
		if (listViewListener != null) {
			listViewListener.onLoadMore();
		}
	}

	private int getHeaderContentHeight() {
		// This is the declared layout height; a wrap_content or match_parent value would be
		// negative, making any pull count as past the threshold.
		return headerContent.getLayoutParams().height;
	}

	private int getHeaderVisibleHeight() {
		return headerContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams params = headerContainer.getLayoutParams();
		// Clamping at 0 keeps an upward move from producing a negative height, which layout params
		// would read as match or wrap.
		params.height = Math.max(height, 0);
		headerContainer.setLayoutParams(params);
	}

	private void setHeaderState(boolean loading, String hint) {
		headerProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		headerHint.setText(hint);
	}

	/**
	 * How far the footer must be pulled up to load, the height of its content.
	 */
	private int getFooterPullDistance() {
		return footerContent.getLayoutParams().height;
	}

	private int getFooterBottomMargin() {
		// The cast requires footerContent to sit directly in a LinearLayout; any other parent
		// would throw ClassCastException here.
		return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
		params.bottomMargin = Math.max(margin, 0);
		footerContent.setLayoutParams(params);
	}

	private void setFooterState(boolean loading, String hint) {
		footerProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		footerHint.setText(hint);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The counts include the header and footer rows. Example: first 5 plus 10 visible reaches
		// a total of 15, so the list is at the bottom.
		boolean bottom = firstVisibleItem + visibleItemCount >= totalItemCount;
		if (bottom != atBottom) {
			atBottom = bottom;
			if (listViewListener != null) {
				listViewListener.updateBottom(atBottom);
			}
		}
	}

	/**
	 * 列表下拉、上拉的监听
	 */
	public interface IXListViewListener {
		/**
		 * 下拉到位后松开
		 */
		void onRefresh();

		/**
		 * 上拉到位后松开，或点击底部
		 */
		void onLoadMore();

		/**
		 * 最后一行是否在可见范围内
		 */
		void updateBottom(boolean isBottom);
	}
}

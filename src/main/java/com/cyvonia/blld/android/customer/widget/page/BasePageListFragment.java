/*
 * Abstract base for paged list screens: it inflates a shared layout holding an XListView, an error
 * panel, a sliding refresh banner and a baffle overlay, then drives loading through subclass
 * hooks. A first load starts from onActivityCreated or setUserVisibleHint once the page is
 * visible. Later loads come from pull-to-refresh, taps on the error panel and pull-up paging. The
 * runRequest flag blocks new loads while one is running, and subclasses clear it through
 * onFinishLoad. Before paging, startIndex is set to the current list size so requestData can fetch
 * the next batch.
 */
package com.cyvonia.blld.android.customer.widget.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.xlistview.XListView;

import java.util.ArrayList;

public abstract class BasePageListFragment<T> extends Fragment {
	/**
	 * While true, refresh, load-more and error-panel taps do nothing; onFinishLoad resets it to
	 * false.
	 */
	protected boolean runRequest = false;
	protected boolean isVisible;
	/**
	 * Offset for the next page; onLoadMore sets it to mList.size(), so it is 20 after two pages of
	 * 10 items.
	 */
	protected int startIndex = 0;
	/**
	 * Set to false before each full refresh started from this class.
	 */
	protected boolean hasLoadOnce = false;
	protected ArrayList<T> mList = new ArrayList<T>();
	protected XListView mListView;
	protected ImageView iv_none;
	private RelativeLayout screenProgressBar;
	protected RelativeLayout bottomLay;
	private RelativeLayout refreshLayout;
	/** 没有网络或者无数据时显示此视图 */
	protected LinearLayout layout_error;
	protected RelativeLayout baffle;
	/**
	 * Loaded in onCreate and played by showRefreshView and hideRefreshView.
	 */
	private Animation showAction;
	private Animation hiddenAction;
	protected LayoutProportion proportion;
	protected TextView tv_explain;
	protected RelativeLayout guaranteeLay;
	protected boolean isRequestAll = false;

	public interface OnEmptyList {
		void onEmptyList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showAction = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_top_in);
		hiddenAction = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_top_out);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Covers a page marked visible before its view existed, when setUserVisibleHint could not
		// refresh yet.
		if (isVisible) {
			// 第一次刷新
			refreshList(true);

		}

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Refreshes on every switch to visible once the view exists; before that onActivityCreated
		// does it.
		if (isVisibleToUser) {
			isVisible = true;
			// 第一次刷新
			if (getView() != null) {
				refreshList(true);
			}
		} else {
			isVisible = false;
		}
	}

	/**
	 * 子类初始化布局必须调用此父方法
	 */
	protected View initUI(LayoutInflater inflater, ViewGroup container) {
		BLApp.getInstance().getProportion();
		View v = inflater
				.inflate(R.layout.fragment_list, container, false);

		FrameLayout watermaskContainer = ((FrameLayout) v
				.findViewById(R.id.watermask_container));
		mListView = ((XListView) v.findViewById(R.id.listview));
		refreshLayout = (RelativeLayout) v.findViewById(R.id.refreshLayout);
		ProgressBar mRefreshProgressBar = (ProgressBar) v
				.findViewById(R.id.fragment_progressbar);
		layout_error = (LinearLayout) v.findViewById(R.id.layout_error);
		baffle = (RelativeLayout) v.findViewById(R.id.fragment_baffle);
		screenProgressBar = (RelativeLayout) baffle
				.findViewById(R.id.progressBar1);
		tv_explain = (TextView) v.findViewById(R.id.sorry_textview);
		iv_none = ((ImageView) v.findViewById(R.id.load_logo));
		// Pull-down and pull-up gestures on the list are routed to ListViewListener.
		mListView.setXListViewListener(new ListViewListener());
		mListView.setPullLoadEnable(true);
		mListView.setDivider(getResources().getDrawable(R.drawable.shepi_divider));
		mListView.setDividerHeight(1);

		// Retries from scratch with the refresh banner showing, unless a load is still running.
		layout_error.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!runRequest) {
					showRefreshView();
					hasLoadOnce = false;
					refreshList(true);
				}
			}
		});
		
		// 添加水印
		Watermark.getInstance().show(getActivity(), watermaskContainer,
				Helper.getWaterMarkText());

		return v;
	}

	/**
	 * Subclasses call this when a load ends; until it runs, runRequest stays true and every later
	 * refresh or paging gesture is ignored.
	 */
	protected void onFinishLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		runRequest = false;
		// The banner is hidden only when visible, so the slide-out animation does not play on a
		// banner that is already hidden.
		if (refreshLayout.getVisibility() == View.VISIBLE) {
			hideRefreshView();
		}
	}

	/**
	 * Fetches data starting at startIndex; onLoadMore calls it right before loadmore.
	 */
	protected abstract void requestData();

	/**
	 * Receives true for the first load and for error-panel retries, and false for pull-to-refresh.
	 */
	protected abstract void refreshList(boolean needShowRefreshView);

	protected abstract void loadmore(boolean needShowRefreshView);

	protected class ListViewListener implements XListView.IXListViewListener {

		@Override
		public void onRefresh() {
			if (!runRequest) {
				hasLoadOnce = false;
				// Passes false so the refresh banner stays hidden during pull-to-refresh.
				refreshList(false);
			}
		}

		@Override
		public void onLoadMore() {
			if (!runRequest) {
				// Set before the request starts, so a second pull-up during the request is
				// ignored.
				runRequest = true;
				startIndex = mList.size();
				requestData();
				loadmore(false);
			}
		}

	}

	/**
	 * 出现网络异常，或者无数据
	 */
	protected void showErrorPage() {
		// The views are assigned only in initUI, so these null checks let the method run before
		// the view exists.
		if (mListView != null) {
			mListView.setVisibility(View.GONE);
		}
		if (layout_error != null) {
			layout_error.setVisibility(View.VISIBLE);
		}
	}

	protected void showListView() {
		if (mListView != null) {
			mListView.setVisibility(View.VISIBLE);
		}
		if (layout_error != null) {
			layout_error.setVisibility(View.GONE);
		}
	}

	protected void showRefreshView() {
		if (refreshLayout != null) {
			refreshLayout.setVisibility(View.VISIBLE);
			// Made visible before the slide-in starts so the banner is drawn while it animates.
			refreshLayout.startAnimation(showAction);
		}
	}

	protected void hideRefreshView() {
		if (refreshLayout != null) {
			refreshLayout.setVisibility(View.GONE);
			refreshLayout.startAnimation(hiddenAction);
		}
	}

	protected void showHideBaffle(boolean isShow) {
		// The baffle holds the full-screen progress bar; false removes it from the layout.
		if (isShow) {
			if (baffle != null) {
				baffle.setVisibility(View.VISIBLE);
			}
		} else {
			if (baffle != null) {
				baffle.setVisibility(View.GONE);
			}
		}
	}
}

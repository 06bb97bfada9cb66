/*
 * Pages reminder messages of one type into a pull list, fetching 20 at a time with RemindMsgTask
 * filtered by project and production line. refreshList or refresh resets startIndex to 0 and calls
 * requestData. The task replies to mHandler, which reads the list, hasmore and count from the
 * bundle, updates the host's tab badge for type 1, and hands the page to updataView. updataView
 * replaces the data when startIndex is 0 and appends it otherwise.
 */
package com.cyvonia.blld.android.customer.module.message.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvonia.blld.android.customer.module.message.activity.MessageFragmentActivity;
import com.cyvonia.blld.android.customer.module.message.adapter.MessageListAdapter;
import com.cyvonia.blld.android.customer.module.message.bean.RemindMsg;
import com.cyvonia.blld.android.customer.module.message.task.RemindMsgTask;
import com.cyvonia.blld.android.customer.widget.page.BasePageListFragment;

import java.util.ArrayList;

public class MessagePageFragment extends BasePageListFragment<RemindMsg> {

	private boolean isPrepared;
	private View mView;
	private int type;
	private MessageListAdapter messageListAdapter;
	private String projid;
	private String prodlineid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isNeedRefreshList = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// type defaults to 1, and only type 1 updates the tab badge.
		type = getArguments().getInt("type", 1);
		// The view is built once and kept; on later calls it is detached from its old parent so it
		// can be returned again.
		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				parent.removeView(mView);
			}
		} else {
			mView = initUI(inflater, container);
		}
		// Marks the view ready; before this, refreshList loads nothing unless isNeedRefreshList is
		// set.
		isPrepared = true;
		return mView;
	}

	/**
	 * Stores the filters for the next request without reloading.
	 */
	public void setFilter(String projid, String prodlineid) {
		this.projid = projid;
		this.prodlineid = prodlineid;
	}
	
	/**
	 * Forces refreshList past its guard; it is cleared after a successful load.
	 */
	public boolean isNeedRefreshList = false;

	@Override
	protected void requestData() {
		// Set before the task starts and cleared in mHandler, so refreshList ignores overlapping
		// calls unless isNeedRefreshList is set.
		runRequest = true;
		if (getActivity() != null) {
			new RemindMsgTask(getActivity(), mHandler, null).exe(20, startIndex, projid, prodlineid, type);
		}
	}

	private Handler mHandler = new Handler(new Handler.Callback() {

		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			// Cleared for every reply, including codes not handled below.
			runRequest = false;
			switch (msg.what) {
			case 0:
				hasLoadOnce = true;
				isNeedRefreshList = false;
				Bundle bundle = msg.getData();
				ArrayList<RemindMsg> list = (ArrayList<RemindMsg>) bundle.getSerializable("list");
				boolean hasmore = bundle.getBoolean("hasmore", false);
				int count = bundle.getInt("count");
				if(getActivity() != null && type == 1){
					((MessageFragmentActivity)getActivity()).setTabBadge(count);
				}
				updataView(list, hasmore);
				break;
			case 101:
				// 101 is a failure: the error page is shown, loading stops, and msg.obj, if
				// present, is shown in a toast.
				showErrorPage();
				onFinishLoad();
				if (getActivity() != null && msg.obj != null) {
					Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
				}
				break;
			}

			return true;
		}
	});

	@Override
	protected void loadmore(boolean isLoadMore) {

	}

	/**
	 * 刷新 列表
	 */
	@Override
	protected void refreshList(boolean isNeedShowProgress) {
		// Returns when the view isn't ready, the fragment isn't visible, a request is running or
		// data has loaded once, unless isNeedRefreshList overrides all of these; for example, a
		// second refresh after a successful load returns here.
		if ((!isPrepared || !isVisible || runRequest || hasLoadOnce) && isNeedRefreshList == false) {
			return;
		}
		startIndex = 0;
		if(isNeedShowProgress){
			showRefreshView();
		}
		
		requestData();
		requestBadge();
	}

	private void updataView(ArrayList<RemindMsg> mList, boolean hasmore) {
		mListView.setPullLoadEnable(hasmore);

		// startIndex 0 marks a first page or a refresh, so the received list replaces the current
		// one.
		if (startIndex == 0) {
			this.mList = mList;
			if (messageListAdapter == null) {
				// When the fragment is detached, the method returns before the empty check and
				// before onFinishLoad.
				if (getActivity()==null) {
					return;
				}
				messageListAdapter = new MessageListAdapter(getActivity(), baffleHandler, this.mList, mListView, new OnEmptyListListener());
			} else {
				messageListAdapter.setList(this.mList);
			}
			mListView.setAdapter(messageListAdapter);
		} else {
			this.mList.addAll(mList);
			if (messageListAdapter == null) {
				if (getActivity()==null) {
					return;
				}
				messageListAdapter = new MessageListAdapter(getActivity(), baffleHandler, this.mList, mListView, new OnEmptyListListener());
				mListView.setAdapter(messageListAdapter);
			} else {
				messageListAdapter.notifyDataSetChanged();
			}
			
		}

		// An empty result, after either replacing or appending, shows the error page instead of
		// the list.
		if (this.mList.size() == 0) {
			showErrorPage();
		} else {
			showListView();
		}
		onFinishLoad();
	}

	public void refresh() {
		startIndex = 0;
		showRefreshView();
		requestData();
		requestBadge();
	}

	private void requestBadge() {
		if(getActivity() != null){
		}
	}

	public void setTabBadge() {
		if(getActivity() != null){
		}
	}

	private Handler baffleHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// 0 shows the overlay and 1 hides it, matching what MessageListAdapter sends around a
			// handle request.
			if (msg.what == 0) {
				showHideBaffle(true);
			} else if(msg.what == 1){
				showHideBaffle(false);
			}
		};
	};
	private Handler showbadgeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				msg.getData();
				setTabBadge();
			}
		};
	};

	/**
	 * Shows the error page when it is called as the adapter's empty-list callback.
	 */
	private class OnEmptyListListener implements OnEmptyList {

		@Override
		public void onEmptyList() {
			MessagePageFragment.this.showErrorPage();
		}

	}
}

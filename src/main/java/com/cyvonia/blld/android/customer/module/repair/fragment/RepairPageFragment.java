/*
 * Shows a paged list of repair orders, filtered by keyword, unit, project and time span, with a
 * type taken from the fragment arguments. refreshList or refresh sets the offset to 0 and starts a
 * RepairListTask, which replies to mHandler. On success, updataView replaces or extends the shared
 * list, the adapter and the page state; on failure, the error page and a toast are shown. Each
 * reload also runs a FunctionRedDotTask, whose reply makes the hosting RepairFragmentActivity
 * update its tab badge. New filters reach a request only if setFilter is called before the
 * refresh.
 */
package com.cyvonia.blld.android.customer.module.repair.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.module.main.task.FunctionRedDotTask;
import com.cyvonia.blld.android.customer.module.repair.activity.RepairFragmentActivity;
import com.cyvonia.blld.android.customer.module.repair.adapter.RepairListAdapter;
import com.cyvonia.blld.android.customer.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.customer.module.repair.task.RepairListTask;
import com.cyvonia.blld.android.customer.widget.page.BasePageListFragment;

import java.util.ArrayList;

public class RepairPageFragment extends BasePageListFragment<RepairBean> {
	
	/**
	 * Built on the first successful page and reused after that, so later first pages only swap its
	 * list.
	 */
	private RepairListAdapter repairListAdapter;
	
	/**根布局*/
	private View mView;
	/**是否准备完成，用于懒加载*/
    private boolean isPrepared;
    /**是否需要刷新列表*/
	public boolean isNeedRefreshList = false;
	
	/**搜索关键字*/
	private String search;
	/**单位ID*/
	private String companyid;
	/**项目id*/
	private String projid;
	/**开始时间戳*/
	private long starttime;
	/**结束时间戳*/
	private long endtime;
	/**分发类型（fragment标识类型）*/
	private int type;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset on every create, so refreshList forces a reload only after code outside this class
		// sets it again.
		isNeedRefreshList = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// type defaults to 1 when absent. The "id" argument seeds the project filter; without it the
		// filter that setFilter gave stays when the view is created again.
		type = bundle.getInt("type", 1);
		projid = bundle.getString("id", projid);
		// The inflated view is kept when the view is created again. On reuse it is detached from
		// its old parent first, because a view that has a parent cannot be added to a new
		// container.
		if(mView != null){
            ViewGroup parent = (ViewGroup) mView.getParent();
            if(parent != null){
                parent.removeView(mView);
            }
        } else{
            mView = initUI(inflater, container);
        }
		// Marks the view as ready; until this point refreshList does nothing unless
		// isNeedRefreshList is set.
		isPrepared = true;
		return mView;
	}
	
	/**
	 * Only stores the filters; nothing is requested until refreshList or refresh runs.
	 */
	public void setFilter(String search, String companyid, String projid, long starttime, long endtime){
		this.search = search;
		this.companyid = companyid;
		this.projid = projid;
		this.starttime = starttime;
		this.endtime = endtime;
	}
	
	@Override
	protected void requestData() {
		// Set first, so the !runRequest check in refreshList blocks overlapping requests; mHandler
		// clears it when a reply arrives.
		this.runRequest = true;
		if(getActivity() == null){
			return;
		}
		RepairListTask repairListTask = new RepairListTask(getActivity(), mHandler, null);
		// startIndex is sent as the offset; with 0, updataView treats the reply as a fresh first
		// page and replaces the list.
		repairListTask.query(search, companyid, projid, starttime, endtime, type, startIndex);
	}
	
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Cleared for every message, including codes that are not handled below.
			runRequest = false;
			switch (msg.what) {
			case 0:
				// Marking the load as done makes refreshList skip later visibility-driven loads
				// unless isNeedRefreshList is set again.
				hasLoadOnce = true;
				isNeedRefreshList = false;
				Bundle listBundle = msg.getData();
				// 获取服务的回复数据
				ArrayList<RepairBean> resultList = (ArrayList<RepairBean>) listBundle.getSerializable("list");
				boolean hasMore = listBundle.getBoolean("hasmore", false);
				updataView(resultList, hasMore);
				break;

			case 101:
				// The error page is shown before the activity check, so it appears even when no
				// toast can be made.
				showErrorPage();
				onFinishLoad();
				if (getActivity() == null) {
					return true;
				}
				if (msg.obj != null) {
					Toast.makeText(getActivity(), (String) msg.obj,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			return true;
		}
	});
	
	/**
	 * 刷新列表
	 */
	@Override
	protected void refreshList(boolean showRefreshView){
		// Example: if the view is prepared and visible, no request is running and nothing has
		// loaded yet, a load starts. Once the first reply sets hasLoadOnce, later calls load only
		// while isNeedRefreshList is true.
		if((isPrepared && isVisible && !runRequest && !hasLoadOnce) || isNeedRefreshList){
			startIndex = 0;
			if(showRefreshView){
				showRefreshView();
			}
			requestData();
			requestBadge();
		}
	}
	
	@Override
	protected void loadmore(boolean isload) {
		
	}
	
	private void updataView(ArrayList<RepairBean> mList, boolean hasMore){
		mListView.setPullLoadEnable(hasMore);
		// Offset 0 means a fresh first page: the received list becomes the shared list and the
		// adapter is set on the list view again. Any other offset appends to the existing list.
		if(startIndex == 0){
			this.mList = mList;
			if(repairListAdapter == null){
				// Without an activity the adapter cannot be built, so the update stops before the
				// page state or onFinishLoad is touched.
				if(getActivity() == null){
					return;
				}
				repairListAdapter = new RepairListAdapter(getActivity(), baffleHandler, this.mList, mListView, new OnEmptyListListener());
			}else {
				repairListAdapter.setList(this.mList);
			}
			mListView.setAdapter(repairListAdapter);
		}else {
			this.mList.addAll(mList);
			if(repairListAdapter == null){
				if(getActivity() == null){
					return;
				}
				repairListAdapter = new RepairListAdapter(getActivity(), baffleHandler, this.mList, mListView, new OnEmptyListListener());
				mListView.setAdapter(repairListAdapter);
			}else {
				repairListAdapter.notifyDataSetChanged();
			}
		}
		
		// A list that is empty after replacing or appending shows the error page instead of the
		// list.
		if(this.mList.size() == 0){
			showErrorPage();
		}else {
			showListView();
		}
		
		onFinishLoad();
	}
	
	/** 隐藏或显示界面上的蒙层*/
	private Handler baffleHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 0 shows the overlay and 1 hides it; this handler is passed to the adapter when
			// the adapter is created.
			if (msg.what == 0) {
				showHideBaffle(true);
			} else if (msg.what == 1) {
				showHideBaffle(false);
			}
		};
	};

	/**列表为空事件监听器*/
	private class OnEmptyListListener implements OnEmptyList{
		/**
		 * Handed to each RepairListAdapter that is built; it responds by showing the error page.
		 */
		@Override
		public void onEmptyList() {
			showErrorPage();
		}
	}
	
	/*****************************fragment对外接口*****************************/
	/**强制刷新列表*/
	public void refresh(){
		// Unlike refreshList, this skips the prepared, visible and already-loaded checks and
		// always shows the refresh view.
		startIndex = 0;
		showRefreshView();
		requestData();
		requestBadge();
	}
	
	/**
	 * 请求角标数量
	 */
	private void requestBadge() {
		if(getActivity() == null){
			return;
		}
		FunctionRedDotTask redTask = new FunctionRedDotTask(getActivity(), showbadgeHandler, null);
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Badge type 0 is requested only when BLApp.isCRepair is set; otherwise an empty list is
		// passed to exe.
		if(BLApp.isCRepair){
			list.add(0);
		}
		redTask.exe(list);
	}
	
	/**
	 * 用于获取角标数量的handler
	 */
	private Handler showbadgeHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only a what of 0 updates the badge; all other replies are ignored.
			if(msg.what == 0){
				setTabBadge();
			}
		};
	};
	
	/**
	 * 更新角标显示
	 */
	public void setTabBadge(){
		// The count is read from the app-wide red-dot map under REDDOT_REPAIR at the time of the
		// call. Nothing happens if the host is not a RepairFragmentActivity.
		if(getActivity() != null && getActivity() instanceof RepairFragmentActivity){
			((RepairFragmentActivity)
					getActivity()).setTabBadge(BLApp.getInstance().getRedDotMap().get(ConstantField.REDDOT_REPAIR));
		}
	}
}

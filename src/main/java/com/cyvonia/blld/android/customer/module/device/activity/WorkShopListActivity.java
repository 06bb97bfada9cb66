/*
 * Loads a list of WorkShop entries through WorkShopListTask and shows them in a pull-to-refresh
 * XListView, marking the entry whose id came in the launching intent's "id" extra. onCreate reads
 * that id, then builds the title and list before calling query, so listView and adapter exist by
 * the time queryHandler uses them. query shows the baffle layer and hands queryHandler to the
 * task. The handler refills the shared list, ends a pull refresh if one is running, and hides the
 * baffle layer again. The adapter holds this same list object, so refilling it and calling
 * notifyDataSetChanged redraws the rows.
 */
package com.cyvonia.blld.android.customer.module.device.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.customer.module.device.adapter.WorkShopListAdapter;
import com.cyvonia.blld.android.customer.module.device.bean.WorkShop;
import com.cyvonia.blld.android.customer.module.device.task.WorkShopListTask;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.utils.xlistview.XListView;

import java.util.ArrayList;

public class WorkShopListActivity extends NavigationBaseActivity
		implements JsonConst, ConstantField {
	private XListView listView;
	private WorkShopListAdapter adapter;
	private String selectId;
	private ArrayList<WorkShop> list = new ArrayList<WorkShop>();
	/**
	 * Set by a pull refresh so the handler knows to call stopRefresh; it is cleared again when
	 * either a list or a message arrives.
	 */
	private boolean refresh;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectId = getIntent().getStringExtra("id");
		initTitle();
		initView();
		initListView();
		query();
	}
	
	private void query() {
		baffleLayer.setVisibility(View.VISIBLE);
		WorkShopListTask task = new WorkShopListTask(this, queryHandler, null);
		task.query();
	}
	
	private void initTitle() {
		title.setText("选择工段");
	}
	
	private void initView() {
		
	}
	@SuppressWarnings("unchecked")
	private Handler queryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				msg.getData();
				// The list is cleared before the result is checked, so a null or empty result
				// leaves the screen empty rather than keeping the old entries.
				list.clear();
				ArrayList<WorkShop> listTmp = (ArrayList<WorkShop>) msg.obj;
				if (refresh) {
					refresh = false;
					listView.stopRefresh();
				}
				if (listTmp != null && listTmp.size() > 0) {
					list.addAll(listTmp);
				}
				adapter.notifyDataSetChanged();
				break;
			case 101:
				String str = (String) msg.obj;
				T.show(WorkShopListActivity.this, str);
				if (refresh) {
					refresh = false;
					listView.stopRefresh();
				}
				break;
			}
			// Runs after every message, including what values that neither case handles, so the
			// baffle layer shown by query is always hidden again.
			baffleLayer.setVisibility(View.GONE);
		}
	};
	
	private void initListView() {
		listView = new XListView(this);
		adapter = new WorkShopListAdapter(this, list);
		adapter.selectId = selectId;
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				refresh = true;
				query();
			}
			
			@Override
			public void onLoadMore() {
				
			}
		});
		listView.setPullLoadEnable(false);
		
		body.addView(listView, Helper.fillparent);
	}
}

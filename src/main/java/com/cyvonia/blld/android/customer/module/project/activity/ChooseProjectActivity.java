/*
 * Shows a searchable, paged list of projects and passes the "id" intent extra to the list adapter
 * as the selected id. query() starts a GetProjectListTask with the trimmed search text and the
 * current offset, and the result returns through queryHandler. Search, search-click, clear and
 * pull-to-refresh set offset to 0 first, so the next result replaces the list. Load-more keeps
 * offset, so the result is appended. After appending, the handler sets offset to the list size,
 * which becomes the start of the next page.
 */
package com.cyvonia.blld.android.customer.module.project.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.module.message.adapter.BaseDataListAdapter;
import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;
import com.cyvonia.blld.android.customer.module.message.task.GetProjectListTask;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.utils.xlistview.XListView;
import com.cyvonia.blld.android.customer.widget.FormSearchView;

import java.util.ArrayList;

/**
 * 项目选择
 */
public class ChooseProjectActivity extends NavigationBaseActivity implements
		JsonConst,ConstantField
{

	/**
	 * The adapter is built on this same list instance, and the handler changes it in place before
	 * calling notifyDataSetChanged.
	 */
	private ArrayList<SimpleData> list = new ArrayList<SimpleData>();

	protected FormSearchView searchView;
	private XListView listView;
	private BaseDataListAdapter adapter;

	/**
	 * A value of 0 means the next result replaces the list; otherwise it equals the number of
	 * items already loaded.
	 */
	protected int offset = 0;
	
	/**选择的id*/
	private String selectId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This is null when the extra is absent; it is handed unchanged to the adapter in
		// initListView.
		selectId = getIntent().getStringExtra("id");
		initTitle();
		initView();
		initListView();
		initEvent();
		query(true);
		Watermark.getInstance().show(this ,container
				, Helper.getWaterMarkText());
	}

	protected void query(boolean showBaffle)
	{
		// Callers pass true for user searches and false for pull gestures; the handler hides the
		// layer after every message either way.
		if (showBaffle)
		{
			baffleLayer.setVisibility(View.VISIBLE);
		}
		GetProjectListTask task = new GetProjectListTask(this , queryHandler ,
				null);
		task.exe(searchView.getText().trim(), offset);
	}

	protected void initTitle()
	{
		title.setText("选择项目");
	}

	protected void initView()
	{
		searchView = new FormSearchView(this, "请输入项目名称进行搜索");
		body.addView(searchView);
	}

	private void initListView()
	{
		listView = new XListView(this);

		adapter = new BaseDataListAdapter(this, list);
		adapter.selectId = selectId;
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		// Pull-to-load stays off until the handler enables it from the "hasmore" flag of a result.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(new XListView.IXListViewListener()
		{
			@Override
			public void onRefresh()
			{
				offset = 0;
				query(false);
			}

			@Override
			public void onLoadMore()
			{
				// Offset is left unchanged here, so the request starts after the items already
				// loaded.
				query(false);
			}
		});
		listView.setPullLoadEnable(false);
		body.addView(listView, Helper.fillparent);
	}

	private void initEvent()
	{
		searchView.setClick(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event)
			{
				// Only the IME search action is consumed; other actions return false so the
				// default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					searchView.hideInputMethod();
					offset = 0;
					query(true);
					return true;
				}
				return false;
			}
		});
		searchView.setSearchClick(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				searchView.hideInputMethod();
				offset = 0;
				query(true);
			}
		});
		searchView.setDelClick(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				offset = 0;
				// The text is cleared before query() runs, so the request is sent with an empty
				// search string.
				searchView.setText("");
				searchView.hideInputMethod();
				query(true);
			}
		});
	}

	protected Handler queryHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				// Success case. Example: offset 0 and 20 items returned, so the list is cleared,
				// 20 items are added and offset becomes 20. A following load-more that returns 15
				// items makes offset 35. An empty or null page leaves offset unchanged.
				case 0:
					Bundle b = msg.getData();
					ArrayList<SimpleData> mList = (ArrayList<SimpleData>) b
							.getSerializable("list");
					boolean hasmore = b.getBoolean("hasmore");
					listView.setPullLoadEnable(hasmore);
					// This check must run before addAll; otherwise a fresh search would be
					// appended to stale results.
					if (offset == 0)
					{
						list.clear();
						listView.stopRefresh();
					}
					if (mList != null && mList.size() > 0)
					{
						list.addAll(mList);
						offset = list.size();
					}
					listView.stopLoadMore();
					adapter.notifyDataSetChanged();
					break;
				// Error case: msg.obj is shown as text, both pull indicators are stopped and the
				// list is kept.
				case 101:
					T.show(ChooseProjectActivity.this, (String) msg.obj);
					listView.stopRefresh();
					listView.stopLoadMore();
					break;
			}
			// This runs for every message, including unknown what values, so the empty view and
			// the baffle are always brought up to date.
			if (list.size() <= 0)
			{
				nodataLay.setVisibility(View.VISIBLE);
			} else
			{
				nodataLay.setVisibility(View.GONE);
			}
			baffleLayer.setVisibility(View.GONE);
		}

	};

}

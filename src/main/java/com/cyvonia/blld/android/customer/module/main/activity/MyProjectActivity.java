/*
 * Shows the user's projects as a paged list and opens a project's detail screen when a row is
 * tapped. query starts a GetProjectListTask for LIMIT_DEFAULT rows from the current offset. Its
 * reply reaches queryHandler on the main thread, which replaces or appends rows, decides whether
 * load-more is allowed and stops the refresh and load-more indicators. Pull-to-refresh resets
 * offset to 0 before querying, while load-more queries from the rows already held.
 */
package com.cyvonia.blld.android.customer.module.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.customer.module.main.utils.Watermark;
import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;
import com.cyvonia.blld.android.customer.module.message.task.GetProjectListTask;
import com.cyvonia.blld.android.customer.module.project.activity.ProjectDetailFragmentActivity;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.utils.xlistview.XListView;

import java.util.ArrayList;

/**
 * 我的项目：项目列表，点击进入项目详情
 */
public class MyProjectActivity extends NavigationBaseActivity implements ConstantField {

	/**
	 * Rows behind the adapter; they change only in queryHandler, and each change is followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<SimpleData> list = new ArrayList<SimpleData>();
	private XListView listView;
	private ProjectAdapter adapter;

	/**
	 * Number of rows already loaded; 0 means the next reply replaces the list instead of
	 * appending.
	 */
	private int offset = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title.setText("我的项目");
		initListView();
		query(true);
		// Watermark.show adds its overlay as the container's last child, so it is drawn over the
		// container's other children.
		Watermark.getInstance().show(this, container, Helper.getWaterMarkText());
	}

	private void initListView() {
		listView = new XListView(this);
		adapter = new ProjectAdapter();
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		// Load-more stays off until a reply reports hasmore.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// With offset 0 the handler clears the list when the reply arrives, so the old
				// rows stay on screen until then.
				offset = 0;
				query(false);
			}

			@Override
			public void onLoadMore() {
				// offset already equals list.size(), so the next page starts after the last row
				// shown.
				query(false);
			}
		});
		body.addView(listView, Helper.fillparent);
	}

	/**
	 * @param showBaffle true covers the page while the first page loads
	 */
	private void query(boolean showBaffle) {
		if (showBaffle) {
			baffleLayer.setVisibility(View.VISIBLE);
		}
		new GetProjectListTask(this, queryHandler, null).exe(LIMIT_DEFAULT, offset, false);
	}

	private Handler queryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					Bundle b = msg.getData();
					ArrayList<SimpleData> mList = (ArrayList<SimpleData>) b.getSerializable("list");
					// Every successful reply sets load-more from hasmore, so the last page turns
					// the footer load off.
					listView.setPullLoadEnable(b.getBoolean("hasmore"));
					// Example: a refresh gives offset 0, and a reply of 20 rows clears the list,
					// adds them and sets offset to 20. A load-more reply of 20 rows then appends
					// them, giving 40.
					if (offset == 0) {
						list.clear();
						listView.stopRefresh();
					}
					// A null or empty page leaves offset unchanged, so an empty refresh keeps
					// offset 0 and shows the empty view.
					if (mList != null && mList.size() > 0) {
						list.addAll(mList);
						offset = list.size();
					}
					listView.stopLoadMore();
					adapter.notifyDataSetChanged();
					break;
				case 101:
					// An error reply carries its text in msg.obj and leaves the rows as they are.
					T.show(MyProjectActivity.this, (String) msg.obj);
					listView.stopRefresh();
					listView.stopLoadMore();
					break;
			}
			// Runs for every message, including codes not handled above, so the empty view and the
			// baffle are always updated.
			nodataLay.setVisibility(list.size() <= 0 ? View.VISIBLE : View.GONE);
			baffleLayer.setVisibility(View.GONE);
		}
	};

	private class ProjectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MyProjectActivity.this)
						.inflate(R.layout.my_project_list_item, parent, false);
			}
			final SimpleData project = list.get(position);
			((TextView) convertView.findViewById(R.id.project_name)).setText(project.name);
			// The listener is set on every bind because a reused row may now show another project;
			// it captures this row's project.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyProjectActivity.this,
							ProjectDetailFragmentActivity.class);
					intent.putExtra("id", project.id);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}
}

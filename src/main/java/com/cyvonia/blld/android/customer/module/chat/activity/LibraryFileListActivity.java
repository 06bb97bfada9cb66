/*
 * Lists a device library's files with text search and live download updates. The device bean and
 * project id from the intent are used to build a LibraryFileListView. Search, submit and clear
 * each set the list's search string, reset its offset to 0 and re-query. A broadcast receiver
 * passes each download-progress FileBean on to the list.
 */
package com.cyvonia.blld.android.customer.module.chat.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.customer.module.chat.view.LibraryFileListView;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.widget.FormSearchView;

public class LibraryFileListActivity extends NavigationBaseActivity implements JsonConst {

	private DeviceListBean bean;
	private FormSearchView searchView;
	private LibraryFileListView listView;
	private UpdataFileReceiver fileReceiver;
	private IntentFilter filter = new IntentFilter("file_download_progress_intent_filter");
	private String projectId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bean = (DeviceListBean) getIntent().getSerializableExtra("device");
		projectId = getIntent().getStringExtra("projectid");
		// Registered before the views exist, which is why onReceive checks listView for null.
		// onDestroy unregisters it.
		registerReceiver(fileReceiver = new UpdataFileReceiver(), filter);
		initTitle();
		initView();
		initEvent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(fileReceiver);
	}

	private void initEvent() {
		searchView.setClick(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search IME action is consumed; other actions return false so the
				// default handling runs.
				boolean flag = false;
				switch (actionId) {
					case EditorInfo.IME_ACTION_SEARCH:
						searchView.hideInputMethod();
						listView.searchStr = searchView.getText();
						// Offset 0 restarts paging from the first page for the new search string.
						listView.offset = 0;
						listView.query();
						flag = true;
				}
				return flag;
			}
		});
		searchView.setDelClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchView.setText("");
				searchView.hideInputMethod();
				// Clearing sets the search string to null, not to empty text, before re-querying.
				listView.searchStr = null;
				listView.offset = 0;
				listView.query();
			}
		});
		searchView.setSearchClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchView.hideInputMethod();
				listView.searchStr = searchView.getText();
				listView.offset = 0;
				listView.query();
			}
		});

	}

	private void initView() {
		searchView = new FormSearchView(this, "请输入文件名称搜索");
		listView = new LibraryFileListView(this, bean, projectId);
		body.addView(searchView);
		body.addView(listView, Helper.fillparent);
	}

	private void initTitle() {
		// The title keeps its default when no device extra was passed.
		if (bean != null)
			title.setText(bean.name);
	}

	private class UpdataFileReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			FileBean fileBean = (FileBean) intent.getSerializableExtra("extra_file_bean");
			if (listView != null)
				listView.updataFile(fileBean);
		}
	}
}

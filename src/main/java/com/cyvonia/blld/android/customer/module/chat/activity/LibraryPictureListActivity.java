/*
 * Shows a device library's pictures. The device bean and project id from the intent build a
 * LibraryPictureListView that fills the body, and the device name becomes the title when a bean is
 * present.
 */
package com.cyvonia.blld.android.customer.module.chat.activity;

import android.os.Bundle;

import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.base.NavigationBaseActivity;
import com.cyvonia.blld.android.customer.module.chat.view.LibraryPictureListView;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.utils.Helper;

public class LibraryPictureListActivity extends NavigationBaseActivity implements JsonConst {

	private DeviceListBean bean;
	private LibraryPictureListView listView;
	private String projectId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Either extra may be absent; a null bean only skips the title here and is passed to the
		// list unchanged.
		bean = (DeviceListBean) getIntent().getSerializableExtra("device");
		projectId = getIntent().getStringExtra("projectid");
		initTitle();
		initView();
	}

	private void initView() {
		listView = new LibraryPictureListView(this, bean, projectId);
		body.addView(listView, Helper.fillparent);
	}

	private void initTitle() {
		if (bean != null)
			title.setText(bean.name);
	}
}

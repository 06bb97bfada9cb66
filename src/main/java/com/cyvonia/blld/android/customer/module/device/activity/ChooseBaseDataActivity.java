/*
 * Reuses the project chooser's screen, list handler and paging, and overrides only the fetch, the
 * title and the search box. The parent calls these hooks, and getTypeName fills the title and
 * search box from the type extra.
 */
package com.cyvonia.blld.android.customer.module.device.activity;

import android.os.Bundle;
import android.view.View;

import com.cyvonia.blld.android.customer.module.device.task.BasedataListTask;
import com.cyvonia.blld.android.customer.module.project.activity.ChooseProjectActivity;
import com.cyvonia.blld.android.customer.widget.FormSearchView;

/**
 * 基础数据选择（如工段）。extra "type" 为基础数据类型，"id" 为已选中的id；
 * 点击列表项由 BaseDataListAdapter 以 "simple_data" 返回。列表、搜索和分页同项目选择，
 * 只是数据来自 BasedataList。
 */
public class ChooseBaseDataActivity extends ChooseProjectActivity
{
	/** 每页条数 */
	private static final int PAGE_SIZE = 20;

	/**基础数据类型*/
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Read before super.onCreate, which sets the title and the search hint from it.
		type = getIntent().getStringExtra("type");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void query(boolean showBaffle)
	{
		// With showBaffle false the loading cover is left as it is.
		if (showBaffle)
		{
			baffleLayer.setVisibility(View.VISIBLE);
		}
		BasedataListTask task = new BasedataListTask(this , queryHandler ,
				null);
		// The task receives the type, 20 per page, the inherited offset and the trimmed search
		// text, and replies to the inherited queryHandler.
		task.exe(type, PAGE_SIZE, offset, searchView.getText().trim());
	}

	/**
	 * 类型的中文名，用于标题和搜索提示
	 */
	private String getTypeName()
	{
		// Any other type, including a missing extra (null), gets the generic name.
		if ("workshop".equals(type))
		{
			return "工段";
		}
		return "基础数据";
	}

	@Override
	protected void initTitle()
	{
		title.setText("选择" + getTypeName());
	}

	@Override
	protected void initView()
	{
		searchView = new FormSearchView(this, "请输入" + getTypeName() + "名称进行搜索");
		body.addView(searchView);
	}
}

/*
 * A form button row that inflates a layout with a single button, labels it from the constructor
 * and lets callers set its click listener or change its text later.
 */
package com.cyvonia.blld.android.customer.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.utils.DensityUtil;

/**
 * 填报界面按钮公用View
 */
public class FormBtnView extends RelativeLayout {
	private Context mContext;
	private LayoutProportion lp;
	private RelativeLayout item, body;
	private BLApp app;
	private String title;
	
	private Button btn;
	public FormBtnView(Context context, String title) {
		super(context);
		this.mContext = context;
		this.app = BLApp.getInstance();
		this.lp = this.app.getProportion();
		this.title = title;
		initView();
	}

	public FormBtnView(Context context, String title, boolean isAddTop) {
		// The two-argument constructor runs first, so body and btn already exist before the
		// optional styling below.
		this(context, title);
		if (isAddTop) {
			// Padding is given in dp and converted to pixels for the screen density: 20 dp above
			// and 10 dp below, with the button switched to the yellow background and text colour.
			int top = DensityUtil.dip2px(context, 20);
			int bottom = DensityUtil.dip2px(context, 10);
			this.body.setPadding(0, top, 0, bottom);
			this.btn.setBackgroundResource(R.drawable.dialog_btn_yellow);
			this.btn.setTextColor(Color.parseColor("#ED9F01"));
		}
	}

	private void initView() {
		this.item = ((RelativeLayout) LayoutInflater.from(this.mContext).inflate(R.layout.customform_plugin_btn, this));
		this.body = ((RelativeLayout) this.item.findViewById(R.id.rl_bg));
		btn = (Button) this.item.findViewById(R.id.btn);
		btn.setText(title);
	}

	public void setClick(View.OnClickListener click) {
		btn.setOnClickListener(click);
	}

	public void setTitle(String title) {
		this.btn.setText(title);
	}

}

/*
 * A form section header that inflates a title layout into itself, sets the title given at
 * construction and offers setContent for a second text line.
 */
package com.cyvonia.blld.android.customer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;

/**
 * 填报界面title公用View
 */
public class FormBigTitleView extends RelativeLayout {
	private Context mContext;
	private LayoutProportion lp;
	private RelativeLayout item, body;
	private BLApp app;
	private String title;
	private TextView tv_title,tv_review;
	public FormBigTitleView(Context context, String title) {
		super(context);
		this.mContext = context;
		this.app = BLApp.getInstance();
		this.lp = this.app.getProportion();
		this.title = title;
		initView();
	}

	private void initView() {
		// With this as root the layout is attached here and this view is returned, so the ids are
		// found among its children.
		this.item = ((RelativeLayout) LayoutInflater.from(this.mContext).inflate(R.layout.customform_plugin_title, this));
		this.body = ((RelativeLayout) this.item.findViewById(R.id.rl_bg));
		tv_title = (TextView) this.item.findViewById(R.id.tv_title);
		tv_title.setText(title);
		tv_review = (TextView) this.item.findViewById(R.id.tv_review);
	}

	/**
	 * Changes only the second label; the title keeps the text set at construction.
	 */
	public void setContent(String text){
		tv_review.setText(text);
	}
}

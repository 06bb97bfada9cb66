/*
 * Inflates the line layout into this view and does nothing else.
 */
package com.cyvonia.blld.android.customer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;

public class FormLineView extends RelativeLayout{

	private RelativeLayout item;
	
	private LayoutProportion lp;
	private BLApp app;
	private Context mContext;

	public FormLineView(Context context) {
		super(context);
		this.mContext = context;
		app = BLApp.getInstance();
		lp = app.getProportion();
		initView();
	}

	private void initView() {
		// With a non-null root, inflate attaches the layout to this view.
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.customform_plugin_line, this);
	}

}

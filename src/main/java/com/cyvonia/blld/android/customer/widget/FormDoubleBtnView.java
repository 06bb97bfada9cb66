/*
 * Inflates a two-button layout into this view, labels the buttons with the titles given at
 * construction, and lets callers attach a click listener to each button; a new listener replaces
 * the previous one.
 */
package com.cyvonia.blld.android.customer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;

public class FormDoubleBtnView extends RelativeLayout{
	
	private RelativeLayout item;
	private TextView leftBtn;
	private TextView rightBtn;
	
	private Context mContext;
	private String leftTitle,rightTitle;

	public FormDoubleBtnView(Context context,String leftTitle,String rightTitle) {
		super(context);
		this.mContext = context;
		this.leftTitle = leftTitle;
		this.rightTitle = rightTitle;
		initView();
	}

	private void initView() {
		// Attaches the layout to this view; item is this view.
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.customform_plugin_doublebtn, this);
		leftBtn = (TextView) item.findViewById(R.id.left_btn);
		rightBtn = (TextView) item.findViewById(R.id.right_btn);
		leftBtn.setText(leftTitle);
		rightBtn.setText(rightTitle);
	}
	
	public void setLeftClick(OnClickListener listener){
		leftBtn.setOnClickListener(listener);
	}
	
	/**
	 * Sets the listener for the right-hand button.
	 */
	public void setRgihtClick(OnClickListener listener){
		rightBtn.setOnClickListener(listener);
	}

}

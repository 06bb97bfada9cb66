/*
 * Builds a form row with a title, a review text and two square buttons, and lets callers attach
 * listeners to the whole row and to each button. The buttons' sides come from
 * LayoutProportion.item_enter scaled by 0.8. Visibility is controlled per button. setContent and
 * getText write and read the review text.
 */
package com.cyvonia.blld.android.customer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;

public class FormEnterView extends RelativeLayout {

	private RelativeLayout item;
	private RelativeLayout bodylay;
	private LinearLayout btnLay;
	private TextView tv_title;
	private TextView tv_review;
	private Button btn1, btn2;

	private Context mContext;
	private String title;
	private int titleWidth;

	private BLApp app;
	private LayoutProportion lp;

	public FormEnterView(Context context, String title, int width) {
		super(context);
		this.mContext = context;
		this.title = title;
		this.titleWidth = width;
		app = BLApp.getInstance();
		lp = app.getProportion();
		initView();
	}

	/**
	 * Delegates first so initView has assigned btn2 before its background is replaced.
	 */
	public FormEnterView(Context context, String title, int width,
			int back_resId) {
		this(context, title, width);
		btn2.setBackgroundResource(back_resId);
	}

	/**
	 * item is this view, since inflate attaches the layout to it, so the listener covers the whole
	 * row.
	 */
	public void setClick(OnClickListener listener) {
		item.setOnClickListener(listener);
	}

	/**
	 * The first button is the enter_btn_1 view.
	 */
	public void setFirstBtnClick(OnClickListener listener) {
		btn1.setOnClickListener(listener);
	}

	/**
	 * The second button is the enter_btn_0 view, the one given a background by the four-argument
	 * constructor.
	 */
	public void setSecondClick(OnClickListener listener) {
		btn2.setOnClickListener(listener);
	}

	private void initView() {
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.customform_plugin_enter, this);
		bodylay = (RelativeLayout) item.findViewById(R.id.enter_body_lay);
		btnLay = (LinearLayout) item.findViewById(R.id.enter_btn_lay);
		tv_title = (TextView) item.findViewById(R.id.enter_title_tv);
		tv_title.setText(title);
		btn2 = (Button) item.findViewById(R.id.enter_btn_0);
		btn1 = (Button) item.findViewById(R.id.enter_btn_1);
		tv_review = (TextView) item.findViewById(R.id.enter_review);
		
		ViewGroup.LayoutParams leftParams = tv_title.getLayoutParams();
		leftParams.width = titleWidth;
		ViewGroup.LayoutParams btn2_params = btn2.getLayoutParams();
		// Example: item_enter 101 gives 80.8, truncated by the cast to 80 pixels for both height
		// and width.
		btn2_params.height = (int) (lp.item_enter * 0.8);
		btn2_params.width = (int) (lp.item_enter * 0.8);
		ViewGroup.LayoutParams btn1_params = btn1.getLayoutParams();
		btn1_params.height = (int) (lp.item_enter * 0.8);
		btn1_params.width = (int) (lp.item_enter * 0.8);
	}

	public void showSecondBtn(boolean isShow) {
		if (isShow) {
			btn2.setVisibility(View.VISIBLE);
		} else {
			// GONE also frees the button's space in the layout.
			btn2.setVisibility(View.GONE);
		}
	}
	
	public void showFirstBtn(boolean isShow) {
		if (isShow) {
			btn1.setVisibility(View.VISIBLE);
		} else {
			btn1.setVisibility(View.GONE);
		}
	}

	public void setContent(String content) {
		tv_review.setText(content);
	}

	public String getText() {
		return tv_review.getText().toString();
	}

}

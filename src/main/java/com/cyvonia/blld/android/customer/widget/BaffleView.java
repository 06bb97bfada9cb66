/*
 * An overlay that inflates a fixed layout holding a progress label and a tip label, lets callers
 * show, hide and set them, and reads the progress back as an integer parsed from the label's text.
 */
package com.cyvonia.blld.android.customer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.utils.StringUtil;

public class BaffleView extends RelativeLayout {
	private TextView progress, tipTv;
	
	public BaffleView(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.baffle_plate, null);
		progress = (TextView) view.findViewById(R.id.progress);
		tipTv = (TextView) view.findViewById(R.id.tv_baffle_waiting);
		addView(view);
	}
	
	public void setProgressTextVisible() {
		progress.setVisibility(View.VISIBLE);
	}
	
	public void setProgressTextGone() {
		progress.setVisibility(View.GONE);
	}
	
	public void setProgressText(String text) {
		progress.setText(text);
	}
	
	/**
	 * Parses text such as "45%" to 45; text that is empty, has no trailing percent sign, or has a
	 * non-integer part such as "4.5%" yields 0.
	 */
	public int getProgress() {
		String text = progress.getText().toString();
		int rtn = 0;
		if (!StringUtil.isEmpty(text) && text.endsWith("%")) {
			text = text.substring(0, text.indexOf("%"));
			try {
				rtn = Integer.valueOf(text);
			} catch (Throwable e) {
			}
		}
		return rtn;
	}
	
	public void setTipText(String text) {
		tipTv.setText(text);
	}
	
	public void setTipTextColor(int color) {
		tipTv.setTextColor(color);
	}
}

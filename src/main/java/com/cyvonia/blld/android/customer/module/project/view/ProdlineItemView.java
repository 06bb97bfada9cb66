/*
 * Shows one production line as name and capacity text, with an optional header row, inflated from
 * prodline_item.
 */
package com.cyvonia.blld.android.customer.module.project.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;
import com.cyvonia.blld.android.customer.utils.StringUtil;

public class ProdlineItemView extends RelativeLayout{
	private TextView tv_title,tv_name, tv_desc;
	
	private Context mContext;
	private RelativeLayout item;
	public ProdlineItemView(Context context) {
		super(context);
        mContext = context;
		initView();
	}

	/**
	 * A null bean or an empty name hides the whole item. Otherwise the header row is shown only
	 * when isTitle is true, which ProdlinesView passes for the first item.
	 */
	public void setData(SimpleData data, boolean isTitle){
		if(data!=null && StringUtil.isNotEmpty(data.name)){
			setVisibility(View.VISIBLE);
			if(isTitle){
				tv_title.setVisibility(View.VISIBLE);	
			}else{
				tv_title.setVisibility(View.GONE);
	    	} 
			tv_name.setText(data.name);
			tv_desc.setText(data.desc);
		}else{
			setVisibility(View.GONE);
		}
	}
	
	private void initView() {
		// Inflating with this as root attaches the layout to this view and returns this, so the
		// cast and the lookups below act on this view's children.
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                R.layout.prodline_item, this);
		tv_title = (TextView) item.findViewById(R.id.prodline_title_tv);
		tv_name = (TextView) item.findViewById(R.id.item_name);
		tv_desc = (TextView) item.findViewById(R.id.desc_tv);
		
	}
}

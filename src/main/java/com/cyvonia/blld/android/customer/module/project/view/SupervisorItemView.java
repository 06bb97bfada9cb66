/*
 * Shows one supervisor as a "name | post" line above the phone number, inflated from
 * supervisors_item.
 */
package com.cyvonia.blld.android.customer.module.project.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.utils.StringUtil;

public class SupervisorItemView extends RelativeLayout{
	private TextView tv_title, tv_phone;
	private boolean isLast;
	
	private Context mContext;
	private RelativeLayout item;
	public SupervisorItemView(Context context, boolean isLast) {
		super(context);
        mContext = context;
        // isLast must be stored before initView, which reads it to drop the phone padding on the
        // last row.
        this.isLast = isLast;
		initView();
	}

	public void setData(UserBean data){
		// A null bean or an empty name hides the row instead of showing blank text.
		if(data!=null && StringUtil.isNotEmpty(data.name)){
			setVisibility(View.VISIBLE);
			tv_title.setText(data.name+" | "+data.post);
			tv_phone.setText(data.phone);
		}else{
			setVisibility(View.GONE);
		}
	}
	
	private void initView() {
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                R.layout.supervisors_item, this);
		tv_title = (TextView) item.findViewById(R.id.item_name);
		tv_phone = (TextView) item.findViewById(R.id.desc_tv);
		if(isLast){
			// All four padding sides become zero for the last row only.
			tv_phone.setPadding(0, 0, 0, 0);
		}
	}
}

/*
 * Displays a titled list of supervisors. The title text and width are fixed at construction, and
 * setData rebuilds one SupervisorItemView per entry inside the inflated container, hiding the
 * whole view when the list is null or empty.
 */
package com.cyvonia.blld.android.customer.module.project.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;

import java.util.ArrayList;

public class SupervisorView extends RelativeLayout{
	private TextView tv_title;
	private Context mContext;
	private RelativeLayout item;
	private LinearLayout container;
	private String title;
	private int titleWidth;
	
	public SupervisorView(Context context, String title, int titleWidth) {
		super(context);
		mContext = context;
		// Both fields are set before initView because initView applies them to the title view.
		this.title = title;
		this.titleWidth = titleWidth;
        initView();
	}
	
	public void setData(ArrayList<UserBean> projectItems) {
		container.removeAllViews();
		if(projectItems!=null && projectItems.size()>0){
			setVisibility(View.VISIBLE);
			int size = projectItems.size();
			for(int i=0; i<size; i++){
				// Only the last entry is flagged, so for three supervisors the third row loses its
				// phone padding.
				SupervisorItemView itemView = new SupervisorItemView(mContext, i==size-1);
				itemView.setData(projectItems.get(i));
				container.addView(itemView);
			}
		}else{
			setVisibility(View.GONE);
		}
	}
	
	private void initView() {
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.customform_plugin_supervisors,
                this);
		tv_title = (TextView) item.findViewById(R.id.surpervisor_title_tv);
		tv_title.setText(title);
		// The width is written straight into the layout params, so it is in pixels or one of the
		// LayoutParams size constants.
		tv_title.getLayoutParams().width = titleWidth;
		container = (LinearLayout) item.findViewById(R.id.surpervisor_container);
	}
}

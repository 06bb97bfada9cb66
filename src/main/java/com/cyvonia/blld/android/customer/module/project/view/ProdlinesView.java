/*
 * Lists production lines by adding one ProdlineItemView per entry to an inflated container, and
 * hides itself when there are none.
 */
package com.cyvonia.blld.android.customer.module.project.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;

import java.util.ArrayList;

public class ProdlinesView extends RelativeLayout{
	private Context mContext;
	private RelativeLayout item;
	private LinearLayout container;
	
	public ProdlinesView(Context context) {
		super(context);
		mContext = context;
        initView();
	}
	
	public void setData(ArrayList<SimpleData> projectItems) {
		// Clearing first lets setData be called again without doubling the rows.
		container.removeAllViews();
		if(projectItems!=null && projectItems.size()>0){
			setVisibility(View.VISIBLE);
			int size = projectItems.size();
			for(int i=0; i<size; i++){
				ProdlineItemView itemView = new ProdlineItemView(mContext);
				// Only the first row shows the header, so three entries give one header above
				// three rows.
				itemView.setData(projectItems.get(i), i==0);
				container.addView(itemView);
			}
		}else{
			setVisibility(View.GONE);
		}
	}
	
	private void initView() {
		item = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.customform_plugin_prodlines,
                this);
		// setData relies on this container, so initView must run in the constructor before any
		// setData call.
		container = (LinearLayout) item.findViewById(R.id.prodlines_container);
	}
}

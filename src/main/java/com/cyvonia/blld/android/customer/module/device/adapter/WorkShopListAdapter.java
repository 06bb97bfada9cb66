/*
 * Binds WorkShop entries to work_shop_list_item views, showing each name and a select icon on the
 * entry whose id equals selectId. Tapping a row puts that WorkShop in a result intent under
 * "workshop" and, when the context is WorkShopListActivity, sets it as that activity's OK result
 * and finishes it. The adapter keeps the list object it is given, so in-place changes appear after
 * notifyDataSetChanged.
 */
package com.cyvonia.blld.android.customer.module.device.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.device.activity.WorkShopListActivity;
import com.cyvonia.blld.android.customer.module.device.bean.WorkShop;

import java.util.ArrayList;

public class WorkShopListAdapter extends BaseAdapter implements JsonConst{
	private Context mContext;
	private ArrayList<WorkShop> list;
	public String selectId;
	private LayoutProportion proportion;
	
	public WorkShopListAdapter(Context context, ArrayList<WorkShop> list) {
		this.list = list;
		this.mContext = context;
		proportion = BLApp.getInstance().getProportion();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int item) {
		return list.get(item);
	}

	@Override
	public long getItemId(int id) {
		// The position doubles as the id, so ids shift when the list changes.
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Recycled views carry their Holder in the tag, so the three findViewById lookups run once
		// per inflated view.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.work_shop_list_item, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		setView(holder, position);
		return convertView;
	}

	private void setView(Holder holder, int position) {
		WorkShop bean = list.get(position);
		holder.nameTv.setText(bean.name);
		// Visibility is set in both branches because a reused view may still show the icon from
		// another row; a null selectId hides it everywhere.
		if (selectId != null && selectId.equals(bean.id)) {
			holder.selecticon.setVisibility(View.VISIBLE);
		} else {
			holder.selecticon.setVisibility(View.GONE);
		}
		// A new listener per bind keeps the click tied to the bean now shown, not the one the view
		// showed before.
		holder.item.setOnClickListener(new ItemClick(bean));
	}

	
	/**
	 * Replaces the list reference without copying, then redraws.
	 */
	public void setList(ArrayList<WorkShop> list) {
		this.list = list;
		notifyDataSetChanged();
	}
	
	class Holder {
		LinearLayout item;
		TextView nameTv;
		ImageView selecticon;
		Holder(View view) {
			item = (LinearLayout) view.findViewById(R.id.list_item);
			nameTv = (TextView) view.findViewById(R.id.work_shop_name);
			selecticon = (ImageView) view.findViewById(R.id.select_icon);
		}
	}
	
	class ItemClick implements View.OnClickListener {
		WorkShop bean;
		public ItemClick(WorkShop bean) {
			this.bean = bean;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("workshop", bean);
			if (mContext instanceof WorkShopListActivity) {
				((WorkShopListActivity) mContext).setResult(Activity.RESULT_OK, intent);
				((WorkShopListActivity) mContext).finish();
			}
		}
		
	}
}

/*
 * Shows a list of SimpleData entries as single-choice rows and returns the tapped entry to the
 * hosting Activity. getView inflates or reuses a row, then setView fills in the name, shows the
 * check icon only for the entry whose id equals selectId, and binds an ItemClick to that entry.
 * ItemClick puts the entry in a result Intent under "simple_data", sets RESULT_OK and finishes the
 * Activity. setList swaps the backing list and redraws.
 */
package com.cyvonia.blld.android.customer.module.message.adapter;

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
import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;

import java.util.ArrayList;

/**
 * 基础数据列表适配器，点击列表项后将选中数据返回给调用界面
 */
public class BaseDataListAdapter extends BaseAdapter implements JsonConst {

	private Context mContext;
	private ArrayList<SimpleData> list = null;
	/**
	 * Id of the currently chosen entry, set from outside; while it is null no row shows the check
	 * icon.
	 */
	public String selectId;
	private LayoutProportion proportion;

	public BaseDataListAdapter(Context context, ArrayList<SimpleData> list) {
		this.list = list;
		this.mContext = context;
		proportion = BLApp.getInstance().getProportion();
	}

	@Override
	public int getCount() {
		// The list from the constructor or setList must be non-null, since its size is read
		// directly.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids change when setList replaces the data.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder viewHolder = null;
		// Only a fresh row is inflated and given a Holder; a recycled convertView already carries
		// one in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.work_shop_list_item, null);
			viewHolder = new Holder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (Holder) convertView.getTag();
		}
		setView(viewHolder, position);
		return convertView;

	}

	private void setView(Holder viewHolder, int position) {
		SimpleData workShop = list.get(position);
		viewHolder.nameTv.setText(workShop.name);
		// The check icon is hidden explicitly in the else branch because a recycled row may still
		// show it from an earlier entry.
		if (selectId != null && selectId.equals(workShop.id)) {
			viewHolder.selecticon.setVisibility(View.VISIBLE);
		} else {
			viewHolder.selecticon.setVisibility(View.GONE);
		}

		// A new listener is set on every bind so a recycled row reports its current entry, not the
		// one it was first built for.
		viewHolder.item.setOnClickListener(new ItemClick(workShop));
	}

	/**
	 * 列表项
	 */
	class Holder {
		LinearLayout item;
		TextView nameTv;
		ImageView selecticon;

		Holder(View convertView) {
			item = (LinearLayout) convertView.findViewById(R.id.list_item);
			nameTv = (TextView) convertView.findViewById(R.id.work_shop_name);
			selecticon = (ImageView) convertView.findViewById(R.id.select_icon);
			
		}
	}

	/**
	 * 列表项点击事件
	 */
	class ItemClick implements View.OnClickListener {
		SimpleData bean;

		public ItemClick(SimpleData bean) {
			this.bean = bean;
		}

		@Override
		public void onClick(View v) {
			Intent result = new Intent();
			result.putExtra("simple_data", bean);
			// With a non-Activity context the click does nothing.
			if (mContext instanceof Activity) {
				Activity act = (Activity) mContext;
				act.setResult(Activity.RESULT_OK, result);
				((Activity)mContext).finish();
			}
		}

	}

	public void setList(ArrayList<SimpleData> list) {
		this.list = list;
		notifyDataSetChanged();
	}

}

/*
 * Lists product lines by name and colours each row's background from the item's isSelect flag.
 * getView reuses inflated rows through Holder, which looks up the row views once, and setView
 * rebinds the name and background for the position. setList replaces the backing list and asks the
 * attached view to redraw.
 */
package com.cyvonia.blld.android.customer.module.project.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.message.bean.SimpleData;

import java.util.ArrayList;

public class ProdLineAdapter extends BaseAdapter implements JsonConst {
	private Context mContext;
	private ArrayList<SimpleData> list;
	public String selectId;
	private LayoutProportion proportion;

	public ProdLineAdapter(Context context, ArrayList<SimpleData> list) {
		this.list = list;
		mContext = context;
		proportion = BLApp.getInstance().getProportion();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change meaning when setList supplies a reordered list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.prodline_list_item, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		setView(holder, position);
		return convertView;
	}

	private void setView(Holder holder, int position) {
		SimpleData prodLine = list.get(position);
		holder.nameTv.setText(prodLine.name);
		// The background is set in both branches so a recycled row never keeps the previous item's
		// colour.
		if (prodLine.isSelect) {
			holder.body.setBackgroundColor(Color.parseColor("#ffffff"));
		} else {
			holder.body.setBackgroundColor(Color.parseColor("#F9F9F9"));
		}
	}

	/**
	 * Stores the caller's list itself, so later changes to it appear after the next
	 * notifyDataSetChanged.
	 */
	public void setList(ArrayList<SimpleData> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	class Holder {
		RelativeLayout item;
		RelativeLayout body;
		TextView nameTv;

		Holder(View convertView) {
			item = (RelativeLayout) convertView.findViewById(R.id.list_item);
			body = (RelativeLayout) convertView.findViewById(R.id.prodline_body);
			nameTv = (TextView) convertView.findViewById(R.id.prodline_name);
		}
	}
}

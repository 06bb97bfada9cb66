/*
 * Renders a vertical timeline of TrackBean entries, one row per entry, reusing rows through a
 * view-tag Holder. Each row's connector lines and node drawable depend on its position: the first
 * row hides its top line, the last row hides its bottom line, and rows in between show both. The
 * title, content and time views are each hidden when their text is empty.
 */
package com.cyvonia.blld.android.customer.module.repair.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.repair.bean.TrackBean;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;

public class TrackAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<TrackBean> trackBeans;

	/**
	 * A null list is replaced with an empty one, so getCount returns 0 instead of failing.
	 */
	public TrackAdapter(Context context, ArrayList<TrackBean> data) {
		this.mContext = context;
		if (data == null) {
			data = new ArrayList<TrackBean>();
		}
		this.trackBeans = data;
	}

	@Override
	public int getCount() {
		return trackBeans.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the list is empty.
		if (trackBeans != null && trackBeans.size() > 0) {
			return trackBeans.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		Holder holder;
		if (convertview == null) {
			convertview = View.inflate(mContext, R.layout.item_traceitem, null);
			holder = new Holder(convertview);
			convertview.setTag(holder);
		} else {
			holder = (Holder) convertview.getTag();
		}
		setView(position, holder);
		return convertview;
	}

	/**
	 * The position checks run in order, so a single entry takes the first branch: top line hidden,
	 * node_top drawable, bottom line visible. With three entries, positions 0, 1 and 2 get
	 * node_top, node_middle and node_bottom.
	 */
	private void setView(int position, Holder holder) {
		TrackBean bean = trackBeans.get(position);
		if (position == 0) {
			// INVISIBLE rather than GONE keeps the line's space in the row layout.
			holder.node_top_line.setVisibility(View.INVISIBLE);
			holder.node_dot.setBackgroundResource(R.drawable.node_top);
			holder.node_bottom_line.setVisibility(View.VISIBLE);
		} else if (position == trackBeans.size() - 1) {
			holder.node_top_line.setVisibility(View.VISIBLE);
			holder.node_dot.setBackgroundResource(R.drawable.node_bottom);
			holder.node_bottom_line.setVisibility(View.INVISIBLE);
		} else {
			holder.node_top_line.setVisibility(View.VISIBLE);
			holder.node_dot.setBackgroundResource(R.drawable.node_middle);
			holder.node_bottom_line.setVisibility(View.VISIBLE);
		}

		// Each text view is shown or hidden on every bind, so a recycled row never keeps the text
		// or visibility of another entry.
		if (StringUtil.isNotEmpty(bean.title)) {
			holder.tv_title.setVisibility(View.VISIBLE);
			holder.tv_title.setText(bean.title);
		} else {
			holder.tv_title.setVisibility(View.GONE);
		}
		if (StringUtil.isNotEmpty(bean.content)) {
			holder.tv_content.setVisibility(View.VISIBLE);
			holder.tv_content.setText(bean.content);
		} else {
			holder.tv_content.setVisibility(View.GONE);
		}
		if (StringUtil.isNotEmpty(bean.time)) {
			holder.tv_time.setVisibility(View.VISIBLE);
			holder.tv_time.setText(bean.time);
		} else {
			holder.tv_time.setVisibility(View.GONE);
		}
	}

	/**
	 * Caches the row's views, found once when the row is inflated and reused through the view tag.
	 */
	private class Holder {
		public LinearLayout itemLayout;
		public ImageView node_dot;
		public TextView node_top_line;
		public TextView node_bottom_line;
		public TextView tv_title;
		public TextView tv_content;
		public TextView tv_time;

		public Holder(View view) {
			itemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);
			node_dot = (ImageView) view.findViewById(R.id.node_dot);
			node_top_line = (TextView) view.findViewById(R.id.node_top_line);
			node_bottom_line = (TextView) view
					.findViewById(R.id.node_bottom_line);
			tv_title = (TextView) view.findViewById(R.id.tv_title);
			tv_content = (TextView) view.findViewById(R.id.tv_content);
			tv_time = (TextView) view.findViewById(R.id.tv_time);
		}
	}

}

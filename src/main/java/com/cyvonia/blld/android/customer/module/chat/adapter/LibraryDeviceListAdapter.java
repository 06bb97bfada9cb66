/*
 * Lists devices by name. Each library_device_list_item row shows the name of the DeviceListBean at
 * its position, and a holder stored in the view's tag saves repeated view lookups. setList swaps
 * in another list and asks the attached view to redraw. Any list given must be non-null, since
 * getCount reads its size directly.
 */
package com.cyvonia.blld.android.customer.module.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;

import java.util.ArrayList;

public class LibraryDeviceListAdapter extends BaseAdapter implements JsonConst {
		private Context mContext;
		private LayoutProportion proportion;
		private ArrayList<DeviceListBean> list;
		public String selectId;
	
		public LibraryDeviceListAdapter(Context mContext,ArrayList<DeviceListBean> list){
			this.list = list;
			this.mContext = mContext;
			this.proportion = BLApp.getInstance().getProportion();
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
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if(convertView == null){
				// Inflating with a null parent means the layout params declared on the row's root
				// element are not applied.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.library_device_list_item, null);
				holder = new Holder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			setView(holder,position);
			return convertView;
		}
	
		private void setView(Holder holder,int position){			
			// Only the name is bound. A bean with a null name sets empty text.
			final DeviceListBean bean = list.get(position);
	
			holder.nameTv.setText(bean.name);
			
		}
	
		/**
		 * The given list is kept by reference, not copied. notifyDataSetChanged makes the view
		 * call getCount and getView again.
		 */
		public void setList(ArrayList<DeviceListBean> list){
			this.list = list;
			notifyDataSetChanged();
		}
	
		class Holder{
			LinearLayout item;
			TextView nameTv;
			/**
			 * Both child views are looked up once per inflated row and then reused for every
			 * position the row shows.
			 */
			Holder(View view){
				item = (LinearLayout)view.findViewById(R.id.list_item);
				nameTv = (TextView)view.findViewById(R.id.device_name);
			}
		}
	}

/*
 * Binds DeviceListBean rows to device_list_item views, reusing inflated views through Holder tags.
 * setView hides each optional text field when its value is empty and shows it with a label prefix
 * otherwise, shows a relation label only when isDeviceBind is set, marks the row whose id equals
 * selectId, and fills a picture grid. A row tap either returns the bean as the result of
 * DeviceListAcitivty when isSelect is set, or asks for location permissions and then opens
 * DeviceDetailActivity with the bean's id. The list is kept by reference, so callers change it in
 * place and notify, or swap it with setList.
 */
package com.cyvonia.blld.android.customer.module.device.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceDetailActivity;
import com.cyvonia.blld.android.customer.module.device.activity.DeviceListAcitivty;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceListBean;
import com.cyvonia.blld.android.customer.picture.adapter.ImageGridAdapter;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.view.NoScrollGrid;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.video.activity.MediaGalleryActivity;
import com.ysbing.ypermission.PermissionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter implements JsonConst{
	/**
	 * Location permissions requested through Helper.getPermission before the detail screen can be
	 * opened.
	 */
	private String[] perms = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
	private Context mContext;
	private ArrayList<DeviceListBean> list;
	/**
	 * When true, a row tap returns the device to the calling screen instead of opening its detail
	 * screen.
	 */
	private boolean isSelect;
	/**
	 * When true, the type label is shown with the bean's relation state; when false it is hidden.
	 */
	private boolean isDeviceBind;
	/**
	 * Id of the row that gets the select icon; it is compared to bean.id with equals, so null
	 * marks no row.
	 */
	public String selectId;
	
	public DeviceListAdapter(Context context, ArrayList<DeviceListBean> list, boolean isSelect, boolean isDeviceBind) {
		this.list = list;
		this.isSelect = isSelect;
		this.isDeviceBind = isDeviceBind;
		this.mContext = context;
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
		// The position itself serves as the id, so an item's id changes when rows are added or
		// removed before it.
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A recycled view already carries its Holder in its tag, so findViewById runs only once
		// per inflated view.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.device_list_item, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		setView(holder, position);
		return convertView;
	}

	private void setView(Holder holder, int position) {
		final DeviceListBean bean = list.get(position);
		holder.deviceTv.setText(bean.name);
		// Each optional field sets its visibility in both branches because a recycled view keeps
		// whatever the previous row left visible.
		if (StringUtil.isEmpty(bean.company)) {
			holder.companyTv.setVisibility(View.GONE);
		} else {
			holder.companyTv.setVisibility(View.VISIBLE);
			holder.companyTv.setText("客户：" + bean.company);
		}
		if (StringUtil.isEmpty(bean.project)) {
			holder.projectTv.setVisibility(View.GONE);
		} else {
			holder.projectTv.setVisibility(View.VISIBLE);
			holder.projectTv.setText("项目：" + bean.project);
		}
		if (StringUtil.isEmpty(bean.prodline)) {
			holder.prodlineTv.setVisibility(View.GONE);
		} else {
			holder.prodlineTv.setVisibility(View.VISIBLE);
			holder.prodlineTv.setText("生产线：" + bean.prodline);
		}
		if (StringUtil.isEmpty(bean.location)) {
			holder.locationTv.setVisibility(View.GONE);
		} else {
			holder.locationTv.setText("位置：" + bean.location);
			holder.locationTv.setVisibility(View.VISIBLE);
		}
		if (StringUtil.isEmpty(bean.locnumber)) {
			holder.locnumberTv.setVisibility(View.GONE);
		} else {
			holder.locnumberTv.setText("位号：" + bean.locnumber);
			holder.locnumberTv.setVisibility(View.VISIBLE);
		}
		if (StringUtil.isEmpty(bean.workshop)) {
			holder.workshopTv.setVisibility(View.GONE);
		} else {
			holder.workshopTv.setText("工段：" + bean.workshop);
			holder.workshopTv.setVisibility(View.VISIBLE);
		}
		
		// maintaindate is read as epoch milliseconds by new Date; zero or a negative value counts
		// as unset and hides the line.
		if (bean.maintaindate <= 0) {
			holder.maintendateTv.setVisibility(View.GONE);
		} else {
			holder.maintendateTv.setText("预计保养日期：" + 
					StringUtil.SIMPLE_DATE.format(new Date(bean.maintaindate)));
			holder.maintendateTv.setVisibility(View.VISIBLE);
		}
		
		if (isDeviceBind) {
			holder.typeTv.setVisibility(View.VISIBLE);
			switch (bean.type) {
			case 0:
				holder.typeTv.setText("未关联");
				break;
			case 1:
				holder.typeTv.setText("已关联");
				break;
			}
		} else {
			holder.typeTv.setVisibility(View.GONE);
		}
		
		if (selectId != null && selectId.equals(bean.id)) {
			holder.ivSelect.setVisibility(View.VISIBLE);
		} else {
			holder.ivSelect.setVisibility(View.GONE);
		}
		if (bean.pictures != null && bean.pictures.size() > 0) {
			holder.photoGrid.setVisibility(View.VISIBLE);
			// A new ImageGridAdapter is built on every bind, using the bean's own picture list and
			// the app's shared image worker.
			holder.photoGrid.setAdapter(new ImageGridAdapter(0, bean.pictures, mContext,
					BLApp.getInstance().getImageWorkerObj()));
			holder.photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, final View arg1, int i, long arg3) {
					// Taps on a picture whose upload progress equals 101 are ignored; any other
					// picture plays grid_item_alpha_anim and opens in the gallery at its grid
					// index.
					if (bean.pictures.get(i).getUpload_progress() != 101) {
						arg1.startAnimation(AnimationUtils.loadAnimation(mContext,
								R.anim.grid_item_alpha_anim));
						imageBrower(i, bean.pictures);
					}
				}
			});
		} else {
			holder.photoGrid.setVisibility(View.GONE);
		}
		// A new listener on every bind ties the click to the bean now at this position, since the
		// same view may later show another row.
		holder.item.setOnClickListener(new ItemClick(bean));
	}

	
	/**
	 * Stores the caller's list itself rather than a copy, so later changes to that list show after
	 * the next notify.
	 */
	public void setList(ArrayList<DeviceListBean> list) {
		this.list = list;
		notifyDataSetChanged();
	}
	
	/**
	 * Opens MediaGalleryActivity with the whole picture list, the tapped index as offset, and
	 * needdelete set to false.
	 */
	private void imageBrower(int i, ArrayList<PicInfo> list) {
		final Intent intent = new Intent();
		intent.setClass(mContext, MediaGalleryActivity.class);
		intent.putExtra("needdelete", false);
		intent.putExtra("list", list);
		intent.putExtra("offset", i);
		mContext.startActivity(intent);
	}

	class Holder {
		LinearLayout item;
		TextView deviceTv;
		TextView companyTv;
		TextView projectTv;
		TextView prodlineTv;
		TextView locationTv;
		TextView locnumberTv;
		TextView workshopTv;
		TextView maintendateTv;
		TextView typeTv;
		ImageView ivSelect;
		NoScrollGrid photoGrid;
		Holder(View view) {
			item = (LinearLayout) view.findViewById(R.id.list_item);
			deviceTv = (TextView) view.findViewById(R.id.device_name);
			companyTv = (TextView) view.findViewById(R.id.company_text);
			projectTv = (TextView) view.findViewById(R.id.project_text);
			prodlineTv = (TextView) view.findViewById(R.id.prodline_text);
			locationTv = (TextView) view.findViewById(R.id.location_text);
			locnumberTv = (TextView) view.findViewById(R.id.locnumber_text);
			workshopTv = (TextView) view.findViewById(R.id.workshop_text);
			maintendateTv = (TextView) view.findViewById(R.id.maintendate_text);
			typeTv = (TextView) view.findViewById(R.id.type_text);
			ivSelect = (ImageView) view.findViewById(R.id.enter_img);
			photoGrid = (NoScrollGrid) view.findViewById(R.id.list_item_grid);
			// A transparent selector stops the grid from drawing its own highlight when a picture
			// is tapped.
			photoGrid.setSelector(new ColorDrawable(0));
		}
	}
	
	class ItemClick implements View.OnClickListener {
		
		DeviceListBean bean;
		
		public ItemClick(DeviceListBean bean) {
			this.bean = bean;
		}

		@Override
		public void onClick(View v) {
			if (isSelect) {
				Intent intent = new Intent();
				intent.putExtra("device", bean);
				// The result is set and the screen finished only when the context is a
				// DeviceListAcitivty; in any other context the tap does nothing.
				if (mContext instanceof DeviceListAcitivty) {
					((DeviceListAcitivty) mContext).setResult(Activity.RESULT_OK, intent);
					((DeviceListAcitivty) mContext).finish();
				}
			} else {
				// The detail screen opens only from onPermissionGranted; if any permission is
				// denied, a dialog pointing to settings is shown instead.
				Helper.getPermission(BLApp.getInstance(), perms,
                        new PermissionManager.PermissionsListener() {

                            @Override
                            public void onPermissionGranted() {
                                Intent intent = new Intent();
                				intent.setClass(mContext, DeviceDetailActivity.class);
                				intent.putExtra("deviceid", bean.id);
                				mContext.startActivity(intent);
                            }

                            @Override
                            public void onPermissionDenied(List<PermissionManager.NoPermission> deniedList) {
                                super.onPermissionDenied(deniedList);
                                // mContext is cast to Activity here, so this path needs the
                                // adapter to be built with an Activity context.
                                Helper.showGoSettingDlg((Activity) mContext, deniedList);
                            }
                        });
			}
		}
		
	}
}

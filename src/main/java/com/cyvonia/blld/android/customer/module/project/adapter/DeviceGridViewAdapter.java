/*
 * Backs a grid of device types, each cell showing a name and a square picture sized for three
 * columns. getView binds a DeviceTypeBean to a new or recycled cell and picks one of three image
 * sources: a local path through BitmapCache, a placeholder drawable, or a remote file loaded by
 * the app-wide ImageWorker. Each branch tags the image view with the key it requested, so a late
 * result can be matched against the cell it was meant for. Taps on a cell body go to the listener
 * registered through setOnItemClickListener.
 */
package com.cyvonia.blld.android.customer.module.project.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.module.device.bean.DeviceTypeBean;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.ImageWorker;
import com.cyvonia.blld.android.customer.picture.utils.selectphoto.BitmapCache;
import com.cyvonia.blld.android.customer.picture.view.RoundImageView;
import com.cyvonia.blld.android.customer.utils.DensityUtil;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;

public class DeviceGridViewAdapter extends BaseAdapter {

	final String TAG = this.getClass().getSimpleName();
	private Context mContext;
	private ArrayList<DeviceTypeBean> dataList;
	ImageWorker mImageWorker;
	private OnItemClickListener mOnItemClickListener;
	LayoutProportion lp;

	public DeviceGridViewAdapter(Context context, ArrayList<DeviceTypeBean> list) {
		this.mContext = context;
		lp = BLApp.getInstance().getProportion();
		cache = new BitmapCache();
		dataList = list;
		mImageWorker = BLApp.getInstance().getImageWorkerObj();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Reserves 160/650 of layoutW, 15dp of padding on each side and 10dp between adjacent columns,
	 * then splits the rest evenly; for example, with layoutW 1300 at density 2 and three columns,
	 * (1300 - 320 - 60 - 40) / 3 = 293 pixels.
	 */
	public int getPhotoItemWitdh(Context context, int NUM_COLUMNS) {
		int spacing = DensityUtil.dip2px(context, 10);
		int padding = DensityUtil.dip2px(context, 15);
		return (lp.layoutW - lp.layoutW * 160 / 650 - 2 * padding - (NUM_COLUMNS - 1)
				* spacing)
				/ NUM_COLUMNS;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.device_grid_item, parent, false);
			holder.imageView = (RoundImageView) convertView
					.findViewById(R.id.image_view);
			holder.body = (RelativeLayout) convertView
					.findViewById(R.id.grid_body);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
			// Sizing happens only when a cell is first inflated; recycled cells keep the square
			// size set here.
			int width = getPhotoItemWitdh(mContext, 3);
			holder.imageView.getLayoutParams().height = width;
			holder.imageView.getLayoutParams().width = width;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DeviceTypeBean device = dataList.get(position);
		PicInfo pic = device.picInfo;
		holder.nameTv.setText(device.name);
		// A non-empty local path wins over a file id, and the tag set first is what the callback
		// later compares against.
		if (StringUtil.isNotEmpty(pic.getPath())) {
			holder.imageView.setTag(pic.getPath());
			cache.displayBmp(holder.imageView, pic.getThumbnailPath(),
					pic.getPath(), callback);
		} else if (StringUtil.isEmpty(pic.getFileId())) {
			holder.imageView.setTag(device.name);
			holder.imageView.setImageResource(R.drawable.nodevice);
		} else {
			holder.imageView.setTag(pic.getFileId());
			mImageWorker.loadImage(position, pic, holder.imageView, null,
					"small",
					null);
		}
		// A new listener is attached on every bind, so the captured position matches the item the
		// recycled cell now shows.
		holder.body.setOnClickListener(new ItemOnclick(position));
		return convertView;
	}

	private class ItemOnclick implements View.OnClickListener {
		int position;

		public ItemOnclick(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// setOnItemClickListener must be called before any tap, since the listener is invoked
			// without a check.
			mOnItemClickListener.onItemClick(position);
		}
	}

	private class ViewHolder {
		public RoundImageView imageView;
		public RelativeLayout body;
		public TextView nameTv;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	BitmapCache cache;

	/**
	 * Applies a bitmap only when params[0], taken as the requested path, still equals the image
	 * view's tag; a cell recycled to another item since the request keeps its newer image.
	 */
	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap,
				Object... params) {
			if (imageView == null || bitmap == null) {
				Log.e(TAG, "callback, bmp null");
				return;
			}
			String path = (String) params[0];
			if (path != null && path.equals((String) imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			} else {
				Log.e(TAG, "callback, bmp not match");
			}
		}
	};
}

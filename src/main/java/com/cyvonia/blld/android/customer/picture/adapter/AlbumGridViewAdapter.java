/*
 * Backs an album picker grid in which each cell shows a thumbnail, a selection toggle and, for
 * videos, a play icon with duration. The thumbnail is loaded by one of several paths, chosen by
 * whether the item has a local path, a "nothumb" marker, or only a file id. Selection state is
 * read from Bimp's shared tempSelectBitmap and tempIdMap. Toggle taps are forwarded to the
 * registered OnItemClickListener, and cell taps open MediaGalleryActivity with that single item.
 */
package com.cyvonia.blld.android.customer.picture.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.ImageWorker;
import com.cyvonia.blld.android.customer.picture.utils.selectphoto.Bimp;
import com.cyvonia.blld.android.customer.picture.utils.selectphoto.BitmapCache;
import com.cyvonia.blld.android.customer.picture.utils.selectphoto.Res;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.video.activity.MediaGalleryActivity;
import com.cyvonia.blld.android.customer.video.utils.CommonUtil;

import java.util.ArrayList;

/**
 * 选择相册
 */
public class AlbumGridViewAdapter extends BaseAdapter {

	final String TAG = getClass().getSimpleName();
	private ArrayList<PicInfo> dataList;
	private Context mContext;
	private DisplayMetrics dm;
	BitmapCache cache;
	ImageWorker mImageWorker;

	public AlbumGridViewAdapter(Context c, ArrayList<PicInfo> dataList) {
		mContext = c;
		cache = new BitmapCache();
		this.dataList = dataList;
		// The context is cast to Activity to read display metrics, so passing any other Context
		// throws ClassCastException.
		dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		mImageWorker = BLApp.getInstance().getImageWorkerObj();
	}

	/**
	 * Ignores a bitmap unless params[0] equals the view's current tag, so a late load cannot
	 * overwrite a recycled cell that now shows another item.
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
		};
	};

	public int getCount() {
		return dataList.size();
	}

	public Object getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	/**
	 * ListView Item设置
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Cells are inflated once and their views cached in a ViewHolder; recycled cells reuse it
		// through the view tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater
					.from(mContext) // 布局转view
					.inflate(Res.getLayoutID("plugin_camera_select_imageview"),
							parent, false);
			holder.imageView = (ImageView) convertView.findViewById(Res
					.getWidgetID("image_view"));
			holder.toggleButton = (ToggleButton) convertView
					.findViewById(Res.getWidgetID("toggle_button"));
			holder.item = (RelativeLayout) convertView.findViewById(Res
					.getWidgetID("toggle"));
			holder.img_play = (ImageView) convertView.findViewById(Res
					.getWidgetID("img_play"));
			holder.durationTv = (TextView) convertView.findViewById(Res
					.getWidgetID("duration_tv"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final PicInfo info = dataList.get(position);

		// Paths containing this marker show the no-pictures drawable instead of a thumbnail.
		String path = "camera_default";

		if (dataList != null && dataList.size() > position) {
			path = info.getPath();
		}

		if (path.contains("camera_default")) {
			// 设置默认显示的图片
			holder.imageView.setImageResource(Res
					.getDrawableID("plugin_camera_no_pictures"));
		} else if (StringUtil.isNotEmpty(info.getPath())) {
			// The path tag is what the callback compares against, so it must be set before the
			// asynchronous load starts.
			holder.imageView.setTag(info.getPath());
			// The "nothumb" marker sends loading to ImageWorker; other local items go through
			// BitmapCache with their thumbnail and full paths.
			if (info.thumbPath != null &&

			info.thumbPath.equals("nothumb")) {

				mImageWorker.loadThumImage(info, holder.imageView,
						callback);
			} else {
				cache.displayBmp(holder.imageView, info.getThumbnailPath(),
						info.getPath(), callback);
			}
		} else {
			// Items with no local path are tagged with their file id and loaded by ImageWorker at
			// "small" size, without the tag-checking callback.
			holder.imageView.setTag(info.getFileId());
			// Videos use thumbPath when one is set, otherwise the PicInfo from
			// getVideoThumbPicInfo.
			if (info.mediaType == 1) {
				if (StringUtil.isNotEmpty(info.thumbPath)) {
					mImageWorker.loadImage(info.thumbPath, holder.imageView);
				} else {
					mImageWorker.loadImage(position,
							info.getVideoThumbPicInfo(), holder.imageView,
							null, "small", null);
				}
			}else{
			mImageWorker.loadImage(position, info, holder.imageView, null,
					"small", null);
			}
		}

		// The position is read back from the tag on click. A new listener is attached on each bind
		// so it refers to this cell's item layout.
		holder.toggleButton.setTag(position);
		holder.toggleButton.setOnClickListener(new ToggleClickListener(
				holder.item));

		PicInfo itemInfo = dataList.get(position);

		// An item counts as selected if it is in tempSelectBitmap, or if its non-empty file id is
		// a key in tempIdMap.
		if (Bimp.tempSelectBitmap.contains(itemInfo))
		{
			holder.toggleButton.setChecked(true);
		} else if (StringUtil.isNotEmpty(itemInfo.getFileId())
				&& Bimp.tempIdMap.containsKey(itemInfo.getFileId())) {
			holder.toggleButton.setChecked(true);
		} else {
			holder.toggleButton.setChecked(false);
		}

		// 视频
		if (info.mediaType == 1) {
			holder.img_play.setVisibility(View.VISIBLE);
			holder.durationTv.setText(CommonUtil.stringForTime(info.duration));
		} else {
			holder.img_play.setVisibility(View.GONE);
			holder.durationTv.setText("");
		}

		holder.item.setOnClickListener(new ItemOnclick(dataList.get(position)));
		return convertView;
	}

	// 将dip值转换为px值
	public int dipToPx(int dip) {
		// Rounds to the nearest pixel, for example 10 dip at density 2.0 gives 20.5, which
		// truncates to 20.
		return (int) (dip * dm.density + 0.5f);
	}

	public interface OnItemClickListener {
		public void onItemClick(ToggleButton toggleButton, int position,
				boolean isChecked, RelativeLayout item);
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	private OnItemClickListener mOnItemClickListener;

	private class ViewHolder {
		public RelativeLayout item;
		public ImageView imageView;
		public ToggleButton toggleButton;
		public TextView textView;
		public ImageView img_play;
		public TextView durationTv;
	}

	private class ToggleClickListener implements View.OnClickListener {
		RelativeLayout item;

		public ToggleClickListener(RelativeLayout item) {
			this.item = item;
		}

		public void onClick(View view) {
			if (view instanceof ToggleButton) {
				ToggleButton toggleButton = (ToggleButton) view;
				// Since ToggleButton flips its state before calling the listener, isChecked below
				// is the new state; the size check skips positions that are no longer in the list.
				int position = (Integer) toggleButton.getTag();
				if (dataList != null && mOnItemClickListener != null
						&& position < dataList.size()) {
					mOnItemClickListener.onItemClick(toggleButton, position,
							toggleButton.isChecked(), item);
				}
			}
		}
	}

	private class ItemOnclick implements View.OnClickListener {
		ArrayList<PicInfo> list;

		/**
		 * Wraps the single tapped item in a list so the gallery screen receives it under the
		 * "list" extra.
		 */
		public ItemOnclick(PicInfo info) {
			list = new ArrayList<PicInfo>();
			list.add(info);
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(mContext, MediaGalleryActivity.class);
			intent.putExtra("list", list);
			mContext.startActivity(intent);
		}
	}
}

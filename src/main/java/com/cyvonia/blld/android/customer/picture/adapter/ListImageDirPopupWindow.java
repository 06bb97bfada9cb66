/*
 * Shows a focusable popup whose list has one row per image bucket, with the bucket name, its count
 * with the 张 unit, and a cover taken from the bucket's first item, thumbnail path preferred. The
 * list given to the constructor is kept by reference and read by both the adapter and the click
 * handler, so row positions match list indexes. A tap passes the bucket at that position to the
 * listener, if one is set; this code does not dismiss the popup.
 */
package com.cyvonia.blld.android.customer.picture.adapter;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.picture.bean.ImageBucket;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.bean.ViewHolder;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.List;

/**
 * 选择相册目录的弹出列表：每行显示第一张图片、相册名和数量，点击一行回调selected
 */
public class ListImageDirPopupWindow extends PopupWindow {

	public interface OnImageDirSelected {
		void selected(ImageBucket bucket);
	}

	private List<ImageBucket> mDatas;
	private OnImageDirSelected mImageDirSelected;

	/**
	 * @param contentView R.layout.list_dir
	 */
	public ListImageDirPopupWindow(int width, int height, List<ImageBucket> datas, View contentView) {
		// The last argument makes the popup focusable, so it takes focus while shown.
		super(contentView, width, height, true);
		this.mDatas = datas;
		// 有背景时点击外部才会关闭
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setTouchable(true);
		setOutsideTouchable(true);
		ListView listView = (ListView) contentView.findViewById(R.id.dir_list);
		listView.setAdapter(new DirAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps made before a listener is set are ignored.
				if (mImageDirSelected != null) {
					mImageDirSelected.selected(mDatas.get(position));
				}
			}
		});
	}

	public void setOnImageDirSelected(OnImageDirSelected imageDirSelected) {
		this.mImageDirSelected = imageDirSelected;
	}

	private class DirAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list shows an empty popup.
			return mDatas == null ? 0 : mDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = ViewHolder.get(parent.getContext(), convertView, parent, R.layout.list_dir_item, position);
			ImageBucket bucket = mDatas.get(position);
			holder.setText(R.id.dir_item_name, bucket.bucketName);
			holder.setText(R.id.dir_item_count, bucket.count + "张");
			// Both branches set the image, so a reused row never keeps a cover from another
			// position.
			if (bucket.imageList != null && bucket.imageList.size() > 0) {
				// 视频用它的截图作封面
				PicInfo cover = bucket.imageList.get(0);
				String coverPath = StringUtil.isNotEmpty(cover.getThumbnailPath()) ? cover.getThumbnailPath() : cover.getPath();
				holder.setImageByUrl(R.id.dir_item_image, coverPath);
			} else {
				// Buckets with no items show the placeholder drawable.
				holder.setImageResource(R.id.dir_item_image, R.drawable.plugin_camera_no_pictures);
			}
			return holder.getConvertView();
		}
	}
}

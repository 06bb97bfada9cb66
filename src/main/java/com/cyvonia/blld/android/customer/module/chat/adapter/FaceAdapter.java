/*
 * Backs one page of the emoji grid. Face resource ids from ChatUtils.faceMap are listed in map
 * order, and each cell uses the id at its page-offset index to look up a cached bitmap in
 * ChatUtils.faceDrawableMap, drawn scaled to 99/112 of its size. The grid holds ChatUtils.NUM face
 * cells plus one final cell showing a delete-key bitmap, which is decoded and scaled once per
 * adapter.
 */
package com.cyvonia.blld.android.customer.module.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.chat.utils.ChatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FaceAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Map<String, Integer> mFaceMap;
	private int currentPage = 0;
	private List<Integer> faceList = new ArrayList<Integer>();
	private Context context = null;

	public FaceAdapter(Context context, int pos) {
		inflater = LayoutInflater.from(context);
		this.currentPage = pos;
		this.context = context;
		mFaceMap = ChatUtils.faceMap;
		initData();

		if (null == deletBitmap) {
			// 加载删除键图片
			deletBitmap = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.emotion_del_normal);
			deletBitmap = scaleBitmap(deletBitmap, context);
		}
	}

	private void initData() {
		// ChatUtils.faceMap must be set before construction, because a null map throws here.
		for (Map.Entry<String, Integer> entry : mFaceMap.entrySet())  {   
		     ((List)faceList).add(entry.getValue());  
		}  
	}

	public static class ViewHolder {
		ImageView faceIV;
	}

	@Override
	public int getCount() {
		return ChatUtils.NUM + 1;
	}

	@Override
	public Object getItem(int position) {
		return faceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.face, null, false);
			holder.faceIV = (ImageView) convertView.findViewById(R.id.face_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// getCount is NUM + 1, so this branch is always the last cell, which shows the delete key
		// with its background cleared.
		if (position == ChatUtils.NUM) {
			holder.faceIV.setImageBitmap(deletBitmap);
			holder.faceIV.setBackgroundDrawable(null);
		} else {
			// Face index across pages: if NUM were 20, page 2 at position 5 gives 45. Indexes from
			// 120 up are blanked. Below that, faceList must hold more than j entries, or get
			// throws.
			int j = ChatUtils.NUM * currentPage + position;
			if (j < 120) {
				Bitmap face = ChatUtils.faceDrawableMap.get(faceList.get(j));
				// A new scaled bitmap is created on every bind rather than cached.
				holder.faceIV.setImageBitmap(scaleBitmap(face, BLApp.getInstance()));
			} else {
				holder.faceIV.setImageDrawable(null);
			}
		}

		return convertView;
	}

	private Bitmap deletBitmap = null;

	/**
	 * 图片按比例大小压缩方法
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, Context context) {
		if (null != bitmap) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// A 112-pixel side becomes 99. Integer division truncates, so a 50-pixel side gives
			// 4950 / 112 = 44. The float factors are derived from these truncated sizes, and
			// createBitmap filters while scaling.
			int scaledW = w * 99 / 112;
			int scaledH = h * 99 / 112;
			Matrix matrix = new Matrix();
			float scaleWidth = ((float) scaledW / w);
			float scaleHeight = ((float) scaledH / h);
			matrix.postScale(scaleWidth, scaleHeight);
			return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		}
		return null;
	}

}

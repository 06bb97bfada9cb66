/*
 * Caches the child views of one inflated list or grid item so an adapter looks up each view id
 * only once. On first use, get inflates the layout and stores the new holder in the view's tag. On
 * reuse, it takes the holder back out of the recycled view's tag and updates its position. getView
 * memoizes findViewById in a SparseArray, and the setters build on it and return this for
 * chaining.
 */
package com.cyvonia.blld.android.customer.picture.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonia.blld.android.customer.picture.utils.selectphoto.ImageLoader;

/**
 * Listview , gridview -item通用的 holder 封装类
 */
public class ViewHolder {

	/**
	 * Child views by id. A null result from findViewById is stored too, so a later lookup of that
	 * id searches again.
	 */
	private final SparseArray<View> mViews;
	private int mPosition;
	private View mConvertView;

	/**
	 * 构造函数： 根据参数传入 layoutId xml文件引入指定布局填充，并把自身设为tag
	 * 
	 * @param context
	 * @param parent
	 * @param layoutId
	 * @param position
	 */
	private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
		this.mPosition = position;
		this.mViews = new SparseArray<View>();
		this.mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		this.mConvertView.setTag(this);
	}

	/**
	 * Get a ViewHolder object
	 *
	 * @param context
	 * @param convertView
	 * @param parent
	 * @param layoutId
	 *            预先加载的 xml 引用文件
	 * @param position
	 * @return
	 */

	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		// 第一次加载，直接填充
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId, position);
		} else {
			// 复用时从tag中取出已有的holder
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// The recycled view's tag must hold a ViewHolder made by this class. Position is
			// refreshed because the reused item now shows a different row.
			holder.mPosition = position;
			return holder;
		}
	}

	public View getConvertView() {
		return this.mConvertView;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = this.mViews.get(viewId);
		if (view == null) {
			view = this.mConvertView.findViewById(viewId);
			this.mViews.put(viewId, view);
		}
		return (T) view;
	}

	public ViewHolder setText(int viewId, String text) {
		TextView view = this.getView(viewId);
		view.setText(text);
		return this;
	}

	public ViewHolder setImageResource(int viewId, int resId) {
		ImageView view = getView(viewId);
		view.setImageResource(resId);
		return this;
	}

	public ViewHolder setImageBitmap(int viewId, Bitmap bitmap) {
		ImageView view = getView(viewId);
		view.setImageBitmap(bitmap);
		return this;
	}

	/**
	 * 按url加载图片到指定的ImageView
	 *
	 * @param viewId
	 * @param url
	 * @return
	 */

	public ViewHolder setImageByUrl(int viewId, String url) {
		ImageView view = getView(viewId);
		// Hands the url and the view to ImageLoader.getInstance(3, LIFO).loadImage. The view under
		// viewId must be an ImageView.
		ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(url, view);
		return this;
	}

	public int getPosition() {
		return this.mPosition;
	}

}

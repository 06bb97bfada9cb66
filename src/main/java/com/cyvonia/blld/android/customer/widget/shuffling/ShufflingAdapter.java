/*
 * Supplies the pages of a ViewPager carousel of pictures and videos. Each page is inflated, filled
 * from the PicInfo at its position and added to the container. The same View is returned as the
 * page key, so isViewFromObject matches pages by identity and destroyItem removes exactly that
 * view. Tapping a page's image opens MediaGalleryActivity with the whole list and the tapped
 * index. setData swaps in a new list and notifies the pager, which then reads the new size through
 * getCount.
 */
package com.cyvonia.blld.android.customer.widget.shuffling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.module.LayoutProportion;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.ImageWorker;
import com.cyvonia.blld.android.customer.picture.view.RoundImageView;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.video.activity.MediaGalleryActivity;
import com.cyvonia.blld.android.customer.video.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播数据适配器
 *
 */
public class ShufflingAdapter extends PagerAdapter {

    private static final String TAG = "ShufflingAdapter";

    private ArrayList<PicInfo> picInfoList = new ArrayList<PicInfo>(); //数据集
    private Context mContext; // 上下文
    private View mCurrentView; // 当前视图

    private LayoutProportion proportion;
    private ImageWorker mImageWorker;

    public ShufflingAdapter(Context context, ArrayList<PicInfo> picInfoList, ImageWorker worker) {
        this.picInfoList = picInfoList;
        this.mContext = context;
        this.mImageWorker = worker;
        // The proportion is read once here, and its screen size sets the requested image size of
        // every page built later.
        proportion = BLApp.getInstance().getProportion();
    }

    // 视图个数
    @Override
    public int getCount() {
        // A null list gives a pager with no pages.
        return picInfoList != null ? picInfoList.size() : 0;
    }

    /**
     * 实例化视图
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // 加载视图
        View view = null;
        view = LayoutInflater.from(mContext).inflate(R.layout.shuffling_pager_item, container, false);
        // 查找控件
        RoundImageView imageView = (RoundImageView) view.findViewById(R.id.imageview);
        ImageView play = (ImageView) view.findViewById(R.id.img_play);
        TextView duration = (TextView) view.findViewById(R.id.duration_tv);
        // This check keeps get(position) from running on an empty list, and the view is still
        // added and returned either way.
        if (picInfoList.size() > 0) {
            PicInfo pic = picInfoList.get(position);
            if (pic != null) {
                // This writes the size into the shared PicInfo held in the list. For example, a
                // 1080x1920 screen gives 540 by (int)(0.3*1920) = 576.
                pic.width = proportion.screenW / 2;
                pic.height = (int) (0.3 * proportion.screenH);
                imageView.setOnClickListener(new ImgClick(position));
                // Entries with mediaType 1 get the play icon and duration label. A non-empty
                // thumbPath is loaded directly; otherwise the PicInfo from getVideoThumbPicInfo is
                // loaded at "small" size.
                if (pic.mediaType == 1) {
                    play.setVisibility(View.VISIBLE);
                    duration.setVisibility(View.VISIBLE);
                    duration.setText(CommonUtil.stringForTime(pic.duration));
                    if (StringUtil.isNotEmpty(pic.thumbPath)) {
                        mImageWorker.loadImage(pic.thumbPath, imageView);
                    } else {
                        mImageWorker.loadImage(position, pic.getVideoThumbPicInfo(), imageView, null, "small", null);
                    }
                } else {
                    // Both overlays are hidden for other media types so that a picture page never
                    // shows video controls.
                    play.setVisibility(View.GONE);
                    duration.setVisibility(View.GONE);
                    mImageWorker.loadImage(position, pic, imageView, null, "small", null);
                }
            }
        }
        container.addView(view);
        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // This records the View of the page the pager last marked as primary.
        mCurrentView = (View) object;
    }

    /**
     * 销毁视图
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d(TAG, "destroyItem " + position);
        container.removeView((View) object);
    }

    // 判断对象是否相等
    @Override
    public boolean isViewFromObject(View view, Object object) {
        Log.d(TAG, "isViewFromObject  " + (view == object));
        return view == object;
    }

    public void setData(List<PicInfo> list) {
        // Copying into a fresh ArrayList means later edits to the caller's list do not change the
        // adapter's data.
        picInfoList = new ArrayList<PicInfo>();
        picInfoList.addAll(list);
        notifyDataSetChanged();
    }

    public int getDataRealSize() {
        return picInfoList != null ? picInfoList.size() : 0;
    }

    class ImgClick implements View.OnClickListener {
        /**
         * The index is fixed when the page is built, so it names the entry that was at that
         * position then.
         */
        int position;

        public ImgClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // mContext is cast to Activity, so the adapter must be built with an Activity context
            // for this click to work.
            Intent intent = new Intent();
            intent.setClass(mContext, MediaGalleryActivity.class);
            intent.putExtra("needdelete", false);
            intent.putExtra("list", picInfoList);
            // The tapped index travels under the "offset" key, next to the full list under "list".
            intent.putExtra("offset", position);
            ((Activity) mContext).startActivity(intent);
        }
    }
}

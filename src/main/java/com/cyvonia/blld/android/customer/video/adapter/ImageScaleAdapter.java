/*
 * Shows a list of PicInfo media items as ViewPager pages, inflating one zoomable PhotoView page
 * per item. Images and video thumbnails are loaded through the shared CustfImageLoader. When a
 * load reports a refresh and the context is a MediaGalleryActivity, the adapter is notified on the
 * UI thread. getItemPosition returns POSITION_NONE, so each such notification makes the pager
 * rebuild the pages it holds and re-read loading state from PicInfo. Tapping an image sends a
 * message to the supplied handler, and tapping a video's play icon opens VideoPlayerActivity.
 */
package com.cyvonia.blld.android.customer.video.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.listener.LoadPicListenser;
import com.cyvonia.blld.android.customer.picture.photoview.PhotoView;
import com.cyvonia.blld.android.customer.picture.photoview.PhotoViewAttacher;
import com.cyvonia.blld.android.customer.picture.utils.CustfImageLoader;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;
import com.cyvonia.blld.android.customer.video.activity.MediaGalleryActivity;
import com.cyvonia.blld.android.customer.video.activity.VideoPlayerActivity;

import java.util.ArrayList;

/**
 * 缩放图片适配器
 */
public class ImageScaleAdapter extends PagerAdapter {

    private Context mContext;
    /**
     * When null, getCount reports zero pages.
     */
    private ArrayList<PicInfo> mPicData;
    private CustfImageLoader mCustfImageLoader;
    /**
     * May be null; image taps are then dropped.
     */
    private Handler handler;

    /**
     * The page last made primary by the pager; it stays null until setPrimaryItem is first called.
     */
    private View mCurrentView;

    public ImageScaleAdapter(Context mContext, ArrayList<PicInfo> mPicData, CustfImageLoader mCustfImageLoader, Handler handler) {
        this.mPicData = mPicData;
        this.mContext = mContext;
        this.handler = handler;
        this.mCustfImageLoader = mCustfImageLoader;
    }

    @Override
    public int getCount() {
        if (mPicData != null) {
            return mPicData.size();
        } else {
            return 0;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The object is the View returned by instantiateItem, so the cast holds.
        mCurrentView = (View) object;
    }

    public View getPrimaryItem() {
        return mCurrentView;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Not attached here because the view is added to the container explicitly before
        // returning.
        View view = LayoutInflater.from(mContext).inflate(R.layout.pageritem_photoview, container, false);
        final PhotoView pv = (PhotoView) view.findViewById(R.id.pv);
        final ImageView imgPlay = (ImageView) view.findViewById(R.id.img_play);
        final ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb);
        final PicInfo picBean = mPicData.get(position);
        // Spinner state is read only when the page is built; a changed flag shows only after the
        // page is rebuilt through notifyDataSetChanged.
        if (picBean.isLoading) {//是否正在加载
            pb.setVisibility(View.VISIBLE);
        } else {
            pb.setVisibility(View.GONE);
        }
        if (picBean != null) {
            // Any mediaType other than 0 or 1 leaves the page as inflated, with no image loaded
            // and no listeners set.
            if (picBean.mediaType == 0) {//图片
                imgPlay.setVisibility(View.GONE);
                // The refresh is run through runOnUiThread before notifying; with any other
                // Context type it is ignored.
                mCustfImageLoader.loadImage(picBean, pv, new LoadPicListenser() {
                    @Override
                    public void onRefresh(final View view) {
                        if (mContext instanceof MediaGalleryActivity) {
                            ((MediaGalleryActivity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });
                //单击图片时通知handler
                pv.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        if (handler != null) {
                            // Sends the bare message code 100; its meaning is decided by whoever
                            // owns the handler.
                            handler.sendEmptyMessage(100);
                        }
                    }
                });

            } else if (picBean.mediaType == 1) {//视频
                imgPlay.setVisibility(View.VISIBLE);
                //判断本地是否有视频帧截图,没有则下载视频的某一帧图片资源
                if (StringUtil.isNotEmpty(picBean.thumbPath)) {
                    mCustfImageLoader.loadImage(picBean.thumbPath, pv);
                } else {
                    mCustfImageLoader.loadImage(picBean.getVideoThumbPicInfo(), pv, new LoadPicListenser() {
                        @Override
                        public void onRefresh(final View view) {
                            if (mContext instanceof MediaGalleryActivity) {
                                ((MediaGalleryActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    });
                }
                // Video pages ignore photo taps, so playback starts only from the play icon.
                pv.setOnPhotoTapListener(null);
                imgPlay.setOnClickListener(new View.OnClickListener() {
                    //启动VideoPlayerActivity，播放视频
                    @Override
                    public void onClick(View v) {
                        // Playback needs at least one non-empty source among URL, file id and
                        // local path; the whole PicInfo is passed under the "file" extra.
                        if (picBean != null && (!TextUtils.isEmpty(picBean.getUrl()) || !TextUtils.isEmpty(picBean.getFileId()) || !TextUtils.isEmpty(picBean.getPath()))) {
                            Intent intent = new Intent();
                            intent.setClass(mContext, VideoPlayerActivity.class);
                            intent.putExtra("file", picBean);
                            mContext.startActivity(intent);
                        } else {
                            // With no usable source, shows a short toast asking the user to
                            // restart and retry.
                            T.showShort(mContext, "视频文件损坏，请重启软件刷新后重试");
                        }
                    }
                });

            }
        }
        // The added view itself is the page key, matched by identity in isViewFromObject.
        container.addView(view);
        return view;
    }

    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

        @Override
        public void onPhotoTap(View view, float x, float y) {
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the page view, so it is removed directly.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes every notifyDataSetChanged recreate the pages, which is how finished loads get
        // redrawn.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
}

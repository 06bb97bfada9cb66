/*
 * A GSY video player view that takes a list of switchable sources but starts playback from the
 * first entry, and supplies its own sample layout in place of the standard one. Both list-based
 * setUp overloads store the list and then hand the first URL to the parent's single-URL setUp.
 */
package com.cyvonia.blld.android.customer.video.view;

import android.content.Context;
import android.util.AttributeSet;

import com.cyvonia.blld.android.customer.R;
import com.cyvonia.blld.android.customer.video.model.SwitchVideoModel;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 直接播放，继承于{@link StandardGSYVideoPlayer}
 */
public class SampleVideo extends StandardGSYVideoPlayer {

    public SampleVideo(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public SampleVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SampleVideo(Context context) {
        super(context);
    }

    private List<SwitchVideoModel> mUrlList = new ArrayList<>();
    private int mType = 0;
    private int mSourcePosition = 0;  //清晰度默认值为0

    @Override
    protected void init(Context context) {
        super.init(context);
        initView();
    }

    /**
     * 设置播放URL，使用列表中的第一个地址
     *
     * @param list    播放地址
     * @param cache   是否需要cache
     * @param objects 播放的其他参数，如标题等
     */
    //设置播放URL
    public boolean setUp(List<SwitchVideoModel> list, boolean cache, Object... objects) {
        //配合清晰度切换使用
        this.mUrlList = list;
        // The whole list is kept so the other entries stay available, but only index 0 is played;
        // an empty list throws IndexOutOfBoundsException here.
        return setUp(this.mUrlList.get(0).getUrl(), cache, objects);
    }

    /**
     *
     * @param list              播放地址
     * @param cache             是否有缓存
     * @param cachePath         缓存path
     * @param objects           播放的其他参数，如标题等
     */
    public boolean setUp(List<SwitchVideoModel> list, boolean cache, File cachePath, Object... objects) {
        //配合清晰度切换使用
        this.mUrlList = list;
        // Same as the overload above, with the cache directory passed on to the parent.
        return setUp(mUrlList.get(0).getUrl(), cache, cachePath, objects);
    }

    private void initView() {
    }

    @Override
    public int getLayoutId() {
        // Returned to the parent player, which inflates this layout instead of its default one.
        return R.layout.videoplayer_sample_video;
    }
}

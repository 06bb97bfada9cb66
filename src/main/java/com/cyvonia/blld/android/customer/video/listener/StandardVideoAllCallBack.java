package com.cyvonia.blld.android.customer.video.listener;

/**
 * 提供给外部注册的点击事件回调，播放事件请查看VideoAllCallBack
 */
public interface StandardVideoAllCallBack extends VideoAllCallBack {

    //点击封面开始播放
    void onClickStartThumb(String url, Object... objects);

    //全屏时空白区域点击
    void onClickBlankFullscreen(String url, Object... objects);

    //非全屏时空白区域点击
    void onClickBlank(String url, Object... objects);

}

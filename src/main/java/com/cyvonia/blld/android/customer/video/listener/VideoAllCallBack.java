package com.cyvonia.blld.android.customer.video.listener;

/**
 * 播放事件回调，url 为当前播放地址，objects 为 setUp 时传入的其他参数（如标题）
 */
public interface VideoAllCallBack {

    //加载成功，开始播放
    void onPrepared(String url, Object... objects);

    //播放完成
    void onAutoComplete(String url, Object... objects);

    //播放出错
    void onPlayError(String url, Object... objects);
}

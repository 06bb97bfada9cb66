package com.cyvonia.blld.android.customer.video;

import com.cyvonia.blld.android.customer.video.listener.GSYMediaPlayerListener;

/**
 * 全局只保留一个正在播放的播放器：新的播放器开始播放时登记自己（并结束前一个），
 * 离开播放页时用 releaseAllVideos 停止并释放它
 */
public class GSYVideoPlayer {

    private static GSYMediaPlayerListener currentListener;

    /**
     * 登记当前播放的播放器；若之前另有播放器在播，先让它结束
     */
    public static void setCurrentListener(GSYMediaPlayerListener listener) {
        if (currentListener != null && currentListener != listener) {
            currentListener.onCompletion();
        }
        currentListener = listener;
    }

    /**
     * 停止并释放当前播放的播放器
     */
    public static void releaseAllVideos() {
        if (currentListener != null) {
            GSYMediaPlayerListener listener = currentListener;
            // Cleared first, so a player that unregisters itself in onCompletion finds nothing to
            // release again.
            currentListener = null;
            listener.onCompletion();
        }
    }
}

/*
 * Callbacks for playback events: preparation, info and error codes, buffering progress, seeking,
 * completion, video size changes, pause and resume.
 */
package com.cyvonia.blld.android.customer.video.listener;

/**
 * 播放事件回调
 */
public interface GSYMediaPlayerListener {
    void onPrepared();
    void onInfo(int what, int extra);
    void onAutoCompletion();
    void onBackFullscreen();
    void onCompletion();
    void onBufferingUpdate(int percent);
    void onSeekComplete();
    void onError(int what, int extra);
    void onVideoSizeChanged();
    void onVideoPause();
    void onVideoResume();
}

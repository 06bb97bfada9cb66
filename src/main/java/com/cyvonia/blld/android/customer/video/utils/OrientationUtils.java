/*
 * Keeps the activity's requested orientation in step with the phone's tilt and with the player's
 * fullscreen button. The constructor wires the button to resolveByClick and enables an
 * OrientationEventListener that passes its readings to resolveBySensor. Both paths end in
 * setScreenType, the only method that changes screenType, requests the orientation and marks the
 * button selected in landscape. After a click, isClick holds sensor readings back until the phone
 * is held the way the click chose. releaseListener stops the sensor.
 */
package com.cyvonia.blld.android.customer.video.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;
import android.view.View;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * 播放页横竖屏切换：跟随手机重力方向旋转，全屏按钮在横屏与竖屏之间切换。
 * 点击切换后，等手机转到与所选方向一致时再恢复跟随重力
 */
public class OrientationUtils {

    private Activity activity;
    private StandardGSYVideoPlayer videoPlayer;
    private OrientationEventListener orientationEventListener;

    /** 当前方向，取值为 ActivityInfo.SCREEN_ORIENTATION_PORTRAIT / LANDSCAPE / REVERSE_LANDSCAPE */
    private int screenType = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /** 点击切换后，手机尚未转到所选方向 */
    private boolean isClick;

    public OrientationUtils(Activity activity, StandardGSYVideoPlayer videoPlayer) {
        this.activity = activity;
        this.videoPlayer = videoPlayer;
        videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resolveByClick();
            }
        });
        orientationEventListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int rotation) {
                resolveBySensor(rotation);
            }
        };
        orientationEventListener.enable();
    }

    /**
     * rotation 为手机顺时针转过的角度：0 附近竖屏，270 附近向左横屏，90 附近向右横屏
     */
    private void resolveBySensor(int rotation) {
        if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        int type;
        // A reading within 30 degrees of a position picks that position: 15 or 345 gives portrait,
        // 270 gives landscape and 100 gives reverse landscape, while 45 or 200 fall between the
        // ranges and change nothing.
        if (rotation <= 30 || rotation >= 330) {
            type = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (rotation >= 240 && rotation <= 300) {
            type = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (rotation >= 60 && rotation <= 120) {
            type = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
            // Between the ranges the screen keeps its orientation.
            return;
        }
        // Landscape and reverse landscape count as the same here, so after a click into landscape
        // either sideways hold releases the lock; that reading and every earlier one are ignored,
        // and the following reading applies.
        if (isClick) {
            // The sensor is followed again once the phone is held the way the click chose.
            if (isLandscape(type) == isLandscape(screenType)) {
                isClick = false;
            }
            return;
        }
        setScreenType(type);
    }

    /**
     * 竖屏转横屏，横屏转竖屏
     */
    private void resolveByClick() {
        isClick = true;
        // Either landscape value toggles to portrait, and portrait always goes to plain landscape.
        if (isLandscape(screenType)) {
            setScreenType(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setScreenType(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void setScreenType(int type) {
        if (type != screenType) {
            screenType = type;
            activity.setRequestedOrientation(type);
            videoPlayer.getFullscreenButton().setSelected(isLandscape(type));
        }
    }

    private static boolean isLandscape(int type) {
        // Only portrait is tested, so both landscape values count as landscape.
        return type != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * 停止跟随重力方向，页面销毁时调用
     */
    public void releaseListener() {
        orientationEventListener.disable();
    }

    public int getScreenType() {
        return screenType;
    }
}

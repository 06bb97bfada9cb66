/*
 * Formats a millisecond duration as player time text.
 */
package com.cyvonia.blld.android.customer.video.utils;

import java.util.Locale;

/**
 * 视频相关的格式化工具
 */
public class CommonUtil {

    /**
     * 毫秒转为播放时长文字："mm:ss"，满一小时为 "h:mm:ss"。例如 65000 为 "01:05"，3725000 为 "1:02:05"；
     * 负数按 0 处理
     */
    public static String stringForTime(long timeMs) {
        if (timeMs <= 0) {
            return "00:00";
        }
        // Fractions of a second are dropped, so 59999 ms shows as "00:59"; minutes wrap at 60
        // because hours are shown separately.
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}

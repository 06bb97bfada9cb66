/*
 * Groups what the voice-recording screen needs. It holds a VoiceRecorder that reports to the given
 * Handler, a screen-dim wake lock, and the microphone level images. The fields are public, so
 * callers use them directly.
 */
package com.cyvonia.blld.android.customer.module.chat.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.PowerManager;

import com.cyvonia.blld.android.customer.R;

public class VoiceUtil {
    /**
     * VoiceRecorder reads this cap. Its countdown begins 10 s before it (50 s) and sends the limit
     * message at 60 s.
     */
    public static final int VOICE_MAX_DURATION_SECOND = 60;
    public VoiceRecorder voiceRecorder;
    public PowerManager.WakeLock wakeLock;
    public Drawable[] micImages;

    public VoiceUtil(Context context, Handler handler){
        voiceRecorder = new VoiceRecorder(handler);
        PowerManager powerManager= (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Created but not acquired here. The caller acquires and releases it through the public
        // field.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "camchat");
        // The eight images fit the amplitude levels 0..7 that VoiceRecorder posts in Message.what,
        // so a level can index this array directly.
        micImages = new Drawable[]{
                context.getResources().getDrawable(R.drawable.voice_mic_1),
                context.getResources().getDrawable(R.drawable.voice_mic_2),
                context.getResources().getDrawable(R.drawable.voice_mic_3),
                context.getResources().getDrawable(R.drawable.voice_mic_4),
                context.getResources().getDrawable(R.drawable.voice_mic_5),
                context.getResources().getDrawable(R.drawable.voice_mic_6),
                context.getResources().getDrawable(R.drawable.voice_mic_7),
                context.getResources().getDrawable(R.drawable.voice_mic_8)
        };
    }
}

/*
 * Records microphone audio as mono 8 kHz AMR-NB into a file with a random name, and reports
 * progress to a Handler. startRecording starts two background threads that poll the isRecording
 * flag. One posts an amplitude level in Message.what about every 100 ms. The other posts countdown
 * messages in arg1 once per second near the time limit. stopRecoding or discardRecording clears
 * the flag, which ends both threads, and releases the MediaRecorder. Only one recording per
 * instance is active, because each start replaces recorder, file and startTime.
 */
package com.cyvonia.blld.android.customer.module.chat.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.file.utils.FileUtils;
import com.cyvonia.blld.android.customer.file.utils.MD5;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class VoiceRecorder {
    public static final String TAG = "respone voicerecorder";

    private MediaRecorder recorder;
    // 录音存储文件
    private File file;
    // 录音存储文件名
    private String voiceFileName = null;
    private String voiceFilePath = null;
    private Handler handler;
    private long startTime;//开始时间
    private boolean isRecording = false;
    /**
     * Values for Message.arg1, so the Handler can tell these messages from amplitude messages,
     * which use what.
     */
    public static final int REACH_MAX_SECONDS = 2;
    public static final int TOWARDS_MAX_SECONDS = 1;
    /**
     * Whole seconds left before VoiceUtil.VOICE_MAX_DURATION_SECOND. It is set only in the last
     * ten seconds.
     */
    private int restSeconds;//剩余秒数
    private boolean hasTowardsMax = false;
    /**
     * Stored and returned here only. The recorder's own logic never reads it; setPrepareStop lets
     * the caller change it.
     */
    private boolean prepareStop = false;//已经准备好停止录音

    public static final String PREFIX = "voice";
    public static final String EXTENSION = ".amr";

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /**
     * start recording to the file
     */
    public String startRecording(String optionId, Context appContext) {
        // Clearing voiceFileName makes getVoiceFileName create a new random name, so no earlier
        // recording's file is overwritten.
        file = null;
        try {
            voiceFileName = null;
            recorder = new MediaRecorder();//该类用于录制音频
            // 需要录制声音时必须添加录音权限
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);//        设置麦克为采集声音数据的来源
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);//        设置所录制的声音文件的格式
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);//        设置所录制的声音文件的编码格式
            recorder.setAudioChannels(1);//        设置录制的声音通道数，单声道
            recorder.setAudioSamplingRate(8000);//        设置录制的声音采用率，单位Hz
            recorder.setAudioEncodingBitRate(64);//  设置录音的编码比特率
            // Order matters: getVoiceFilePath builds the path from voiceFileName, so the name must
            // be set first.
            voiceFileName = getVoiceFileName();
            voiceFilePath = getVoiceFilePath();
            file = new File(voiceFilePath);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            // The flag is set before start() so that the polling threads started below see it as
            // true.
            isRecording = true;
            recorder.start();
        } catch (IOException e) {
            recorder.release();
            recorder = null;
            file = null;
            Toast.makeText(BLApp.getInstance(), "录音初始化失败，请确认内存空间是否正常", Toast.LENGTH_LONG).show();
        }

        // Maps getMaxAmplitude (0..32767) to a level from 0 to 7. For example 16384 gives
        // 7*16384/32767 = 3. Any exception ends the loop without a report.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // 如果录音未结束
                    while (isRecording) {
                        Message msg = new Message();
                        msg.what = (7 * recorder.getMaxAmplitude()) / 0x7fff;
                        handler.sendMessage(msg);
                        SystemClock.sleep(100);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
        // The time is taken after start(), so durations and the countdown leave out setup time.
        startTime = new Date().getTime();

        new Thread(new VoiceSecondsRunnable()).start();

        // A null return means preparing failed and no file is being written.
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * stop the recording and delete the file
     *
     */
    public void discardRecording() {
        // Nothing to discard when no recording is active or it has already been stopped.
        if (recorder == null)
            return;
        try {
            // If stop throws, release and the file delete still run, and the state flags below
            // are still reset.
            recorder.stop();
        } catch (RuntimeException e) {
            CAMLog.d(TAG, "voice recorder stop failed: " + e);
        }
        recorder.release();
        recorder = null;
        if (file != null && file.exists() && !file.isDirectory()) {
            file.delete();
        }
        isRecording = false;
        hasTowardsMax = false;
        prepareStop = false;
        restSeconds = 0;

    }

    /**
     * stop the recoding
     *
     * @return recording time in seconds
     */
    public int stopRecoding() {
        if (recorder == null) {
            return 0;
        }
        // Clearing the flags first ends both polling threads, whether stop() succeeds or not.
        isRecording = false;
        hasTowardsMax = false;
        prepareStop = false;
        restSeconds = 0;
        try {
            // stop() throws if no valid audio was captured. The file is then deleted and -1011 is
            // returned instead of a duration.
            recorder.stop();
        } catch (RuntimeException e) {
            recorder.release();
            recorder = null;
            if (file != null && file.exists() && file.isFile()) {
                file.delete();
            }
            return -1011;
        }
        recorder.release();
        recorder = null;
        // A zero-length file also counts as failure and gets the same -1011 code.
        if (file != null && file.exists() && file.isFile()
                && file.length() == 0) {
            file.delete();
            return -1011;
        }
        // Rounds the duration up to whole seconds, except under one second. For example 2300 ms
        // gives 2+1 = 3, 3000 ms gives 3, and 700 ms gives 0.
        int t = (new Date().getTime() - startTime) % 1000 == 0 ? 0 : 1;
        int seconds = (int) (new Date().getTime() - startTime) / 1000;
        if (seconds != 0) {
            seconds += t;
        }
        CAMLog.d(TAG, "voice recording finished. seconds:" + seconds
                + " file length:" + file.length());
        return seconds;
    }

    /**
     * Releases the native recorder if the object is collected while still recording.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (recorder == null) {
            return;
        }
        recorder.release();
    }

    /**
     * The name is the MD5 of a random UUID plus ".amr". It is made once and reused until
     * startRecording clears it.
     */
    public String getVoiceFileName() {
        if (StringUtil.isEmpty(voiceFileName)) {
            voiceFileName = MD5.encode(UUID.randomUUID().toString())
                    + EXTENSION;
        }
        return voiceFileName;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean hasTowardsMax() {
        return hasTowardsMax;
    }

    public String getVoiceFilePath() {
        return FileUtils.getImagePath() + File.separator + voiceFileName;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isPrepareStop() {
        return prepareStop;
    }

    public void setPrepareStop(boolean prepareStop) {
        this.prepareStop = prepareStop;
    }

    public int getRestSeconds() {
        return restSeconds;
    }

    /**
     * Checks once per second. From 10 s before the limit (50 s with the 60 s cap) it sets
     * hasTowardsMax and posts TOWARDS_MAX_SECONDS with the seconds left in arg2. For example,
     * 52500 ms elapsed gives (60000-52500)/1000 = 7. From the limit on, it posts REACH_MAX_SECONDS
     * every second until recording stops.
     */
    private class VoiceSecondsRunnable implements Runnable {

        @Override
        public void run() {
            if (VoiceRecorder.this == null) {
                return;
            } else {
                while (VoiceRecorder.this.isRecording()) {
                    long spendTime = System.currentTimeMillis()
                            - VoiceRecorder.this.getStartTime();
                    if (spendTime >= VoiceUtil.VOICE_MAX_DURATION_SECOND * 1000 - 10000) {//提前10秒提示
                        VoiceRecorder.this.hasTowardsMax = true;
                        if (spendTime >= VoiceUtil.VOICE_MAX_DURATION_SECOND * 1000) {
                            VoiceRecorder.this.restSeconds = 0;
                            Message message = new Message();
                            message.arg1 = REACH_MAX_SECONDS;
                            VoiceRecorder.this.handler.sendMessage(message);
                        } else {
                            VoiceRecorder.this.restSeconds = (int) (VoiceUtil.VOICE_MAX_DURATION_SECOND * 1000 - spendTime)
                                    / 1000;
                            Message message = new Message();
                            message.arg1 = TOWARDS_MAX_SECONDS;
                            message.arg2 = VoiceRecorder.this.restSeconds;
                            VoiceRecorder.this.handler.sendMessage(message);

                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
}

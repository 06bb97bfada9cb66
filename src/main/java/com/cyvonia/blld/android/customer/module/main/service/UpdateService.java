/*
 * Downloads an APK from the "apkurl" start extra on a background thread and saves it under
 * external storage at /blld/, or the app files directory when external storage is not mounted.
 * onStartCommand sets up the target file, notification channel and custom notification, then
 * starts UpdateRunnable. The runnable calls downloadUpdateFile, which refreshes the notification
 * and broadcasts progress, then posts DOWNLOAD_COMPLETE or DOWNLOAD_FAIL to updateHandler. The
 * handler finishes the notification on the main thread, launches the installer on success and
 * stops the service. The notification title colour is probed by rendering a throwaway system
 * notification and reading its text colours.
 */
package com.cyvonia.blld.android.customer.module.main.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Stack;

/**
 * 版本更新service
 */

public class UpdateService extends Service {
    private BLApp app;

    /**
     * Extra key and broadcast action for progress updates; the value sent is a percentage from 0
     * to 100.
     */
    public static final String PROGRESS = "progress";
    public static final String UPDATE_FILTER = "update_filter";

    private String apkUrl;
    public static final String APK_NAME = "blld_customer.apk";
    /**
     * Directory name under the external storage root; it is not used when storage is unmounted.
     */
    public static final String savePath = "/blld/";

    /**
     * Message codes posted by UpdateRunnable and switched on in updateHandler.
     */
    public static final int DOWNLOAD_COMPLETE = 0;
    public static final int DOWNLOAD_FAIL = 1;

    /**
     * Marker strings put into a dummy notification so the traversal can tell which TextView holds
     * the title and which holds the body.
     */
    private String fakeContentTitle = "fakeContentTitle";
    private String fakeContentText = "fakeContentText";
    private final int DEFAULT_LIGHT_CONTENT_TITLE_COLOR = 0xFFFFFFFF;// 浅色文字时的默认标题颜色
    private final int DEFAULT_LIGHT_CONTENT_TEXT_COLOR = 0xFF999999;// 浅色文字时的默认正文颜色
    private final int DEFAULT_DARK_CONTENT_TITLE_COLOR = 0xFF000000;// 深色文字时的默认标题颜色
    private final int DEFAULT_DARK_CONTENT_TEXT_COLOR = 0xFF666666;// 深色文字时的默认正文颜色
    private static final int INVALID_COLOR = 0;

    /**
     * Zero marks a colour as not yet found, so a detected colour whose value is exactly 0 is
     * treated as missing.
     */
    private int contentTitleColor = INVALID_COLOR;
    private int contentTextColor = INVALID_COLOR;
    private File updateDir = null;
    private File updateFile = null;
    private NotificationManager updateNotificationManager = null;
    private Notification updateNotification = null;
    private PendingIntent updatePendingIntent = null;

    /**
     * Created while the service is constructed, so messages are handled on the main thread, where
     * notification and activity calls are made.
     */
    private Handler updateHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case DOWNLOAD_COMPLETE:

                    //点击安装PendingIntent
                    Uri uri = Uri.parse("file://" + updateFile.toString());
                    updateFile.setReadable(true, false);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= 24)
                    {
                        // Android 7.0 及以上通过 FileProvider 提供文件 Uri
                        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.cyvonia.blld.android.customer.fileprovider",updateFile);
                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    }
                    else
                    {
                        installIntent.setDataAndType(Uri.parse("file://" + updateFile.toString()),
                                "application/vnd.android.package-archive");
                    }
                    // Tapping the finished notification opens the installer with the intent built
                    // above.
                    updatePendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, installIntent, 0);
                    updateNotification.defaults |= Notification.DEFAULT_VIBRATE;//振动提醒
                    //更新通知栏
                    updateNotification.contentIntent = updatePendingIntent;

                    //下载进度布局不可见
                    updateNotification.contentView.setViewVisibility(R.id.update_notification_progressblock, View.GONE);
                    updateNotification.contentView.setTextViewText(R.id.update_notification_progresstext, "更新下载完成！");

                    updateNotification.tickerText = getResources().getString(R.string.app_name) + "更新下载完成";
                    updateNotificationManager.notify(0, updateNotification);
                    updateNotificationManager.cancel(0);
                    //弹出安装窗口
                    installApk();
                    //关闭service
                    stopSelf();
                    break;

                case DOWNLOAD_FAIL:
                    // An empty intent is attached, so tapping the failure notification opens
                    // nothing specific.
                    updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, new Intent(), 0);
                    updateNotification.contentIntent = updatePendingIntent;

                    //更新通知栏
                    //下载进度布局不可见
                    updateNotification.contentView.setViewVisibility(R.id.update_notification_progressblock, View.GONE);
                    updateNotification.contentView.setTextViewText(R.id.update_notification_progresstext, "网络异常，下载失败！");

                    updateNotificationManager.notify(0, updateNotification);
                    //关闭服务
                    stopSelf();
                    break;

                default:
                    stopSelf();
                    break;
            }
        }

    };

    private class UpdateRunnable implements Runnable {
        /**
         * Obtained once per runnable; what starts as DOWNLOAD_COMPLETE and is overwritten with
         * DOWNLOAD_FAIL in the catch path.
         */
        Message message = updateHandler.obtainMessage();

        public void run() {
            // The app-wide flag is true for the whole download and reset to false on both the
            // success and failure paths.
            BLApp.getInstance().isDownloadingApk = true;
            message.what = DOWNLOAD_COMPLETE;
            try {
                //创建文件
                if (!updateDir.exists()) {
                    updateDir.mkdirs();
                }
                if (!updateFile.exists()) {
                    updateFile.createNewFile();
                }
                //downloadUpdateFile方法里面发送了广播事件
                long downloadSize = downloadUpdateFile(apkUrl, updateFile);
                // A zero-byte result is turned into an exception so it takes the same failure path
                // as network errors.
                if (downloadSize > 0) {
                    // An explicit 100 is sent because the in-loop updates are throttled to one per
                    // second and may stop short of 100.
                    sendBroadcast(100);
                    // 下载完成通知安装
                    updateHandler.sendMessage(message);
                    BLApp.getInstance().isDownloadingApk = false;
                } else {
                    throw new Exception("fail!");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                message.what = DOWNLOAD_FAIL;
                //下载失败
                updateHandler.sendMessage(message);
                BLApp.getInstance().isDownloadingApk = false;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        app = (BLApp) getApplication();
        apkUrl = intent.getStringExtra("apkurl");
        //创建文件
        if (android.os.Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            updateDir = new File(Environment.getExternalStorageDirectory(),
                    savePath);
        }
        else
        {
            updateDir = getFilesDir();
        }
        updateFile = new File(updateDir.getPath(), APK_NAME);
        updateNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Channels exist only on API 26+; the channel is created once and found by its id on later
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && updateNotificationManager.getNotificationChannel("blld_channelid") == null) {
            NotificationChannel androidChannel = new NotificationChannel("blld_channelid",
                    "blld_channelname", NotificationManager.IMPORTANCE_LOW);
            updateNotificationManager.createNotificationChannel(androidChannel);
        }
        // The builder output is then changed through the legacy public Notification fields rather
        // than further builder calls.
        updateNotification = new NotificationCompat.Builder(UpdateService.this,"blld_channelid").build();
        updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, new Intent(), 0);

        updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        updateNotification.contentIntent = updatePendingIntent;
        updateNotification.contentView = new RemoteViews(getPackageName(),
                R.layout.notification_lyaout);
        // Only the title colour is applied; it comes from the dummy-notification probe, falling
        // back to black.
        updateNotification.contentView.setTextColor(R.id.notification_title, getNotificationColor(this));
        updateNotification.contentView.setProgressBar(
                R.id.update_notification_progressbar, 100, 0, false);
        updateNotification.contentView.setTextViewText(R.id.update_notification_progresstext,
                "0%");

        updateNotification.icon = R.drawable.ic_launcher;
        updateNotification.tickerText = getResources().getString(R.string.app_name) + "更新开始下载";
        // Every update uses id 0, so each notify replaces the same notification rather than adding
        // another.
        updateNotificationManager.notify(0, updateNotification);
        new Thread(new UpdateRunnable()).start();//这个是下载的重要代码，是下载的过程
        // START_NOT_STICKY: if the process is killed, the system does not restart the service, and
        // the download is not resumed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns the number of bytes written; a 404 response, or any I/O or URL error, propagates to
     * the caller as an exception.
     */
    public long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {
        long totalSize = 0;
        int updateTotalSize = 0;
        HttpURLConnection httpConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            httpConnection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(20000);
            // getContentLength returns -1 when the server sends no length; the download still
            // proceeds, but no progress updates are made.
            updateTotalSize = httpConnection.getContentLength();
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new Exception("fail!");
            }
            is = httpConnection.getInputStream();
            // Opened with append false, so any partial earlier file is truncated.
            fos = new FileOutputStream(saveFile, false);
            byte buffer[] = new byte[4096];
            int readsize = 0;
            long tempTime = System.currentTimeMillis();
            while ((readsize = is.read(buffer)) > 0) {
                fos.write(buffer, 0, readsize);
                totalSize += readsize;
                // Progress is reported at most once per second, e.g. 2,500,000 of 10,000,000 bytes
                // gives 25; totalSize is a long, so multiplying by 100 does not overflow an int.
                if (updateTotalSize > 0 && System.currentTimeMillis() - tempTime >= 1000) {
                    tempTime = System.currentTimeMillis();
                    //点击通知条：
                    updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, new Intent(), 0);

                    //更新通知栏
                    updateNotification.contentIntent = updatePendingIntent;

                    //更新通知栏
                    int progress = (int) (totalSize * 100 / updateTotalSize);
                    updateNotification.contentView.setProgressBar(
                            R.id.update_notification_progressbar, 100, progress, false);
                    updateNotification.contentView.setTextViewText(R.id.update_notification_progresstext,
                            (int) (totalSize * 100 / updateTotalSize) + "%");

                    updateNotification.tickerText = getResources().getString(R.string.app_name) + "更新正在下载";
                    updateNotificationManager.notify(0, updateNotification);
                    //发送广播
                    sendBroadcast(progress);
                }
            }

        } finally {
            // Cleanup runs on both normal return and exception, before the exception reaches
            // UpdateRunnable.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return totalSize;
    }

    public void sendBroadcast(int progress) {
        //发送广播
        //实例化Intent
        Intent intent = new Intent(UPDATE_FILTER);
        //可选：向Intent中添加任意数据
        intent.putExtra(PROGRESS, progress);
        //发送广播
        sendBroadcast(intent);
    }

    /**
     * Returns silently if the file is missing; otherwise it builds the same installer intent as
     * the handler and launches it directly.
     */
    private void installApk() {
        if (!updateFile.exists()) {
            return;
        }
        // 跳转到新版本安装界面
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 24)
        {
            // Android 7.0 及以上通过 FileProvider 提供文件 Uri
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.cyvonia.blld.android.customer.fileprovider",updateFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        }
        else
        {
            intent.setDataAndType(Uri.parse("file://" + updateFile.toString()),
                    "application/vnd.android.package-archive");
        }
        // Started from the application context, which requires the NEW_TASK flag set above.
        getApplicationContext().startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int getNotificationColor(Context context) {
        // Uses the probed title colour when detection succeeds; otherwise it uses
        // DEFAULT_DARK_CONTENT_TITLE_COLOR (black).
        return fetchNotificationTextColorByText(buildFakeRemoteViews(context)) ? contentTitleColor : DEFAULT_DARK_CONTENT_TITLE_COLOR;
    }

    private RemoteViews buildFakeRemoteViews(Context context) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(fakeContentTitle)
                .setContentText(fakeContentText)
                .setTicker("fackTicker");

        // On API 24+ the content view comes from createContentView; earlier releases read
        // contentView from the built notification.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                builder.createContentView() : builder.getNotification().contentView;
    }

    private boolean fetchNotificationTextColorByText(RemoteViews remoteViews) {
        if (remoteViews == null) return false;
        try {
            // Inflates the dummy layout into a throwaway FrameLayout, then walks the tree
            // depth-first with a stack, stopping once both marker TextViews are found.
            View root = remoteViews.apply(this, new FrameLayout(this));
            Stack<View> viewsToProcess = new Stack<View>();
            viewsToProcess.push(root);
            TextView titleTextView = null;
            TextView contentTextView = null;
            while (!viewsToProcess.isEmpty()) {
                View view = viewsToProcess.pop();
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    CharSequence text = textView.getText();
                    boolean isTitleText = TextUtils.equals(fakeContentTitle, text);
                    if (isTitleText) {
                        titleTextView = textView;
                    } else {
                        boolean isContentText = TextUtils.equals(fakeContentText, text);
                        if (isContentText)
                            contentTextView = textView;
                    }
                    if (titleTextView != null && contentTextView != null) {
                        break;
                    }
                }
                if (view instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) view;
                    int cc = parent.getChildCount();
                    for (int i = 0; i < cc; ++i) {
                        viewsToProcess.push(parent.getChildAt(i));
                    }
                }
            }
            viewsToProcess.clear();
            // Any failure during inflation or traversal is caught, and false makes the caller fall
            // back to the default colour.
            return checkAndGuessColor(titleTextView, contentTextView);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores whichever colours were found, then fills a missing one from the other's lightness,
     * e.g. only a white title found means light, so the text colour becomes 0xFF999999; it returns
     * false only when neither is found.
     */
    private boolean checkAndGuessColor(TextView titleTextView, TextView contentTextView) {
        if (titleTextView != null) {
            ColorStateList colorStates = titleTextView.getTextColors();
            contentTitleColor = colorStates.getDefaultColor();
        }

        if (contentTextView != null) {
            ColorStateList textStates = contentTextView.getTextColors();
            contentTextColor = textStates.getDefaultColor();
        }

        if (contentTitleColor != INVALID_COLOR && contentTextColor != INVALID_COLOR)
            return true;

        if (contentTitleColor != INVALID_COLOR) {
            if (UpdateService.isLightColor(contentTitleColor)) {
                contentTextColor = DEFAULT_LIGHT_CONTENT_TEXT_COLOR;
            } else {
                contentTextColor = DEFAULT_DARK_CONTENT_TEXT_COLOR;
            }
            return true;
        }

        if (contentTextColor != INVALID_COLOR) {
            if (UpdateService.isLightColor(contentTextColor)) {
                contentTitleColor = DEFAULT_LIGHT_CONTENT_TITLE_COLOR;
            } else {
                contentTitleColor = DEFAULT_DARK_CONTENT_TITLE_COLOR;
            }
            return true;
        }

        return false;
    }

    private static boolean isLightColor(int color) {
        return isLightAverageColor(toAverageColor(color));
    }

    /**
     * Averages red, green and blue, ignoring alpha, and rounds, e.g. 0xFF999999 gives 153 (light)
     * and 0xFF666666 gives 102 (dark).
     */
    private static int toAverageColor(int colorValue) {
        float r = Color.red(colorValue);
        float g = Color.green(colorValue);
        float b = Color.blue(colorValue);
        return (int) ((r + g + b) / 3f + 0.5f);
    }

    /**
     * 判断平均色值是否为浅色
     */
    private static boolean isLightAverageColor(int color) {
        return color >= 128;
    }
}

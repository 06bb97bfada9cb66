/*
 * Uploads each FileBean in the start intent through a chain of hash, url request and upload,
 * broadcasting each state change and stopping once the counted files are done. onStartCommand
 * marks each file status 1, broadcasts it and runs GetFileMD5Task on the unlimited pool;
 * FileMD5Handler turns the hash into a RequestGetUploadUrl call, and UrlHandler handles message
 * codes for url failure, url success, upload success and user stop. On url success it starts a
 * FileUpload registered by runnable id with the app's simple-file controller, whose listener
 * reports progress and the outcome. count and function are set by onStartCommand and read by the
 * handlers; isCanStopService decrements count at each file's end and stops the service at zero.
 */
package com.cyvonia.blld.android.customer.file.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.IntentFilterUtil;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.picture.task.GetFileMD5Task;
import com.cyvonia.blld.android.customer.picture.task.RequestGetUploadUrl;
import com.cyvonia.blld.android.customer.transfer.bean.Heads;
import com.cyvonia.blld.android.customer.transfer.inf.FileListener;
import com.cyvonia.blld.android.customer.transfer.utils.FileUpload;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.ArrayList;

/**
 * 
 * @Description: 文件上传service,采用startService启动，处理上传文件队列。
 *               上传队列中的文件都会在此service中开启线程上传，然后将进度update到对接fragment
 */
public class FileUploadService extends Service implements JsonConst,
        ConstantField, IntentFilterUtil {

    /**
     * Recreated on every start; with function "chat" it is addressed to ChatReceiver in this app's
     * package, otherwise it goes out on the upload progress action.
     */
    private Intent uploadProgressIntent;// 上传状态变化广播
    /**
     * Kept in a field, so a later start command replaces the value that pending MD5 handlers pass
     * to RequestGetUploadUrl.
     */
    private String function;// 上传路径需要的参数
    /**
     * Adds up files across start commands; a new batch adds to it, never resets it.
     */
    private int count = 0; // 记录上传文件数，文件上传结束后count-1，为0时结束service

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 上传所需数据
        @SuppressWarnings("unchecked")
        ArrayList<FileBean> files = (ArrayList<FileBean>) intent
                .getSerializableExtra("files");
        // 上传路径需要的参数，聊天"chat"
        function = intent.getStringExtra("function");
        // 广播
        uploadProgressIntent = new Intent("file_upload_progress_intent_filter");
        // The explicit component makes chat uploads reach only that receiver class.
        if(StringUtil.isNotEmpty(function)&&"chat".equals(function)){
            uploadProgressIntent.setComponent(new ComponentName("com.cyvonia.blld.android.customer", "com.cyvonia.blld.android.customer.module.chat.receiver.ChatReceiver"));
        }
        // Files are counted before any work starts, so an early failure cannot stop the service
        // while other files still wait.
        if (files != null) {
            // 更新计数，结束时判断是否结束服务
            count = count + files.size();
            for (int i = 0; i < files.size(); i++) {
                FileBean waitUploadFile = files.get(i);
                // Each file is broadcast with status 1 before hashing so receivers show it as in
                // progress at once.
                waitUploadFile.setStatus(1);
                sendFileUploadProgressBroad(waitUploadFile);
                // 主要耗时问题，放到异步去
                if (files != null
                        && !StringUtil.isEmpty(waitUploadFile.getPath())) {
                    // 获取MD5值
                    GetFileMD5Task md5Task = new GetFileMD5Task(waitUploadFile,
                            new FileMD5Handler(waitUploadFile));
                    // Only files with a path are hashed; the hash reaches FileMD5Handler as a
                    // String in msg.obj.
                    md5Task.executeOnExecutor(
                            ThreadUtilUnlimited.getThreadPoolExecutor(), 0);
                }
            }
        }
        // The last intent is redelivered if the process is killed, so the batch is re-read and
        // recounted.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Created without a looper argument, so it runs on the thread that called onStartCommand, the
     * main thread for a started service.
     */
    private class FileMD5Handler extends Handler {

        private FileBean waitUploadFile;

        public FileMD5Handler(FileBean waitUploadFile) {
            this.waitUploadFile = waitUploadFile;
        }

        /**
         * 这里处理md5获取结果，成功则获取文件上传的url
         * 
         * @param msg
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                // MD5获取成功
                if (!StringUtil.isEmpty((String) msg.obj)) {
                    // 请求URL
                    RequestGetUploadUrl.post(FileUploadService.this,
                            waitUploadFile.getName(), (String) msg.obj,
                            waitUploadFile.getSize(), function, new UrlHandler(
                                    waitUploadFile));
                    // MD5获取失败
                } else {
                    // MD5错误，上传失败
                    handlerFail(waitUploadFile, 3);
                }
            } else {
                // MD5获取异常
                handlerFail(waitUploadFile, 3);
            }
        }
    }

    /**
     * 获取URL和heads处理
     */
    private class UrlHandler extends Handler {
        private FileBean waitUploadFile = null;

        public UrlHandler(FileBean fileBean) {
            this.waitUploadFile = fileBean;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes: 101 url failure, 0 url success with a Bundle of file id, url and heads, 1
            // upload success with the file id, 9702 user stop; any other code is ignored.
            switch (msg.what) {
            // url获取失败
            case 101:
                handlerFail(waitUploadFile, 3);
                break;
            // url获取成功
            case 0:
                if (msg.obj != null && msg.obj instanceof Bundle) {
                    Bundle buddle = (Bundle) msg.obj;
                    String fileId = buddle.getString("extra_fileid");
                    String uploadURL = buddle.getString("extra_url");
                    // Unchecked cast; the heads list is passed to FileUpload as it comes.
                    ArrayList<Heads> filehead = (ArrayList<Heads>) buddle
                            .getSerializable("extra_heads");
                    // 开始上传
                    fileUploadStart(waitUploadFile, uploadURL, new File(
                            waitUploadFile.getPath()), waitUploadFile.getName(),
                            filehead, fileId);
                } else {
                    // 失败
                    handlerFail(waitUploadFile, 3);
                }
                break;
            // 上传成功
            case 1:
                if (msg.obj != null && msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    String fileId = bundle.getString("extra_fileid");

                    // 状态改成上传成功
                    waitUploadFile.setProgress(100);
                    waitUploadFile.setStatus(2);
                    waitUploadFile.setOssid(fileId);
                    // ossid和id赋值，ossid用于判断是否上传过
                    // id用在文件列表listview的数据刷新上
                    String id = waitUploadFile.getId();
                    waitUploadFile.setId(fileId);
                    sendFileUploadProgressBroad(waitUploadFile, id);
                    isCanStopService();
                    // 上传失败
                } else {
                    handlerFail(waitUploadFile, 3);
                }
                break;
            // 用户停止上传业务,服务停止
            case 9702:
                handlerFail(waitUploadFile, 3);
                // 9702 fails the file and then stops the service whatever count holds.
                stopSelf();
                break;
            }
        }

        /**
         * 文件上传，url和heads的获取方式有所区别
         * 
         * @param url
         * @param headArr
         */
        private void fileUploadStart(final FileBean uploadFile, String url,
                File file, String fileName, ArrayList<Heads> headArr,
                final String fileid) {
            // The runnable id is the bean's id before the server file id replaces it; onSuccess
            // calls removeTask before setId, so both callbacks remove under that same key.
            uploadFile.setRunnableId(uploadFile.getId());
            FileUpload uploadTask = new FileUpload(url, file, headArr,
                    new FileListener() {
                        int progress = 0;// 上传进度
                        long startSec = System.currentTimeMillis();

                        /*
                         * 上传成功
                         */
                        @Override
                        public void onSuccess(String url, byte[] b) {
                            BLApp.getInstance().getSimpleFileRunnableControlInst()
                                    .removeTask(uploadFile.getRunnableId());
                            uploadFile.setProgress(100);
                            uploadFile.setStatus(2);
                            uploadFile.setOssid(fileid);
                            String id = uploadFile.getId();
                            uploadFile.setId(fileid);
                            sendFileUploadProgressBroad(uploadFile, id);
                            isCanStopService();
                        }

                        @Override
                        public void onProgress(long byteCount, long totalSize) {
                            // 1秒执行一次
                            if (System.currentTimeMillis() - startSec > 1000) {
                                // Example: 512 of 2048 bytes gives 512 * 100 / 2048 = 25, computed
                                // in long before the cast to int.
                                progress = (int) (byteCount * 100 / totalSize);
                                // 更新上传进度
                                uploadFile.setStatus(1);
                                uploadFile.setProgress(progress);
                                // The timer resets before the send, so the next update waits a
                                // full second from here.
                                startSec = System.currentTimeMillis();
                                sendFileUploadProgressBroad(uploadFile);
                            }

                        }

                        @Override
                        public void onFailure(Exception e, String url) {
                            // The task is removed first, then status 3 is set, or 7 for an
                            // InterruptedIOException, which the toast reports as a cancel.
                            BLApp.getInstance().getSimpleFileRunnableControlInst()
                                    .removeTask(uploadFile.getRunnableId());
                            // 上传失败
                            uploadFile.setStatus(3);
                            if (e != null && e instanceof InterruptedIOException) {
                                uploadFile.setStatus(7);
                            }
                            sendFileUploadProgressBroad(uploadFile);

                            // Toast提示
                            final String failReason = uploadFile.getStatus() == 7 ? "文件“"
                                    + uploadFile.getName() + "”取消上传"
                                    : "文件“" + uploadFile.getName() + "”上传失败";
                            // ToastHandler is bound to the main looper, so the toast is shown on
                            // the main thread whatever thread runs onFailure.
                            ToastHandler toastHandler = new ToastHandler();
                            Message msg = new Message();
                            msg.obj = failReason;
                            // 需要在主线程执行
                            toastHandler.sendMessage(msg);
                            isCanStopService();
                        }
                    });

            // Without a runnable id the task is neither registered nor started, so no listener
            // callback fires for this file.
            if (!StringUtil.isEmpty(uploadFile.getRunnableId())) {
                uploadTask.setThreadId(uploadFile.getRunnableId());
                BLApp.getInstance().getSimpleFileRunnableControlInst().addTask(
                        uploadTask);
                BLApp.getInstance().getSimpleFileRunnableControlInst().start(
                        uploadFile.getRunnableId());
            }
        }

    }

    /**
     * Toast的Handler
     */
    private class ToastHandler extends Handler {

        public ToastHandler() {
            // Main looper so toasts posted from upload callbacks are shown on the main thread.
            super(getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                String failReason = (String) msg.obj;
                if (!StringUtil.isEmpty(failReason)) {
                    T.showLong(BLApp.getInstance(), failReason);
                }
            }
        }
    }

    /**
     * service结束if（count=0）
     */
    private void isCanStopService() {
        // The guard keeps count from going below zero; stopSelf runs whenever count is zero after
        // the step.
        if (count > 0) {
            count--;
        }
        if (count == 0) {
            stopSelf();
        }
    }

    /**
     * 上传失败
     */
    private void handlerFail(FileBean waitUploadFile, int failStatue) {
        // A null bean is not broadcast or toasted but still counts as one finished file.
        if (waitUploadFile != null) {
            // 上传失败
            waitUploadFile.setStatus(failStatue);
            sendFileUploadProgressBroad(waitUploadFile);
            T.showLong(BLApp.getInstance(), "文件“"
                    + waitUploadFile.getName() + "”上传失败");
        }
        // 上传失败查看是否需要关闭服务
        isCanStopService();
    }

    /**
     * 发送上传状态变化广播
     * 
     * @param file
     */
    private void sendFileUploadProgressBroad(FileBean file) {
        uploadProgressIntent.putExtra("extra_file_bean", file);
        sendBroadcast(uploadProgressIntent);
    }

    private void sendFileUploadProgressBroad(FileBean file, String id) {
        // The intent is reused, so the fileid put here stays on later single-argument broadcasts
        // until another call overwrites it.
        uploadProgressIntent.putExtra("extra_file_bean", file);
        uploadProgressIntent.putExtra("fileid", id);
        sendBroadcast(uploadProgressIntent);
    }
}

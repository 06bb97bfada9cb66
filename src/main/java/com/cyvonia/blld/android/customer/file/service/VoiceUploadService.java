/*
 * Uploads voice clips handed over in the start intent and reports each clip's state by broadcast.
 * Each clip is hashed on a thread pool. FileMD5Handler takes the digest and asks for an upload
 * URL. UrlHandler takes the reply and either finishes the clip at once or starts a FileUpload
 * whose listener reports progress and the result. Every report goes through the shared
 * uploadProgressIntent, addressed to ChatReceiver, and the count field, shared by clips from all
 * start commands, stops the service when it returns to zero.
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
import com.cyvonia.blld.android.customer.module.chat.bean.VoiceBean;
import com.cyvonia.blld.android.customer.picture.task.GetFileMD5Task;
import com.cyvonia.blld.android.customer.picture.task.RequestGetUploadUrl;
import com.cyvonia.blld.android.customer.transfer.bean.Heads;
import com.cyvonia.blld.android.customer.transfer.inf.FileListener;
import com.cyvonia.blld.android.customer.transfer.utils.FileUpload;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;

import java.io.File;
import java.util.ArrayList;

public class VoiceUploadService extends Service implements JsonConst,ConstantField,IntentFilterUtil  {
    
    private Intent uploadProgressIntent = null;
    /**
     * Clips still pending across every start command: onStartCommand adds to it and
     * isCanStopService subtracts. For example, intents carrying 2 and 1 clips give 3, and the
     * third clip to finish or fail stops the service.
     */
    private int count = 0;
    /**
     * Taken from the latest start intent and read when each URL request is sent, so a later start
     * command changes it for clips whose hash is still being computed.
     */
    private String function = null;
    
    public int onStartCommand(Intent intent, int flags, int startId) {
        ArrayList<VoiceBean> files = (ArrayList<VoiceBean>)intent.getSerializableExtra("files");
        function = intent.getStringExtra("function");
        // A fresh Intent is built on each start command and replaces the shared one, so later
        // broadcasts for clips from earlier commands also go out through it.
        uploadProgressIntent = new Intent("voice_upload_progress_intent_filter");
        // The explicit component delivers the broadcast straight to ChatReceiver in this package
        // instead of to any receiver matching the action.
        uploadProgressIntent.setComponent(new ComponentName("com.cyvonia.blld.android.customer",
                "com.cyvonia.blld.android.customer.module.chat.receiver.ChatReceiver"));
        if (files != null) {
            count +=files.size();
            for (int i = 0; i < files.size(); i++) {
                VoiceBean file = files.get(i);
                // Status 1 marks a clip as in progress; this service uses 2 for success and 3 for
                // failure.
                file.status = 1;
                sendFileUploadProgressBroad(file);
                if (files != null && !StringUtil.isEmpty(file.path)) {
                    // Hashing runs on the pool from ThreadUtilUnlimited, and the resulting message
                    // goes to a FileMD5Handler bound to this clip.
                    new GetFileMD5Task(file.path, new FileMD5Handler(file)).executeOnExecutor(
                            ThreadUtilUnlimited.getThreadPoolExecutor(), 0);
                }
            }
        }
        // If the process is killed, the system restarts the service and delivers the same intent
        // again.
        return Service.START_REDELIVER_INTENT;
    }

    private class FileMD5Handler extends Handler {
        private VoiceBean waitUploadFile = null;

        public FileMD5Handler(VoiceBean file) {
            this.waitUploadFile = file;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null ) {
                // A non-empty digest in msg.obj leads to the upload URL request, whose reply goes
                // to a UrlHandler for the same clip; an empty or missing digest fails the clip
                // with status 3.
                if (!StringUtil.isEmpty((String) msg.obj)) {
                    RequestGetUploadUrl.post(VoiceUploadService.this, waitUploadFile.name, 
                            (String) msg.obj, waitUploadFile.length,function, new UrlHandler(waitUploadFile));
                }else{
                    handlerFail(waitUploadFile,3);
                }
            }else{
                handlerFail(waitUploadFile,3);
            }
        }
    }

    
    /**
     * Called once for each clip that finishes or fails; the check keeps count from going below
     * zero.
     */
    private void isCanStopService(){
        if(count >0){
            count--;
        }
      if(count == 0){
          stopSelf();
      }
    }
    
    /**
     * Marks the clip failed, broadcasts it and shows a toast, then counts the clip as done; a null
     * clip still decrements the count.
     */
    private void handlerFail(VoiceBean waitUploadFile, int status) {
        if (waitUploadFile != null) {
            waitUploadFile.status = status;
            sendFileUploadProgressBroad(waitUploadFile);
            T.showLong(BLApp.getInstance(), "语音上传失败");
        }
        isCanStopService();
    }

    private void sendFileUploadProgressBroad(VoiceBean file) {
        // The same Intent object is reused, so each put overwrites the previous bean before
        // sending.
        uploadProgressIntent.putExtra("extra_file_bean", file);
        sendBroadcast(uploadProgressIntent);
    }
    
    private  void sendFileUploadProgressBroad(VoiceBean file,String fileId) {
        uploadProgressIntent.putExtra("extra_file_bean", file);
        // Callers store the new fileId in the bean first and pass the clip's previous fileId here,
        // so the broadcast carries both.
        uploadProgressIntent.putExtra("fileid", fileId);
        sendBroadcast(uploadProgressIntent);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; work arrives through start intents.
        return null;
    }

    private class UrlHandler extends Handler {
        private VoiceBean waitUploadFile = null;

        public UrlHandler(VoiceBean file) {
            this.waitUploadFile = file;
        }

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // what 0 carries a Bundle with the upload URL, headers and file id. 1 completes the
            // clip without a transfer, using only the file id in the Bundle. 101 and 9702 are
            // failures, and 9702 also stops the service.
            switch (msg.what) {
                case 0:
                    if (msg.obj != null && msg.obj instanceof Bundle) {
                        Bundle data = (Bundle)msg.obj;
                        String fileId = data.getString("extra_fileid");
                        String url = data.getString("extra_url");
                        ArrayList<Heads> heads = (ArrayList<Heads>)data
                                .getSerializable("extra_heads");
                        // The file is opened from the clip's local path, which onStartCommand
                        // checked to be non-empty before hashing.
                        fileUploadStart(waitUploadFile, url, new File(waitUploadFile.path), heads,
                               fileId);
                    }else{
                        handlerFail(waitUploadFile,3);
                    }
                break;
                
                case 1:
                    if (msg.obj != null && msg.obj instanceof Bundle) {
                        String fileId = ((Bundle)msg.obj).getString("extra_fileid");
                        waitUploadFile.progress = 100;
                        waitUploadFile.status = 2;
                        String oldId =waitUploadFile.fileId;
                        waitUploadFile.fileId = fileId;
                        sendFileUploadProgressBroad(waitUploadFile,oldId);
                        isCanStopService();
                    }else{
                        handlerFail(waitUploadFile,3);
                    }
                break;
                
                case 101:
                    handlerFail(waitUploadFile,3);
                break;

                case 9702:
                    handlerFail(waitUploadFile,3);
                    // Stops the service even if count still holds other clips.
                    stopSelf();
                    break;
            }
        }
        
        private void fileUploadStart(final VoiceBean uploadFile, String url, File file, ArrayList<Heads> heads, final String fileid) {
            FileUpload upload = new FileUpload(url, file, heads, new FileListener() {
                int progress = 0;
                // Set when the listener is built, so the first progress broadcast comes only after
                // a full second has passed since the upload was created.
                long startSec = System.currentTimeMillis();
                @Override
                public void onSuccess(String result, byte[] data) {
                    // Removes the finished upload from the shared runnable control, keyed by the
                    // same recordId passed to addTask.
                    BLApp.getInstance().getSimpleFileRunnableControlInst().removeTask(uploadFile.recordId);
                    uploadFile.progress = 100;
                    uploadFile.status = 2;
                    String oldId =uploadFile.fileId;
                    uploadFile.fileId = fileid;
                    sendFileUploadProgressBroad(uploadFile,oldId);
                    isCanStopService();
                }

                @Override
                public void onProgress(long current, long total) {
                    // 每隔一秒以上才广播一次进度
                    if ((System.currentTimeMillis() - startSec) > 1000) {
                        // Integer percentage: for example, 300000 of 1200000 bytes gives 30000000
                        // / 1200000 = 25.
                        progress = (int) ((current * 100) / total);
                        uploadFile.status =1;
                        uploadFile.progress = progress;
                        startSec = System.currentTimeMillis();
                        sendFileUploadProgressBroad(uploadFile);
                    }
                }

                @SuppressWarnings("deprecation")
                @Override
                public void onFailure(Exception e, String message) {
                    BLApp.getInstance().getSimpleFileRunnableControlInst().removeTask(uploadFile.recordId);
                    uploadFile.status = 3;
                    sendFileUploadProgressBroad(uploadFile);
                    isCanStopService();
                }
            });
            // The upload is registered and started only when the clip has a recordId, which
            // becomes its thread id and the key removeTask uses.
            if (!StringUtil.isEmpty(uploadFile.recordId)) {
                upload.setThreadId(uploadFile.recordId);
                BLApp.getInstance().getSimpleFileRunnableControlInst().addTask(upload);
                BLApp.getInstance().getSimpleFileRunnableControlInst().start(uploadFile.recordId);
            }
        };
    };
    
}

/*
 * Computes a file's MD5 digest off the main thread and hands the result to a Handler.
 */
package com.cyvonia.blld.android.customer.file.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.file.utils.MD5;

public class CreateFileMD5AsyncTask extends AsyncTask<Integer, String, String> implements
        ConstantField {

    private Handler mHandler = null;
    private String filePath = null;

    public CreateFileMD5AsyncTask(Handler handler, String filePath) {
        mHandler = handler;
        this.filePath = filePath;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (isCancelled()) {
            // When cancellation is seen, the handler gets what 101 with no digest.
            mHandler.sendEmptyMessage(101);
            return;
        }

        // The message keeps the default what of 0 and carries the digest string in obj.
        Message msg = new Message();
        msg.obj = result;
        mHandler.sendMessage(msg);
    }

    @Override
    protected String doInBackground(Integer... params) {
        String md5 = MD5.fileToMD5(filePath);
        return md5;
    }

}

/*
 * Computes a file's MD5 in the background and posts it to a Handler: what SUCCESS with the digest
 * in msg.obj, or what MD5_IS_NULL or FILE_BEAN_IS_NULL with no payload. The file is given either
 * as a FileBean or as a plain path, one per constructor.
 */
package com.cyvonia.blld.android.customer.picture.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.file.utils.MD5;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.StringUtil;

/**
 * 获取文件的MD5
 *
 */
public class GetFileMD5Task extends AsyncTask<Object, Integer, Integer> {

    public static final String TAG = "respone getfilemd5 task";

    public static final int SUCCESS = 0;
    public static final int FILE_BEAN_IS_NULL = 1;
    public static final int MD5_IS_NULL = 2;

    private FileBean mFileBean;
    private String path;

    private Handler mHandler;
    private String fileMD5;

    public GetFileMD5Task(FileBean fileBean, Handler handler) {
        this.mFileBean = fileBean;
        this.mHandler = handler;
    }

    public GetFileMD5Task(String path, Handler handler) {
        this.path = path;
        this.mHandler = handler;
    }


    @Override
    protected Integer doInBackground(Object... params) {
        // A FileBean with an empty path falls through to the path field, which that constructor
        // leaves null, so the result is FILE_BEAN_IS_NULL.
        if (mFileBean != null && !StringUtil.isEmpty(mFileBean.getPath())) {
            CAMLog.v(TAG, mFileBean.getPath());
            fileMD5 = MD5.fileToMD5(mFileBean.getPath());
            return fileMD5 != null ? SUCCESS : MD5_IS_NULL;
        } else if (!StringUtil.isEmpty(path)) {
            fileMD5 = MD5.fileToMD5(path);
            return fileMD5 != null ? SUCCESS : MD5_IS_NULL;
        } else {
            return FILE_BEAN_IS_NULL;
        }
    }


    @Override
    protected void onPostExecute(Integer result) {
        Message msg = new Message();
        if (result == SUCCESS) {
            msg.what = SUCCESS;
            msg.obj = fileMD5;
            CAMLog.v(TAG, fileMD5);
        } else {
            msg.what = result;
        }

        // With a null Handler the result is dropped.
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }

        super.onPostExecute(result);
    }
}

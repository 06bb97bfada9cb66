/*
 * Turns the server's reply after a file upload into a Handler message: what 0 with the returned
 * file id on success, or what 101 with an error text in a Bundle. Only onPostExecute is
 * overridden; it receives the JSONObject result from the BaseAsyncTask parent.
 */
package com.cyvonia.blld.android.customer.picture.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.T;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/***
 * 文件信息发送给服务器，告知服务器文件上传完成
 *
 */
@Deprecated
public class FileUpNotifyServerTask extends BaseAsyncTask implements JsonConst, ConstantField {

    public static final String TAG = "respone fileupnotifyserver task";
    public static final String EXTRA_ERR_INFO = "extra_err_info";
    public static final String EXTRA_WORKLOG_VERSION = "extra_worklog_version";
    public static final String EXTRA_WORKLOG_PICINFOS = "extra_worklog_picinfos";
    public static final String EXTRA_AVATAR_FILEID = "extra_avatar_fileid";
    public static final String EXTRA_AVATAR_NAME = "extra_avatar_name";

    public FileUpNotifyServerTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map, int requestType) {
        super(context, handler, map);
    }

    @Override
    protected void onPostExecute(JSONObject obj) {
        super.onPostExecute(obj);

        // Cancellation sends an empty 101, the same code as a server failure but with no Bundle,
        // so receivers cannot rely on msg.obj being set.
        if (isCancelled()) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(101);
            }
            return;
        }

        if (Helper.check(obj)) {
            Message msg = new Message();
            msg.what = 0;
            // A missing fileid is sent as an empty string, not null.
            msg.obj = obj.optString("fileid", "");
            mHandler.sendMessage(msg);
        } else {

            // The error text prefers "explanation" and falls back to "message" when that is
            // missing or empty; it may still end up empty.
            String err = obj.optString("explanation", "");

            if (err.equals(""))
                err = obj.optString("message", "");

            T.showShort(BLApp.getInstance(), err);

            Message msg = new Message();
            msg.what = 101;
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_ERR_INFO, err);
            msg.obj = bundle;
            mHandler.sendMessage(msg);
        }
    }

}

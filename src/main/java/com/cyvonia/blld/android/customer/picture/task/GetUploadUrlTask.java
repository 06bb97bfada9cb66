/*
 * Reads the server's reply to an upload-URL request and forwards one Handler message: CAN_GET_URL
 * with file id, upload URL and headers, NOT_NEED_GET_URL with only the file id, or 101 with an
 * error text. Only onPostExecute is overridden; it receives the JSONObject from the BaseAsyncTask
 * parent.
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
import com.cyvonia.blld.android.customer.utils.JSONParseHelper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/***获取上传文件的URL、fileid**/
public class GetUploadUrlTask extends BaseAsyncTask implements JsonConst, ConstantField {

    public static final String TAG = "respone getupurl task";
    public static final String EXTRA_FILEID = "extra_fileid";
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_ERR_INFO = "extra_err_info";

    /**
     * 可以获取到URL
     **/
    public static final int CAN_GET_URL = 0;

    /**
     * 不需要去获取上传文件的URL
     ***/
    public static final int NOT_NEED_GET_URL = 1;

    public GetUploadUrlTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
        super(context, handler, map);
    }

    @Override
    protected void onPostExecute(JSONObject obj) {
        super.onPostExecute(obj);

        // Cancellation sends an empty 9702, kept apart from the 101 used for server errors.
        if (isCancelled()) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(9702);
            }
            return;
        }

        if (Helper.check(obj)) {
            String fileid = obj.optString("fileid", "");
            String url = obj.optString("url", "");
            // optJSONArray gives null when "heads" is absent, and that null is what getHeads
            // receives.
            JSONArray array = obj.optJSONArray("heads");
            // Branch order matters: both values present gives CAN_GET_URL with the converted heads
            // under "extra_heads"; an empty url gives NOT_NEED_GET_URL even if fileid is also
            // empty, so that bundle may carry an empty id; only a url without a fileid reaches the
            // error branch. For example url "" with fileid "a1" yields NOT_NEED_GET_URL carrying
            // "a1".
            if (!StringUtil.isEmpty(url) && !StringUtil.isEmpty(fileid)) {
                Message msg = new Message();
                msg.what = CAN_GET_URL;
                Bundle bundle = new Bundle();
                bundle.putString(EXTRA_FILEID, fileid);
                bundle.putString(EXTRA_URL, url);
                bundle.putSerializable("extra_heads", JSONParseHelper.getHeads(array));
                msg.obj = bundle;
                mHandler.sendMessage(msg);
            } else if (StringUtil.isEmpty(url)) {
                Message msg = new Message();
                msg.what = NOT_NEED_GET_URL;
                Bundle bundle = new Bundle();
                bundle.putString(EXTRA_FILEID, fileid);
                msg.obj = bundle;
                mHandler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = 101;
                Bundle bundle = new Bundle();
                bundle.putString(EXTRA_ERR_INFO, "fileid为空");
                msg.obj = bundle;
                mHandler.sendMessage(msg);
            }

        } else {
            // The error text here comes from "msg", unlike FileUpNotifyServerTask, which reads
            // "explanation" and then "message".
            String err = obj.optString("msg", "");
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

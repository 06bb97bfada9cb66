/*
 * Turns the JSON reply of a file address request into a Handler message and marks the related
 * FileBean when the request fails. A reply that passes Helper.check and has a non-empty url
 * becomes what 0, with a Bundle holding the url and the parsed headers. An empty url or a failed
 * check becomes what 101 with a text reason, and cancellation becomes what 9702. Each failure path
 * sets the bean's status to 9 when a bean is present.
 */
package com.cyvonia.blld.android.customer.file.task;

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
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.JSONParseHelper;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDownloadUrlTask extends BaseAsyncTask implements JsonConst, ConstantField {

    /**
     * These Bundle keys match the strings VoiceUploadService.UrlHandler reads for the URL and
     * headers.
     */
    public static final String EXTRA_HEADS = "extra_heads";
    public static final String TAG = "respone getupurl task";

    public static final String EXTRA_URL = "extra_url";
    private Handler mHandler;
    private Context mContext;
    private FileBean fileBean;

    public GetDownloadUrlTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> mTaskMap,
            FileBean fileBean) {
        super(context, handler, mTaskMap);
        this.mContext = context;
        this.fileBean = fileBean;
        this.mHandler = handler;
    }

    @Override
    protected void onPostExecute(JSONObject obj) {
        super.onPostExecute(obj);
        // Checked after the base class has handled the reply, so a cancelled task reports what
        // 9702 and skips parsing.
        if (isCancelled()) {
            if (fileBean != null) {
                fileBean.setStatus(9);
            }
            if (mHandler != null) {
                mHandler.sendEmptyMessage(9702);
            }
            return;
        }

        if (Helper.check(obj)) {
            String url = obj.optString("url", "");
            JSONArray heads = obj.optJSONArray("heads");
            if (!StringUtil.isEmpty(url)) {
                if (mHandler != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_URL, url);
                    // JSONParseHelper.getHeads converts the heads JSON array into a Serializable
                    // list so it can travel in the Bundle.
                    bundle.putSerializable(EXTRA_HEADS, JSONParseHelper.getHeads(heads));
                    msg.obj = bundle;
                    mHandler.sendMessage(msg);
                }
            } else {
                // An empty url shows a short toast and is reported as a failure with what 101.
                T.showShort(BLApp.getInstance(), "下载url为空");
                if (fileBean != null) {
                    fileBean.setStatus(9);
                }
                if (mHandler != null) {
                    Message msg = new Message();
                    msg.what = 101;
                    msg.obj = "下载url为空";
                    mHandler.sendMessage(msg);
                }
            }
        } else {
            // The reason text uses explanation first and falls back to message; if neither is
            // present, msg.obj is the empty string.
            String m = obj.optString("explanation", "");
            if (m.equals("")) {
                m = obj.optString("message", "");
            }
            if (fileBean != null) {
                fileBean.setStatus(9);
            }
            if (mHandler != null) {
                Message msg = new Message();
                msg.what = 101;
                msg.obj = m;
                mHandler.sendMessage(msg);
            }
        }
    }
}

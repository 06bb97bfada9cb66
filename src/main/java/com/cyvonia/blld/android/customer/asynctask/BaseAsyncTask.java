/*
 * Runs one HttpJson request off the main thread and post-processes the JSON reply for subclasses.
 * The constructor files the task under a fresh UUID in a map that the caller may share, and
 * onPostExecute removes it, so the map holds only tasks still running. doInBackground checks
 * connectivity first and, when offline, returns the shared no-connection error object instead of
 * calling the server. An invalid-token reply clears the stored token and, outside SplashActivity,
 * shows a login dialog and cancels the task.
 */
package com.cyvonia.blld.android.customer.asynctask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.ConstantField;
import com.cyvonia.blld.android.customer.commom.RetCode;
import com.cyvonia.blld.android.customer.connect.ConnectionDetector;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.module.login.activity.SplashActivity;
import com.cyvonia.blld.android.customer.utils.Helper;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
* @ClassName: BaseAsyncTask
* @Description: AsyncTask基类
*/
public abstract class BaseAsyncTask extends AsyncTask<HttpJson, Integer, JSONObject>
        implements RetCode, ConstantField {
    protected Context mContext;
    protected Handler mHandler;

    protected HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map;

    protected UUID uuid;

    public static int REPEAL_LEAVE_ERROR = 2;
    public static int REPEAL_LEAVE_NOEXIST = 3;

    public BaseAsyncTask(Context context, Handler hander,
            HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> map) {
        // A random key lets many tasks share one map without overwriting each other's entries.
        uuid = UUID.randomUUID();
        mContext = context;
        mHandler = hander;
        this.map = map;
        if (map != null) {
            map.put(uuid, this);
        }

    }

    /** 
     * 有网络时执行请求，否则返回无连接错误
     */
    @Override
    protected JSONObject doInBackground(HttpJson... req) {
        JSONObject json = null;
        ConnectionDetector detector = new ConnectionDetector(BLApp.getInstance());
        if (detector.isConnected()) {
            // Only the first request is used; extra arguments are ignored, and an empty argument
            // array throws ArrayIndexOutOfBoundsException.
            json = req[0].con();
        }
        else {
            json = HttpJson.err_noConnect;
        }
        return json;
    }

    /** 
     * @Title: createLogicErrorMsg
     * @Description: 根据返回结果构建逻辑错误消息
     * @param json
     */
    protected Message createLogicErrorMsg(JSONObject json) {
        Message mMsg = new Message();
        mMsg.what = 101;
        // The message carries the error reason text that Helper extracts from the reply.
        mMsg.obj = Helper.getErrReason(json);
        return mMsg;
    }

    /** 
     * @Title: onPostExecute
     * @Description: 移除已完成的任务，必要时提示重新登录
     * @param result
     */
    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // 从任务表中移除当前任务
        if (map != null) {
            // Removal happens for every outcome, including a null or error result.
            map.remove(uuid);
        }
        // 清空token，提示重新登录
        if (Helper.getErrCode(result) == INVALID_TOKEN && (mContext instanceof Activity )) {
            if (result != null) {
            	HttpJson.setToekn("");
                // On the splash screen the token is still cleared, but no dialog is shown and the
                // task is not cancelled.
                if (!(mContext instanceof SplashActivity)) {
                    Helper.showGoLoginDialog(mContext, result.optString("msg"));
                    cancel(true);
                }
            }
        }

    }
}

/*
 * Requests a verification code for a phone number and reports the outcome to the caller's Handler.
 * A caller builds one task with a Context, a Handler and the shared task map, then calls exe once,
 * which posts a JSON body on a shared thread pool through the base task. The server's JSON comes
 * back to onPostExecute on the main thread and becomes a Message: what 0 on success, a logic-error
 * message from the base class otherwise, or what 101 if the request could not be started.
 */
package com.cyvonia.blld.android.customer.module.login.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.asynctask.BaseAsyncTask;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.connect.ThreadUtilUnlimited;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.RequestURL;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * <p>
 * 发送验证码
 * </p>
 * 
 */
public class VerifyCodeTask extends BaseAsyncTask implements JsonConst {

    public VerifyCodeTask(Context context, Handler handler, HashMap<UUID, AsyncTask<HttpJson, Integer, JSONObject>> tasks) {
        super(context, handler, tasks);
    }

    /**
     * A result that arrives after the task was cancelled is dropped, so the handler gets no
     * message at all.
     */
    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        if (isCancelled())
            return;
        if (Helper.check(result)) {
            Message msg = new Message();
            msg.what = 0;
            // The optString and optInt calls never throw on missing keys; an absent code yields an
            // empty string and an absent time yields 0.
            String verifCode = result.optString("verifycode");
            int time = result.optInt("available_time");
            msg.arg1 = time;
            msg.obj = verifCode;
            if (mHandler != null)
                mHandler.sendMessage(msg);
        } else {
            if (mHandler != null) {
                Message msg = createLogicErrorMsg(result);
                mHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * The function argument is sent unchanged next to the phone number. An AsyncTask may execute
     * only once, so a second exe on the same instance throws inside the try and is reported as
     * message 101.
     */
    public void exe(String phone,String function) {

        try {
            HttpPost post = new HttpPost(BLApp.getInstance().getRequestUrl().req(RequestURL.Path.VerifyCodeSend));
            JSONObject requestJson = new JSONObject();
 
            requestJson.put("phone", phone);
            requestJson.put("function", function);
            StringEntity se = new StringEntity(requestJson.toString(), "utf-8");
            post.setEntity(se);

            executeOnExecutor(ThreadUtilUnlimited.getThreadPoolExecutor(), new HttpJson(post));
        } catch (Exception e) {
            if (mHandler != null) {
                Message msg = new Message();
                msg.obj = e.toString();
                msg.what = 101;
                mHandler.sendMessage(msg);
            }
        }
    }
    
}

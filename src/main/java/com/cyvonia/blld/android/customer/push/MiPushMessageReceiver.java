/*
 * Xiaomi push receiver. A notification's arrival is only logged. A click parses the message
 * content as JSON, stores id, userid and usertype on BLApp, broadcasts click_notice and starts
 * CBLActivity. A successful register result uploads the returned id under "mi".
 */
package com.cyvonia.blld.android.customer.push;

import android.content.Context;
import android.content.Intent;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MiPushMessageReceiver extends PushMessageReceiver {
    public final static String MIPUSH_APP_ID = "YOUR_MIPUSH_APP_ID";
    public final static String MIPUSH_APP_KEY = "YOUR_MIPUSH_APP_KEY";
    private final String TAG = "MiPushMessageReceiver";
    /**
     * Reassigned from BLApp.getInstance in the click callback before use, so it carries nothing
     * between calls.
     */
    private BLApp app = null;
    @Override
    public void onNotificationMessageArrived( Context context, MiPushMessage miPushMessage) {

        // 通知消息到达，仅记录日志
        CAMLog.v(TAG,"小米推送信息到达:"+miPushMessage.toString());
    }


    /**
     * 用来接收客户端向服务器发送命令后的响应结果
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        // Only delegates to the superclass. No command result is handled here.
        super.onCommandResult(context, miPushCommandMessage);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageClicked(context, miPushMessage);
        app = BLApp.getInstance();
        Intent mIntent = new Intent();
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.setClass(context, CBLActivity.class);
        try {
            // Invalid JSON skips storing, the broadcast and the start. Missing keys give 0 for
            // type and an empty string for the other fields.
            JSONObject jsonObject = new JSONObject(miPushMessage.getContent());
            int extType = jsonObject.optInt("type");// 获取推送模块 类型
            String id = jsonObject.optString("id");
            String userid = jsonObject.optString("userid");
            String usertype = jsonObject.optString("usertype");
            mIntent.putExtra("notification",extType);
            app.pushId=id;
            app.chatUserId=userid;
            app.chatUserType=usertype;
            context.sendBroadcast(new Intent("click_notice"));
            context.startActivity(mIntent);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 用来接收客户端向服务器发送注册命令后的响应结果
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        super.onReceiveRegisterResult(context, miPushCommandMessage);
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        // Arguments are read by position with size checks, so a null or empty list gives null for
        // both. The first argument is what gets uploaded as the push id.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        String log;
        if ("register".equals(command)) {
            // A result code of 0 counts as success, and only then is the id uploaded. Any other
            // command logs its reason text instead.
            if (miPushCommandMessage.getResultCode() == 0L) {
                new UploadPushidTask(BLApp.getInstance(),null,null).exe("mi",cmdArg1);
                log = "小米推送注册成功 推送id："+cmdArg1;
            } else {
                log = "小米推送注册失败:" + miPushCommandMessage.getResultCode();
            }

        } else {
            log = miPushCommandMessage.getReason();
        }
        // Each path writes exactly one log line: success with the id, failure with the code, or
        // the reason.
        CAMLog.v(TAG, log);
    }
}

/*
 * Receives JPush callbacks. On an opened notification, it parses the notification extras as JSON,
 * stores id, userid and usertype on BLApp, broadcasts click_notice and starts CBLActivity. On
 * registration, it uploads the registration id under "jg".
 */
package com.cyvonia.blld.android.customer.push;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JGPushMessageReceiver extends JPushMessageReceiver  {
    private BLApp app = null;
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {

        // 点击通知后的处理
        // 从notificationMessage的extras获取参数：类型，id，userid，usertype
        app = BLApp.getInstance();
        Intent mIntent = new Intent();
        // NEW_TASK is required to start an activity from a receiver's non-activity context.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.setClass(context, CBLActivity.class);
        try {
            // If the extras are not valid JSON, nothing is stored, broadcast or started. Missing
            // keys give 0 for type and an empty string for the others.
            JSONObject jsonObject = new JSONObject(notificationMessage.notificationExtras);
            int extType = jsonObject.optInt("type");// 获取推送模块 类型
            String id = jsonObject.optString("id");
            String userid = jsonObject.optString("userid");
            String usertype = jsonObject.optString("usertype");
            mIntent.putExtra("notification",extType);
            app.pushId=id;
            app.chatUserId=userid;
            app.chatUserType=usertype;
            // The fields are set before the broadcast and the start, so both happen with the new
            // values already on BLApp.
            context.sendBroadcast(new Intent("click_notice"));
            context.startActivity(mIntent);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRegister(Context context, String s) {
        super.onRegister(context,s);
        // Empty registration ids are not uploaded.
        if (StringUtil.isNotEmpty(s)) {
            new UploadPushidTask(BLApp.getInstance(),null,null).exe("jg",s);
        }
    }
}

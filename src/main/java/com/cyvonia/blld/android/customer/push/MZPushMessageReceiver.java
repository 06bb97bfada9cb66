/*
 * Meizu push receiver. On registration, it uploads the push id under "mz". When a notification is
 * clicked, it parses the self-defined content as JSON, stores id, userid and usertype on BLApp,
 * broadcasts click_notice and starts CBLActivity. The unregister, tag, alias, switch status and
 * message callbacks do nothing.
 */
package com.cyvonia.blld.android.customer.push;

import android.content.Context;
import android.content.Intent;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class MZPushMessageReceiver extends MzPushMessageReceiver {
    //魅族推送
    public final static String MZ_APP_ID = "YOUR_MZ_APP_ID";
    public final static String MZ_APP_KEY = "YOUR_MZ_APP_KEY";
    private final String TAG = "MZPushMessageReceiver";
    /**
     * Reassigned from BLApp.getInstance in each callback before use, so it carries nothing between
     * calls.
     */
    private BLApp app = null;
    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        //注册反馈
        CAMLog.i(TAG, "魅族 pushid: " + registerStatus.getPushId());
        app=BLApp.getInstance();
        // The id is passed to the upload exactly as the status reports it.
        new UploadPushidTask(BLApp.getInstance(),null,null).exe("mz",registerStatus.getPushId());
    }
    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        //注销反馈
    }
    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

        //订阅标签反馈
    }
    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
        //订阅别名反馈
    }
    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        //点击通知回调
        super.onNotificationClicked(context, mzPushMessage);
        app = BLApp.getInstance();
        Intent mIntent = new Intent();
        // setFlags replaces all flags with NEW_TASK, which starting an activity from a receiver
        // context requires.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.setClass(context, CBLActivity.class);
        try {
            // Invalid JSON skips storing, the broadcast and the start. Missing keys give 0 for
            // type and an empty string for the other fields.
            JSONObject jsonObject = new JSONObject(mzPushMessage.getSelfDefineContentString());
            int extType = jsonObject.optInt("type");// 获取推送模块 类型
            String id = jsonObject.optString("id");
            String userid = jsonObject.optString("userid");
            String usertype = jsonObject.optString("usertype");
            mIntent.putExtra("notification",extType);
            app.pushId=id;
            app.chatUserId=userid;
            app.chatUserType=usertype;
            // The broadcast goes out after the BLApp fields are set and before CBLActivity starts.
            context.sendBroadcast(new Intent("click_notice"));
            context.startActivity(mIntent);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
        //检查通知栏和透传消息开关状态回调
    }

    @Override
    public void onMessage(Context context, String s) {
    }


}

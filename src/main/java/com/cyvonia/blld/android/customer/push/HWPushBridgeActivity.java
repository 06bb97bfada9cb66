/*
 * Activity opened from a tapped push notification. It reads a JSON payload from its own launch
 * intent, stores the push id and the chat user fields on BLApp, broadcasts click_notice, starts
 * CBLActivity and finishes itself. All of this runs in onResume, every time the activity resumes.
 */
package com.cyvonia.blld.android.customer.push;

import android.app.Activity;
import android.content.Intent;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类用于获取点击通知的通知消息
 */
public class HWPushBridgeActivity extends Activity {
    public static final String TAG ="HuaweiPushRevicer";
    private BLApp app=null;
    @Override
    protected void onResume() {
        super.onResume();
        app = BLApp.getInstance();
        Intent intent = this.getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //获取传递的data，为json字符串格式
        String intenturi = intent.toUri(android.content.Intent.URI_INTENT_SCHEME);
        // The JSON is the text between the first "url=" and the last "#" of the intent's URI form.
        // For example, "...url={"type":3}#Intent;...;end" gives {"type":3}.
        int index = intenturi.indexOf("url=");
        String json = intenturi.substring(index + "url=".length(), intenturi.lastIndexOf("#"));
        CAMLog.d(TAG, "intenturi:" + intenturi);
        Intent mIntent = new Intent();
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.setClass(this, CBLActivity.class);
        // With an empty payload or invalid JSON, the BLApp fields keep their old values and
        // CBLActivity starts without a notification extra. A missing type gives 0.
        if (!StringUtil.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                int extType = jsonObject.optInt("type", 0);
                String id = jsonObject.optString("id");
                String userid = jsonObject.optString("userid");
                String usertype = jsonObject.optString("usertype");
                app.pushId=id;
                app.chatUserId=userid;
                app.chatUserType=usertype;
                mIntent.putExtra("notification",extType);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The broadcast and the start happen on every path, whether or not parsing succeeded.
        sendBroadcast(new Intent("click_notice"));
        startActivity(mIntent);
        this.finish();
    }
}

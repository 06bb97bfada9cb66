/*
 * HMS push service that uploads each new non-empty push token under the "hw" tag. It only logs
 * received messages, sent confirmations and send errors.
 */
package com.cyvonia.blld.android.customer.push;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.StringUtil;

public class HWPushMessageReceiver extends HmsMessageService {
    public static final String TAG ="HuaweiPushRevicer";
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        CAMLog.i(TAG, "HWPushMessageReceiver receive token:" + token);
        //接收到的token上传到第三方应用服务器
        if (!StringUtil.isEmpty(token)) {
            CAMLog.d(TAG, "推送服务确定userid" + token);
            // UploadPushidTask is built with the app instance and two nulls, and exe takes the
            // channel tag and the token.
            new UploadPushidTask(BLApp.getInstance(),null,null).exe("hw",token);
        }
    }
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // 判断消息是否为空
        if (message.getData().length() > 0) {
            CAMLog.i(TAG, "Message data payload: " + message.getData());
            message.getData();
        }
        if (message.getNotification() != null) {
            CAMLog.i(TAG,"Message Notification Body: " + message.getNotification().getBody());
        }
    }
    @Override
    public void onMessageSent(String s) {
        CAMLog.i(TAG,"onMessageSent: " + s);
    }
    @Override
    public void onSendError(String s, Exception e) {
        CAMLog.i(TAG,"onSendError: " + s + "\n Exception:" + e.toString());
    }
}

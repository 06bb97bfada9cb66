/*
 * Turns the IM SDK's delivery reports into message send states. A confirmed delivery, or a batch
 * of packets given up as lost, is handed to UpdateSendStateTask. The task's result reaches
 * updateSendStateHandler and is rebroadcast as a kind 1000 intent with the affected message ids.
 * Send state 1 means success and 2 means failure.
 */
package com.cyvonia.blld.android.customer.module.chat.core.event;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.module.chat.task.UpdateSendStateTask;
import com.cyvonia.blld.android.customer.utils.CAMLog;

import java.util.ArrayList;

import net.x52im.mobileimsdk.android.event.MessageQoSEvent;
import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 文件描述：消息送达状态监听器
 *
 * </p>
 */
public class MessageQoSEventImpl implements MessageQoSEvent {

    private static final String TAG = MessageQoSEventImpl.class.getSimpleName();

    //更改消息发送状态句柄
    private Handler updateSendStateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // arg1 selects the outcome: 1 carries a single message id String in msg.obj, and 2
            // carries an ArrayList of ids. Both become a list under chat_msgid_list, so receivers
            // always read a list.
            if (msg.what == 0) {
                switch (msg.arg1) {
                    //消息发送成功
                    case 1:
                        Intent intent = new Intent("intent_filter_chat_receive");
                        ArrayList<String> msgIdList = new ArrayList<>();
                        msgIdList.add((String) msg.obj);
                        intent.putExtra("chat_receive_kind", 1000);
                        intent.putExtra("chat_msgid_list", msgIdList);
                        intent.putExtra("sendstate", 1);
                        intent.setPackage(BLApp.getInstance().getPackageName());
                        BLApp.getInstance().sendBroadcast(intent);
                        break;
                    //发送消息失败
                    case 2:
                        Intent intent1 = new Intent("intent_filter_chat_receive");
                        intent1.putExtra("chat_receive_kind", 1000);
                        intent1.putExtra("chat_msgid_list", (ArrayList<String>) msg.obj);
                        intent1.putExtra("sendstate", 2);
                        intent1.setPackage(BLApp.getInstance().getPackageName());
                        BLApp.getInstance().sendBroadcast(intent1);
                        break;
                }
            }
        }

    };

    @Override
    public void messagesLost(ArrayList<Protocal> lostMessages) {
        CAMLog.d(TAG, "【DEBUG_UI】收到系统的未实时送达事件通知，当前共有" + lostMessages.size()
                + "个包QoS保证机制结束，判定为【无法实时送达】！");
        // An empty lost list starts no task.
        if (lostMessages != null && lostMessages.size() > 0) {
            //更改消息发送失败状态
            new UpdateSendStateTask(updateSendStateHandler)
                    .updateMsgSendFail(lostMessages);
        }
    }

    @Override
    public void messagesBeReceived(String fingerPrint) {
        // A null fingerprint is ignored; otherwise it identifies the delivered message for the
        // success update.
        if (fingerPrint != null) {
            CAMLog.d(TAG, "【DEBUG_UI】收到对方已收到消息事件的通知，fp=" + fingerPrint);

            //更改消息发送状态
            new UpdateSendStateTask(updateSendStateHandler)
                    .updateMsgSendSuccess(fingerPrint);
        }
    }

}

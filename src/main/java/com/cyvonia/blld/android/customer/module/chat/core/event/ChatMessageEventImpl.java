/*
 * Handles messages and server errors pushed by the IM SDK and turns them into local broadcasts on
 * the intent_filter_chat_receive action, told apart by chat_receive_kind. Incoming packets are
 * parsed as JSON and dispatched by kind to background tasks. These tasks save messages, clear
 * unread markers, look up the project's customer-service user or record that a voice message was
 * listened to. The handlers given to those tasks broadcast the outcome. Server error 301 starts a
 * login loop that retries with growing delays until a login succeeds; other errors are broadcast
 * as kind 999. The handlers are bound to the Looper of the thread that creates this listener.
 */
package com.cyvonia.blld.android.customer.module.chat.core.event;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.chat.core.ChatSendUtil;
import com.cyvonia.blld.android.customer.module.chat.task.ClearMsgRedTask;
import com.cyvonia.blld.android.customer.module.chat.task.GetCustomerServiceTask;
import com.cyvonia.blld.android.customer.module.chat.task.ProjectServiceChangeTask;
import com.cyvonia.blld.android.customer.module.chat.task.SaveMsgTask;
import com.cyvonia.blld.android.customer.module.chat.task.VoiceMsgListenTask;
import com.cyvonia.blld.android.customer.module.chat.utils.JSONParseUtils;
import com.cyvonia.blld.android.customer.module.main.activity.CBLActivity;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.android.event.ChatMessageEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件描述：聊天消息接收监听器
 *
 * </p>
 */
public class ChatMessageEventImpl implements ChatMessageEvent {

    private static final String TAG = ChatMessageEventImpl.class.getSimpleName();

    /**
     * The same observer is passed to every ChatSendUtil.login call within one 301 recovery; a new
     * 301 error replaces it.
     */
    private Observer onLoginSucessObserver = null;
    // 重试登录服务器的次数
    private int reTryLoginIMCount = 0;

    public ChatMessageEventImpl() {
    }

    /**
     * 无需存库的离线消息提醒更新数据库
     */
    private Handler clearNoReadHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Broadcasts kind 1 with the project id so open screens refresh its unread state. The
            // red dot is then recomputed, and a separate update_reddot broadcast lets other views
            // refresh.
            if (msg.what == 0 && msg.obj instanceof String) {

                Intent intent = new Intent("intent_filter_chat_receive");
                intent.putExtra("chat_receive_kind", 1);
                intent.putExtra("projectid", (String) msg.obj);
                intent.setPackage(BLApp.getInstance().getPackageName());
                BLApp.getInstance().sendBroadcast(intent);
                CBLActivity.changeShowRedDot();

                Intent intentDot = new Intent("update_reddot");
                intentDot.setPackage(BLApp.getInstance().getPackageName());
                BLApp.getInstance().sendBroadcast(intentDot);
            }
        }
    };


    /**
     * 处理语音消息监听
     */
    private Handler voiceMsgListenHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // msg.obj is expected to be a Bundle carrying projectid and msgid. Both are
            // rebroadcast as kind 4 for the screen showing that voice message.
            if (msg.what == 0 && msg.obj != null) {
                Bundle bundle = (Bundle) msg.obj;
                String projectId = bundle.getString("projectid");
                String msgId = bundle.getString("msgid");
                Intent intent = new Intent("intent_filter_chat_receive");
                intent.putExtra("chat_receive_kind", 4);
                intent.putExtra("projectid", projectId);
                intent.putExtra("msgid", msgId);
                intent.setPackage(BLApp.getInstance().getPackageName());
                BLApp.getInstance().sendBroadcast(intent);
            }
        }
    };

    @Override
    public void onRecieveMessage(String userid, String rid, String message, int typeu) {
        CAMLog.d(TAG, "【DEBUG_UI】[typeu=" + typeu + "]收到来自用户" + rid + "的消息:" + message);
        // Empty payloads are ignored; invalid JSON is only printed by the catch below.
        if (StringUtil.isNotEmpty(message)) {
            try {
                JSONObject json = new JSONObject(message);
                //接收的是消息类型，有消息 收到系统消息,服务关闭通知等
                int kind = json.optInt("kind");
                // Packets without a body object are dropped before any kind is handled.
                JSONObject body = json.optJSONObject("body");
                if (body == null) {
                    return;
                }
                // projectid becomes an empty string when missing and is passed unchanged to every
                // branch.
                String projectid = body.optString("projectid");
                StringUtil.isEmpty(body.optString("userid"));
                // Kinds other than 0 to 4 match no case and are ignored.
                switch (kind) {
                    //收到信息消息，存库
                    case 0:
                        // The body is parsed into a ChatBean and saved. SaveMsgHandler then
                        // broadcasts the saved message under this project id.
                        ChatBean chatBean = JSONParseUtils.parseChatBean(body);
                        new SaveMsgTask(new SaveMsgHandler(projectid)).saveMsg(chatBean);
                        break;
                    //收到离线消息提醒
                    case 1:
                        // clearNoReadHandler acts only when msg.obj is the project id as a String.
                        new ClearMsgRedTask(clearNoReadHandler).exe(projectid);
                        break;
                    //项目服务关闭通知
                    case 2:
                        // A service-closed notice is broadcast as an error with the fixed code 300
                        // and the server's msg text.
                        sendErrBroad(300, body.optString("msg"));
                        break;
                    //获取更换客服的消息
                    case 3:
                        // ServiceHandler receives the lookup result, then stores and broadcasts
                        // the project's new receptionist.
                        new GetCustomerServiceTask(BLApp.getInstance(), new ServiceHandler(projectid), null).query(projectid);
                        break;
                    //语音消息已听状态更新
                    case 4:
                        String msgid = body.optString("msgid");
                        // Both ids are empty strings if they are missing from the body.
                        new VoiceMsgListenTask(voiceMsgListenHandler).exe(projectid, msgid);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    @Override
    public void onErrorResponse(int errorCode, String errorMsg) {
        CAMLog.d(TAG, "【DEBUG_UI】收到服务端错误消息，errorCode=" + errorCode + ", errorMsg=" + errorMsg);
        // Code 301 is handled by logging in again rather than by broadcasting an error.
        if (errorCode == 301) {
            // Each 301 builds a fresh observer. A success resets the retry count, so a later
            // failure starts again without delay.
            onLoginSucessObserver = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    int code = (Integer) arg;
                    if (code == 0) {
                        reTryLoginIMCount = 0;
                        CAMLog.v("chatlogin", ChatMessageEventImpl.class.getSimpleName() + "IM服务登录成功");
                    } else {
                        CAMLog.v("chatlogin", ChatMessageEventImpl.class.getSimpleName() + "IM服务登录失败");
                        // The delay uses the count before this retry increments it. The first
                        // failure waits 0 ms, then 5000, 10000 and so on. Once the count reaches
                        // 12 the wait stays at 60000 ms, and retries continue until a login
                        // succeeds.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (reTryLoginIMCount < 12) {
                                    // 重试间隔逐次增加5s，最长12 * 5s = 60s
                                    reTryLoginIMCount++;
                                }
                                CAMLog.v("chatlogin", ChatMessageEventImpl.class.getSimpleName() + "IM服务登录失败重试次数：" + reTryLoginIMCount);
                                // Passing the same observer registers it again, because the base
                                // event listener clears it after each result.
                                ChatSendUtil.login(onLoginSucessObserver);
                            }
                        }, reTryLoginIMCount * 5000);
                    }
                }
            };
            CAMLog.v("chatlogin", ChatMessageEventImpl.class.getSimpleName() + "IM服务登录");
            ChatSendUtil.login(onLoginSucessObserver);
        } else {
            // Every other server error reaches the UI as kind 999.
            sendErrBroad(errorCode, errorMsg);
        }

    }

    /**
     * 发送错误消息广播
     *
     * @param errorCode
     * @param errorMsg
     */
    private void sendErrBroad(int errorCode, String errorMsg) {
        // Receivers read chat_error_code and chat_error_msg from a kind 999 intent; code 300 marks
        // a closed project service.
        Intent intent = new Intent("intent_filter_chat_receive");
        intent.putExtra("chat_receive_kind", 999);
        intent.putExtra("chat_error_code", errorCode);
        intent.putExtra("chat_error_msg", errorMsg);
        intent.setPackage(BLApp.getInstance().getPackageName());
        BLApp.getInstance().sendBroadcast(intent);
    }

    /**
     * Created for each incoming message, so the broadcast carries that message's project id.
     */
    private class SaveMsgHandler extends Handler {

        private String projectId = "";

        public SaveMsgHandler(String projectId) {
            this.projectId = projectId;
        }

        @Override
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);
            // Only a ChatBean result is broadcast. It is sent as a one-element list under
            // chat_message_list with kind 0.
            if (msg.what == 0 && msg.obj instanceof ChatBean) {
                Intent intent = new Intent("intent_filter_chat_receive");
                ArrayList<ChatBean> beanList = new ArrayList<>();
                beanList.add((ChatBean) msg.obj);
                intent.putExtra("chat_receive_kind", 0);
                intent.putExtra("projectid", projectId);
                intent.putExtra("chat_message_list", beanList);
                intent.setPackage(BLApp.getInstance().getPackageName());
                BLApp.getInstance().sendBroadcast(intent);
            }
        }
    }

    private class ServiceHandler extends Handler {

        String projectid = "";

        public ServiceHandler(String projectid) {
            this.projectid = projectid;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // what 0 carries the new receptionist's user id in msg.obj; it is saved before kind 3
            // is broadcast. what 100 means no receptionist and broadcasts kind 3 without a userid
            // extra, so receivers tell the two cases apart by that extra.
            switch (msg.what) {
                //当前项目服务接待人发生变化
                case 0:
                    String userid = (String) msg.obj;
                    //数据库存储
                    new ProjectServiceChangeTask(null).exe(projectid, userid);

                    Intent intent = new Intent("intent_filter_chat_receive");
                    intent.putExtra("chat_receive_kind", 3);
                    intent.putExtra("projectid", projectid);
                    intent.putExtra("userid", userid);
                    intent.setPackage(BLApp.getInstance().getPackageName());
                    BLApp.getInstance().sendBroadcast(intent);
                    break;
                //无客服接待
                case 100:

                    Intent i = new Intent("intent_filter_chat_receive");
                    i.putExtra("chat_receive_kind", 3);
                    i.putExtra("projectid", projectid);
                    i.setPackage(BLApp.getInstance().getPackageName());
                    BLApp.getInstance().sendBroadcast(i);
                    break;
            }
            super.handleMessage(msg);
        }

    }

}

/*
 * Sends chat JSON packets to the IM server and logs the current user into it. send requires a
 * packet with a body holding a non-empty id, and a receiver. It reports each failure by toast and
 * through SendListener.onFail. In test mode it marks the message as sent locally instead of
 * transmitting it. login registers an optional observer with the base event listener, which later
 * passes on the server's login answer, and then sends the login request with the user id and HTTP
 * token.
 */
package com.cyvonia.blld.android.customer.module.chat.core;

import android.content.Intent;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.commom.JsonConst;
import com.cyvonia.blld.android.customer.connect.HttpJson;
import com.cyvonia.blld.android.customer.utils.StringUtil;
import com.cyvonia.blld.android.customer.utils.T;

import java.util.ArrayList;
import java.util.Observer;

import net.x52im.mobileimsdk.android.core.LocalDataSender;

import org.json.JSONObject;

/**
 * 文件描述：消息发送工具类
 *
 * </p>
 */
public class ChatSendUtil implements JsonConst {


    /**
     * 消息发送失败回调接口
     */
    public interface SendListener {

        /**
         * 消息发送失败回调
         *
         * @param msgId
         */
        void onFail(String msgId);
    }

    /**
     * 发送消息
     *
     * @param rid
     * @param jsonObject
     * @param listener
     */
    public static void send(final String rid, JSONObject jsonObject, final SendListener listener) {
        // A missing packet or a missing body object is rejected in the final else branch, and
        // onFail receives an empty id.
        if (jsonObject != null && jsonObject.optJSONObject("body") != null) {
            // The id comes from body.id. optString yields an empty string when the key is absent,
            // so that case falls into the empty-id check below.
            String msgid = jsonObject.optJSONObject("body").optString("id");
            //消息id为空时不允许发送，提示并回调发送失败
            if (StringUtil.isEmpty(msgid)) {
                T.show(BLApp.getInstance(), "消息id不可为空");
                if (listener != null) {
                    listener.onFail("");
                }
            } else {
                // Once the id is known, a missing receiver is reported with that id, so the caller
                // can mark that specific message as failed.
                if (StringUtil.isEmpty(rid)) {
                    T.show(BLApp.getInstance(), "消息接收人不可为空");
                    if (listener != null) {
                        listener.onFail(msgid);
                    }
                } else {
                    // Test mode never reaches the network. It writes the sent state into the
                    // message record and recent tables, then broadcasts the same kind 1000,
                    // sendstate 1 intent that MessageQoSEventImpl sends on confirmed delivery, so
                    // the chat screens update the same way.
                    if (BLApp.isTest) {
                        BLApp.getInstance().getMsgRecordDbHelper().updateMsgHasSend(msgid);
                        BLApp.getInstance().getMsgRecentDbHelper().updateRecentHasSend(msgid);
                        Intent intent = new Intent("intent_filter_chat_receive");
                        ArrayList<String> msgIdList = new ArrayList<>();
                        msgIdList.add(msgid);
                        intent.putExtra("chat_receive_kind", 1000);
                        intent.putExtra("chat_msgid_list", msgIdList);
                        intent.putExtra("sendstate", 1);
                        // Restricting the intent to this app's package keeps the broadcast inside
                        // the app.
                        intent.setPackage(BLApp.getInstance().getPackageName());
                        BLApp.getInstance().sendBroadcast(intent);
                    } else {
                        // The send runs asynchronously, with the message id passed alongside the
                        // JSON text and receiver. Only a non-zero result code is acted on here;
                        // success is reported later through delivery events.
                        new LocalDataSender.SendCommonDataAsync(jsonObject.toString(), rid, msgid, -1) {

                            @Override
                            protected void onPostExecute(Integer code) {
                                //发送结果
                                if (code != 0) {
                                    // The failure toast appears only when a listener was supplied.
                                    if (listener != null) {
                                        listener.onFail(msgid);
                                        T.show(BLApp.getInstance(), "消息发送失败");
                                    }
                                }
                            }
                        }.execute();
                    }
                }
            }
        } else {
            T.show(BLApp.getInstance(), "消息不可为空");
            if (listener != null) {
                listener.onFail("");
            }
        }
    }

    /**
     * 登录到聊天消息服务器
     */
    public static void login(final Observer onLoginSucessObserver) {
        // The observer is stored on the shared base event listener, which calls it once with the
        // server's login result and then drops it. Every login attempt must therefore register it
        // again.
        if (onLoginSucessObserver != null) {
            IMClientManager.getInstance(BLApp.getInstance()).getBaseEventListener().setLoginOkForLaunchObserver(onLoginSucessObserver);
        }
        new LocalDataSender.SendLoginDataAsync(BLApp.getInstance().getSelfUser().id, HttpJson.getToken()) {

            @Override
            protected void fireAfterSendLogin(int code) {
                // A non-zero code means the login request itself failed to go out. The observer
                // gets that code directly instead of waiting for onLoginResponse.
                if (code != 0) {
                    if (onLoginSucessObserver != null) {
                        onLoginSucessObserver.update(null, code);
                    }
                }
            }
        }.execute();
    }
}

package com.cyvonia.blld.android.customer.module.chat.core;

import android.content.Context;

import com.cyvonia.blld.android.customer.module.chat.core.event.ChatBaseEventImpl;
import com.cyvonia.blld.android.customer.module.chat.core.event.ChatMessageEventImpl;
import com.cyvonia.blld.android.customer.module.chat.core.event.MessageQoSEventImpl;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.RequestURL;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

/**
 * 文件描述：IM客户端管理类
 *
 * Points the IM library at the app's server (RequestURL.url, read at every request), starts it and
 * registers the three event listeners. Runs once per process; call initMobileIMSDK on the main
 * thread, because the listeners create Handlers.
 * </p>
 */
public class IMClientManager {

    private static final String TAG = IMClientManager.class.getSimpleName();

    private static IMClientManager instance = null;

    /**
     * IM库是否已初始化
     */
    private boolean init = false;

    private ChatBaseEventImpl baseEventListener;
    private ChatMessageEventImpl chatMessageListener;
    private MessageQoSEventImpl messageQoSListener;

    /**
     * One manager per process; the library keeps no context, so the one given is not kept.
     */
    public static IMClientManager getInstance(Context context) {
        if (instance == null) {
            instance = new IMClientManager();
        }
        return instance;
    }

    private IMClientManager() {
    }

    /**
     * 初始化IM库，已初始化时不做任何事
     */
    public void initMobileIMSDK() {
        if (!init) {
            ClientCoreSDK core = ClientCoreSDK.getInstance();
            // The server setting is read at every request, so a changed RequestURL.url is used at
            // once.
            core.setServerAddress(new ClientCoreSDK.ServerAddress() {
                @Override
                public String get() {
                    return RequestURL.url;
                }
            });
            core.init();
            baseEventListener = new ChatBaseEventImpl();
            chatMessageListener = new ChatMessageEventImpl();
            messageQoSListener = new MessageQoSEventImpl();
            core.setChatBaseEvent(baseEventListener);
            core.setChatMessageEvent(chatMessageListener);
            core.setMessageQoSEvent(messageQoSListener);
            init = true;
            CAMLog.i(TAG, "【IMCORE】IM库初始化完成");
        }
    }

    /**
     * 退出IM登录：通知服务器并停止接收消息，监听器保持注册，可再次登录
     */
    public void release() {
        ClientCoreSDK.getInstance().release();
    }

    public ChatBaseEventImpl getBaseEventListener() {
        return baseEventListener;
    }
}

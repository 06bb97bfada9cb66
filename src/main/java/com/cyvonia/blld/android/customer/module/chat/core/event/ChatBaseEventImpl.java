/*
 * Reacts to IM connection events. On a successful login or reconnect it starts loading messages,
 * using one task for a fresh install and another for offline messages; it logs failed logins and
 * closed links. A launch observer set through the setter receives the next login result once and
 * is then cleared.
 */
package com.cyvonia.blld.android.customer.module.chat.core.event;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.module.chat.task.NewAppMsgsListTask;
import com.cyvonia.blld.android.customer.module.chat.task.OfflineMsgsListTask;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.Helper;

import java.util.Observer;

import net.x52im.mobileimsdk.android.event.ChatBaseEvent;

public class ChatBaseEventImpl implements ChatBaseEvent {

    private static final String TAG = ChatBaseEventImpl.class.getSimpleName();

    /**
     * Null while nobody waits for a login result; ChatSendUtil.login sets it before each attempt
     * that has an observer.
     */
    private Observer loginOkForLaunchObserver = null;

    @Override
    public void onLoginResponse(int errorCode) {
        if (errorCode == 0) {
            CAMLog.i(TAG, "【DEBUG_UI】IM服务器登录/重连成功！");
            // 首次安装app
            if (Helper.getNewInstallAppInConfig(BLApp.getInstance(), BLApp.getInstance().getSelfUser().id)) {
                new NewAppMsgsListTask(BLApp.getInstance(), null, null).exe();
            } else {
                new OfflineMsgsListTask(BLApp.getInstance(), null, null).exe();
            }
        } else {
            CAMLog.e(TAG, "【DEBUG_UI】IM服务器登录/连接失败，错误代码：" + errorCode);
        }
        /* 通知UI登录结果，通知一次后释放监听器 */
        if (loginOkForLaunchObserver != null) {
            loginOkForLaunchObserver.update(null, errorCode);
            loginOkForLaunchObserver = null;
        }
    }

    @Override
    public void onLinkClose(int code) {
        CAMLog.e(TAG, "【DEBUG_UI】与IM服务器的网络连接出错关闭了，error：" + code);
    }

    /**
     * 设置登录状态的监听器引用
     *
     * @param loginOkForLaunchObserver
     */
    public void setLoginOkForLaunchObserver(Observer loginOkForLaunchObserver) {
        // Replaces any observer still waiting, so only the most recent caller hears the next login
        // result.
        this.loginOkForLaunchObserver = loginOkForLaunchObserver;
    }
}

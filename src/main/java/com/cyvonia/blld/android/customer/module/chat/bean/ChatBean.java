/*
 * Holds one chat message as a serializable record: sender and receiver ids with their types, send
 * time, message and conversation type, text content, read and listened flags, send state, and
 * optional payload objects for voice, picture, repair, file and purchase messages. A new message
 * starts as read, listened and in send state 0 unless a caller sets otherwise.
 */
package com.cyvonia.blld.android.customer.module.chat.bean;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.file.bean.FileBean;
import com.cyvonia.blld.android.customer.module.purchase.bean.PurchaseBean;
import com.cyvonia.blld.android.customer.module.repair.bean.RepairBean;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.io.Serializable;

/**
 * 文件描述：聊天消息类
 * <p>
 */
public class ChatBean implements Serializable {
    /**
     * 后台返回的消息id
     */
    public String id;

    /**
     * 消息发送者的id
     */
    public String from;

    /**
     * 消息发送方类型
     */
    public String fromType;

    /**
     * 消息接收者的id
     */
    public String to;

    /**
     * 消息接收的类型
     */
    public String toType;

    /**
     * 消息发送时间
     */
    public long createTime;

    /**
     * 消息类型
     */
    public int type;

    /**
     * 消息发送方向的类型
     */
    public int come = 1;

    /**
     * 消息的内容
     */
    public String content;

    /**
     * 消息已读未读
     */
    public boolean read = true;

    /**
     * 消息是否已听
     */
    public boolean listen = true;

    /**
     * 消息会话类型
     */
    public int conversationType = 0;

    /**
     * 消息项目ID
     */
    public String projectId;

    /**
     * 消息发送的用户名
     */
    public String userName;

    /**
     * 用户头像
     */
    public String userHeadFileId;

    /**
     * 消息发送状态
     * 0是发送中 1是发送成功 2是发送失败
     */
    public int sendState = 0;

    /**
     * 语音消息对象
     */
    public VoiceBean voice;

    /**
     * 图片消息对象
     */
    public PicInfo picInfo;

    /**
     * 报修信息发送内容对象
     */
    public RepairBean repair;

    /**
     * 文件消息
     */
    public FileBean file;

    /**
     * 购买信息
     */
    public PurchaseBean purchase;

    /**
     * 是否免打扰
     */
    public int mute;

    /**
     * 备注
     */
    public String memo = "";

    /**
     * Returns the id of the other party in the conversation. When the sender is the logged-in user
     * or the id "0", the receiver is the peer; otherwise the sender is. For example, with self id
     * "u1", from "u1" and to "u2" gives "u2", while from "u3" gives "u3". An empty or null from
     * returns "" without looking up the current user.
     */
    public String getUserId() {
        if (StringUtil.isNotEmpty(from)) {
            if (from.equals(BLApp.getInstance().getSelfUser().id) || from.equals("0")) {
                return to;
            } else {
                return from;
            }
        } else
            return "";
    }

}

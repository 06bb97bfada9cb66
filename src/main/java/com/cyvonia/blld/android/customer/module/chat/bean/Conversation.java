package com.cyvonia.blld.android.customer.module.chat.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 文件描述：当前会话类
 *
 * </p>
 */
public class Conversation extends ChatBean implements Serializable {
    /**
     * 聊天用户id
     */
    public String userId;

    /**
     * 用户头像
     */
    public String headFileId;


    /**
     * 聊天项目名称
     */
    public String projectName;

    /**
     * 未读消息数目
     */
    public long unreadcount;

    /**
     * 会话簿号
     */
    public String bookNumber;

    /**
     * 历史消息集合
     */
    public ArrayList<ChatBean> msgs;

}

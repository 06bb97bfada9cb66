/*
 * Describes the voice payload of a chat message: the recording and file ids, local path, duration,
 * name, a status code and download progress. It is serialized together with its ChatBean.
 */
package com.cyvonia.blld.android.customer.module.chat.bean;

import java.io.Serializable;

/**
 * 文件描述：语音消息bean
 *
 * </p>
 */
public class VoiceBean implements Serializable {
    /**
     * Fixed so that serialized voice objects still match this class after compatible field
     * changes.
     */
    private static final long serialVersionUID = -2253473305452337598L;
    /**
     * 录音文件ID
     **/
    public String recordId;

    /**
     * 文件ID
     **/
    public String fileId;

    /**
     * 文件路径
     **/
    public String path;

    /**
     * 语音时长
     **/
    public int length;

    /**
     * 语音名字
     **/
    public String name;

    /**
     * 语音状态
     */
    public int status;

    /**下载进度 **/
    public long progress;

}

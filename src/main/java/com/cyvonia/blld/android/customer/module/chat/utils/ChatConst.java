package com.cyvonia.blld.android.customer.module.chat.utils;

/**
 * 聊天模块常量
 *
 * Names of the chat broadcasts sent inside the app and of their kinds. Many classes write the same
 * values as literals.
 */
public interface ChatConst {

	/**
	 * 聊天消息广播，附带 CHAT_RECEIVE_KIND
	 */
	String ACTION_CHAT_RECEIVE = "intent_filter_chat_receive";

	/**
	 * 离线消息接收结果广播
	 */
	String ACTION_OFFLINEMSG_RECEIVE = "intent_filter_offlinemsg_receive";

	/**
	 * 用户、项目信息更新广播
	 */
	String ACTION_USERINFOS = "intent_filter_userinfos";

	String CHAT_RECEIVE_KIND = "chat_receive_kind";

	/** 新消息 */
	int KIND_NEW_MESSAGES = 0;
	/** 项目消息已读 */
	int KIND_PROJECT_READ = 1;
	/** 项目客服变更 */
	int KIND_SERVICE_CHANGED = 3;
	/** 语音已听 */
	int KIND_VOICE_LISTENED = 4;
	/** 服务端错误 */
	int KIND_ERROR = 999;
	/** 消息发送状态变更 */
	int KIND_SEND_STATE = 1000;
	/** 自己发送的消息，更新最近会话 */
	int KIND_RECENT = 1001;
}

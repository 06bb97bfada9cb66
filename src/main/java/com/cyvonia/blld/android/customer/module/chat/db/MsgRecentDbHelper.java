/*
 * Keeps one row per project holding that project's latest chat message, in a SQLite database file
 * of its own for each user, so a conversation list can be built without reading full message
 * history. saveRecent stores a ChatBean, or the first message of each Conversation, and overwrites
 * the stored row only when the new message is at least as recent. The update methods change the
 * send state by message id, and the delete methods set a soft-delete flag that getRecentList can
 * filter on. Each read and write method is synchronized on the helper and runs in its own
 * transaction. Any Throwable is logged instead of thrown, which leaves that transaction rolled
 * back.
 */
package com.cyvonia.blld.android.customer.module.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.chat.bean.Conversation;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 消息最近最后一条记录表
 */
public class MsgRecentDbHelper extends SQLiteOpenHelper {

	public static final String DB_SUFFIX = "msgrecent.db";

	public static final String RECENT_TB = "recent";

	/**
	 * 数据库版本号
	 */
	private static final int DBVERSION = 1;

	public static final String TAG = "respone msgrecent";
	/** 项目名 **/
	public static final String PROJECTID = "projectid";

	/**
	 * MSGID
	 */
	public static final String MSGID = "msgid";
	/**
	 * 发送者ID
	 */
	public static final String SENDERID = "senderid";

	/**
	 * 发送者类型
	 */
	public static final String SENDERTYPE = "sendertype";
	/**
	 * 接收者ID
	 */
	public static final String TOID = "toid";
	/**
	 * 接收者类型
	 */
	public static final String TOTYPE = "totype";
	/**
	 * 发送时间
	 */
	public static final String SENDTIME = "sendtime";
	/**
	 * 消息实体内容
	 */
	public static final String CONTENT = "content";
	/**
	 * 消息类型
	 */
	public static final String MSGTYPE = "msgtype";
	/**
	 * 消息方向
	 */
	public static final String ISCOME = "iscome";

	/**
	 * 发送状态(1:成功;2:失败)
	 */
	public static final String SENDSTATE = "sendstate";

	/**
	 * 会话类型
	 */
	public static final String CONVERSATIONTYPE = "conversationtype";
	/**
	 * 是否已删除这条消息
	 */
	public static final String ISDELETE = "isdelete";
	/**
	 * 自定义字段
	 */
	public static final String MEMO = "memo";
	
	private String userid;

	/**
	 * Columns fetched by getRecentList; values are read back by name through getColumnIndex, so
	 * the order here does not affect the mapping.
	 */
	private final String[] allColumns = {
			PROJECTID, 
			MSGID, 
			SENDERID, 
			SENDERTYPE,
			TOID, 
			TOTYPE,
			SENDTIME,
			CONTENT, 
			MSGTYPE,
			ISCOME,
			SENDSTATE,
			CONVERSATIONTYPE,
			ISDELETE,
			MEMO};
	
	/**
	 * Uses the default cursor factory.
	 */
	public MsgRecentDbHelper(Context context, String userid) {
		this(context, null, userid);
	}

	/**
	 * 构造方法--可以带上用户id，方便同一台手机的不同用户信息隔离开来
	 *
	 * @param context
	 * @param factory
	 */
	public MsgRecentDbHelper(Context context, SQLiteDatabase.CursorFactory factory, String userid) {
		// The file name is the user id followed by the suffix, e.g. user id "u1" gives
		// "u1msgrecent.db", which keeps users apart on one device. Passing DBVERSION lets
		// SQLiteOpenHelper call onCreate when the file is first opened.
		super(context, userid + DB_SUFFIX, factory, DBVERSION);
		this.userid = userid;
	}

	/**
	 * 存储最新一条聊天信息到数据库
	 * @param chatBean
	 */
	public synchronized void saveRecent(ChatBean chatBean) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			if(chatBean != null && StringUtil.isNotEmpty(chatBean.projectId)){
				String sql = " projectid =?";
				// Only the stored send time is fetched, and because projectid is the primary key
				// at most one row comes back.
				Cursor cursor = db.query(RECENT_TB, new String[]{SENDTIME}, sql,
						new String[]{chatBean.projectId}, null, null, null);
				if(cursor.getCount() >0){
					long createTime = 0;
					while(cursor.moveToNext()){
						createTime = cursor.getLong(cursor.getColumnIndex(SENDTIME));
						// Newer-or-equal wins: with a stored send time of 1000, a message at 1000
						// or 1001 rewrites the row, while one at 999 leaves it untouched.
						if(chatBean.createTime >= createTime){
							ContentValues values = new ContentValues();
							values.put(PROJECTID, chatBean.projectId);
							values.put(MSGID, chatBean.id);
							values.put(SENDERID, chatBean.from);
							values.put(SENDERTYPE, chatBean.fromType);
							values.put(TOID, chatBean.to);
							values.put(TOTYPE, chatBean.toType);
							values.put(SENDTIME, chatBean.createTime);
							values.put(CONTENT, chatBean.content);
							values.put(MSGTYPE, chatBean.type);
							values.put(ISCOME, chatBean.come);
							values.put(SENDSTATE, chatBean.sendState);
							values.put(CONVERSATIONTYPE, chatBean.conversationType);
							// Writing "false" here means a conversation hidden by delRecent shows
							// up again once a newer message for it is saved.
							values.put(ISDELETE, String.valueOf(false));
							values.put(MEMO, chatBean.memo);
							// replace removes the row with the same projectid before inserting, so
							// the whole row is rewritten rather than merged.
							db.replace(RECENT_TB, null, values);
						}
					}
				}else{
					ContentValues values = new ContentValues();
					values.put(PROJECTID, chatBean.projectId);
					values.put(MSGID, chatBean.id);
					values.put(SENDERID, chatBean.from);
					values.put(TOID, chatBean.to);
					values.put(TOTYPE, chatBean.toType);
					values.put(SENDERTYPE, chatBean.fromType);
					values.put(SENDTIME, chatBean.createTime);
					values.put(CONTENT, chatBean.content);
					values.put(MSGTYPE, chatBean.type);
					values.put(ISCOME, chatBean.come);
					values.put(SENDSTATE, chatBean.sendState);
					values.put(CONVERSATIONTYPE, chatBean.conversationType);
					values.put(ISDELETE, String.valueOf(false));
					values.put(MEMO, chatBean.memo);

					db.replace(RECENT_TB, null, values);
				}

				cursor.close();
			}
			// Also reached when chatBean is null or has an empty projectId, which commits an empty
			// transaction; an exception skips this line, so endTransaction rolls back.
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());
		}finally {
			db.endTransaction();
		}

	}

	/**
	 * 存储最新一条聊天信息到数据库
	 * @param conversations
	 */
	public synchronized void saveRecent(ArrayList<Conversation> conversations) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			if(conversations != null){
				int size = conversations.size();
				for (int i=0;i < size;i++) {
					Conversation conversation = conversations.get(i);
					// Conversations without a projectId or without messages are skipped; for the
					// rest, only the message at index 0 is considered for storage.
					if(!StringUtil.isNotEmpty(conversation.projectId)
							|| conversation.msgs == null || conversation.msgs.size()<=0){
						continue;
					}
					ChatBean chatBean = conversation.msgs.get(0);
					String sql = " projectid =?";
					Cursor cursor = db.query(RECENT_TB, new String[]{ SENDTIME }, sql,
							new String[]{conversation.projectId}, null, null, null);
					if(cursor.getCount() >0){
						long createTime = 0;
						while(cursor.moveToNext()){
							createTime = cursor.getLong(cursor.getColumnIndex(SENDTIME));
							if(chatBean.createTime >= createTime){
								// A message without an id is never written, even when it is newer.
								if(StringUtil.isNotEmpty(chatBean.id)) {
									ContentValues values = new ContentValues();
									values.put(PROJECTID, chatBean.projectId);
									values.put(MSGID, chatBean.id);
									values.put(SENDERID, chatBean.from);
									values.put(SENDERTYPE, chatBean.fromType);
									// Recipient fields come from the Conversation here, whereas
									// the single-message overload takes them from the ChatBean.
									values.put(TOID, conversation.to);
									values.put(TOTYPE, conversation.toType);
									values.put(SENDTIME, chatBean.createTime);
									values.put(CONTENT, chatBean.content);
									values.put(MSGTYPE, chatBean.type);
									values.put(ISCOME, chatBean.come);
									values.put(SENDSTATE, chatBean.sendState);
									values.put(CONVERSATIONTYPE, chatBean.conversationType);
									values.put(ISDELETE, String.valueOf(false));
									values.put(MEMO, chatBean.memo);

									db.replace(RECENT_TB, null, values);
								}
							}
						}
					}else{
						// Same id check as above, so a first message without an id leaves the
						// project with no row.
						if(StringUtil.isNotEmpty(chatBean.id)) {
							ContentValues values = new ContentValues();
							values.put(PROJECTID, chatBean.projectId);
							values.put(MSGID, chatBean.id);
							values.put(SENDERID, chatBean.from);
							values.put(TOID, conversation.to);
							values.put(TOTYPE, conversation.toType);
							values.put(SENDERTYPE, chatBean.fromType);
							values.put(SENDTIME, chatBean.createTime);
							values.put(CONTENT, chatBean.content);
							values.put(MSGTYPE, chatBean.type);
							values.put(ISCOME, chatBean.come);
							values.put(SENDSTATE, chatBean.sendState);
							values.put(CONVERSATIONTYPE, chatBean.conversationType);
							values.put(ISDELETE, String.valueOf(false));
							values.put(MEMO, chatBean.memo);

							db.replace(RECENT_TB, null, values);
						}
					}
					cursor.close();
				}
			}
			// All conversations commit together; an exception on any one of them rolls back the
			// whole batch.
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());
		}finally {
			db.endTransaction();
		}
	}


	/**
	 * 更新最后一条会话记录的发送状态为“已发送”
	 */
	public synchronized void updateRecentHasSend(String msgId) {

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			// 1 marks success, matching the values documented for the sendstate column.
			values.put(SENDSTATE, 1);
			// Matches by message id only; if a newer message has already replaced the project's
			// row, no row matches and nothing changes.
			db.update(RECENT_TB, values, MSGID + " =?", new String[]{msgId});
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.e(TAG, e.toString());
		}finally {
			db.endTransaction();
		}
	}

	/**
	 * 更新最后一条会话记录的发送状态为“发送失败”
	 */
	public synchronized void updateRecentFailSend(String msgId) {

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			// 2 marks failure, matching the values documented for the sendstate column.
			values.put(SENDSTATE, 2);
			db.update(RECENT_TB, values, MSGID + " =?", new String[]{msgId});
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.e(TAG, e.toString());
		}finally {
			db.endTransaction();
		}
	}
	/**
	 * 更新最后一条会话记录的发送状态为“发送失败”
	 */
	public synchronized void updateRecentFailSend(ArrayList<String> msgIds) {

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// All ids are updated in one transaction; a null or empty list commits without
			// changes.
			if(msgIds != null && msgIds.size()>0){
				for (String msgId:msgIds) {
					ContentValues values = new ContentValues();
					values.put(SENDSTATE, 2);
					db.update(RECENT_TB, values, MSGID + " =?", new String[]{msgId});
				}
			}
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.e(TAG, e.toString());
		}finally {
			db.endTransaction();
		}
	}


	/**
	 * 获取最近会话记录，isDelete为true时包含已删除的记录
	 */
	public synchronized HashMap<String, Conversation> getRecentList(boolean isDelete) {
		SQLiteDatabase db = getReadableDatabase();
		HashMap<String, Conversation> recents = new HashMap<String, Conversation>();
		db.beginTransaction();
		try {
			Cursor cursor = null;
			// true selects every row; otherwise only rows whose flag holds the text "false", the
			// value each save writes.
			if(isDelete){
				cursor = db.query(RECENT_TB, allColumns, null, null, null, null, null);
			}else{
				String sql = ISDELETE + " =?";
				cursor = db.query(RECENT_TB, allColumns, sql, new String[]{String.valueOf(false)}, null, null, null);
			}
			// Each row becomes a Conversation whose id is the stored message id; numeric fields
			// are converted from the TEXT columns by getInt and getLong.
			while (cursor.moveToNext()) {
				Conversation conversation = new Conversation();
				conversation.projectId = cursor.getString(cursor.getColumnIndex(PROJECTID));
				conversation.id = cursor.getString(cursor.getColumnIndex(MSGID));
				conversation.conversationType = cursor.getInt(cursor.getColumnIndex(CONVERSATIONTYPE));
				conversation.from = cursor.getString(cursor.getColumnIndex(SENDERID));
				conversation.fromType = cursor.getString(cursor.getColumnIndex(SENDERTYPE));
				conversation.to = cursor.getString(cursor.getColumnIndex(TOID));
				conversation.toType = cursor.getString(cursor.getColumnIndex(TOTYPE));
				conversation.type = cursor.getInt(cursor.getColumnIndex(MSGTYPE));
				conversation.createTime = cursor.getLong(cursor.getColumnIndex(SENDTIME));
				conversation.content = cursor.getString(cursor.getColumnIndex(CONTENT));
				conversation.come = cursor.getInt(cursor.getColumnIndex(ISCOME));
				conversation.sendState = cursor.getInt(cursor.getColumnIndex(SENDSTATE));
				conversation.conversationType = cursor.getInt(cursor.getColumnIndex(CONVERSATIONTYPE));

				// Rows are keyed by projectId, and a row with an empty projectId is left out of
				// the map.
				if(StringUtil.isNotEmpty(conversation.projectId)){
					recents.put(conversation.projectId, conversation);
				}
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());
		}finally {
			db.endTransaction();
		}
		// If reading fails, the map holds whatever rows were read before the failure.
		return recents;
	}

	/**
	 * Soft delete by project: the row stays and is only hidden from getRecentList(false), until a
	 * later saveRecent replaces the row and resets the flag.
	 */
	public synchronized void delRecent(String id) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(ISDELETE, String.valueOf(true));
			db.update(RECENT_TB, values, PROJECTID + " =?", new String[]{id});
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());
		}finally {
			db.endTransaction();
		}

	}

	/**
	 * Hides the project's row only while its stored latest message is still msgId; if a newer
	 * message has replaced it, nothing is updated.
	 */
	public synchronized void delRecentMsg(String projectId, String msgId) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(ISDELETE, String.valueOf(true));
			db.update(RECENT_TB, values, PROJECTID + " =? and " + MSGID + " =?", new String[]{projectId, msgId});
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());
		}finally {
			db.endTransaction();
		}

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// projectid as primary key gives one row per project, which the replace calls rely on.
		// Every column is TEXT, including send time and the numeric states, so ordering and
		// comparison happen in Java after conversion rather than in SQL.
		String sql = "CREATE table IF NOT EXISTS " + RECENT_TB
				+ " (" + PROJECTID + " TEXT unique PRIMARY KEY, "
				+ MSGID + " TEXT, "
				+ SENDERID + " TEXT, "
				+ SENDERTYPE + " TEXT, "
				+ TOID + " TEXT, "
				+ TOTYPE + " TEXT, "
				+ SENDTIME + " TEXT, "
				+ CONTENT + " TEXT, "
				+ ISCOME + " TEXT, "
				+ MSGTYPE + " TEXT, "
				+ SENDSTATE + " TEXT, "
				+ CONVERSATIONTYPE + " TEXT, "
				+ ISDELETE + " TEXT, "
				+ MEMO + " TEXT"
				+ ")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

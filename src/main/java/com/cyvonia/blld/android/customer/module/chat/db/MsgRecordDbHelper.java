package com.cyvonia.blld.android.customer.module.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvonia.blld.android.customer.BLApp;
import com.cyvonia.blld.android.customer.module.chat.bean.ChatBean;
import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.picture.bean.PicInfo;
import com.cyvonia.blld.android.customer.picture.utils.ImageUtils;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.Helper;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MsgRecordDbHelper extends SQLiteOpenHelper{
    public static final String TAG = "respone msgrecord";
    private static final int DBVERSION = 1;
    public static final String DB_SUFFIX = "msgrecord.db";
    public static final String MESSAGE_TB = "message";
    public static final String MSGID = "msgid";
    public static final String SENDERID = "senederid";
    public static final String SENDERTYPE = "sendertype";
    public static final String SENDTIME = "sendtime";
    public static final String TOID = "toid";
    public static final String TOTYPE = "totype";
    public static final String PROJECTID = "projectid";
    public static final String CONTENT = "content";
    public static final String ISCOME = "iscome";
    public static final String MSGTYPE = "msgtype";
    public static final String ISREAD = "isread";
    public static final String ISLISTEN = "islisten";
    public static final String SENDSTATE = "sendstate";
    public static final String MEMO = "memo";
    private String userid;
    private final String[] allColumns = { MSGID, SENDERID, SENDERTYPE, SENDTIME,
            TOID, TOTYPE, PROJECTID, CONTENT, ISCOME, MSGTYPE, ISREAD, ISLISTEN,
            SENDSTATE, MEMO };

    public MsgRecordDbHelper(Context context, SQLiteDatabase.CursorFactory factory, String user) {
        super(context, user + DB_SUFFIX, factory, DBVERSION);
        userid = user;
    }
    
    public MsgRecordDbHelper(Context context, String user) {
        this(context, null, user);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE table IF NOT EXISTS " + MESSAGE_TB + " (" + MSGID
                + " TEXT unique PRIMARY KEY, " + SENDERID + " TEXT, "
                + SENDERTYPE + " TEXT, " + SENDTIME + " TEXT, " + TOID
                + " TEXT, " + TOTYPE + " TEXT, " + PROJECTID + " TEXT, "
                + CONTENT + " TEXT, " + ISCOME + " TEXT, " + MSGTYPE
                + " TEXT, " + ISREAD + " TEXT, " + ISLISTEN + " TEXT, "
                + SENDSTATE + " TEXT, " + MEMO + " TEXT)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
    }

    /**
     * 保存消息到数据库
     * 
     * @param bean
     */
    public synchronized void saveMsg(ChatBean bean) {

        if (bean != null) {
            SQLiteDatabase dbt = this.getWritableDatabase();
            try {
                dbt.beginTransaction();
                try {
                    ContentValues values = new ContentValues();
                    values.put(MSGID, bean.id);
                    values.put(SENDERID, bean.from);
                    values.put(SENDERTYPE, bean.fromType);
                    values.put(SENDTIME, bean.createTime);
                    values.put(TOID, bean.to);
                    values.put(TOTYPE, bean.toType);
                    values.put(PROJECTID, bean.projectId);
                    values.put(CONTENT, bean.content);
                    values.put(ISCOME, bean.come);
                    values.put(MSGTYPE, bean.type);
                    values.put(ISREAD, String.valueOf(bean.read));
                    values.put(ISLISTEN, String.valueOf(bean.listen));
                    values.put(SENDSTATE, bean.sendState);
                    values.put(MEMO, bean.memo);
                    dbt.replace(MESSAGE_TB, null, values);
                    dbt.setTransactionSuccessful();
                } catch (Throwable t) {
                    CAMLog.v(TAG, t.toString());
                } finally {
                    dbt.endTransaction();
                }
            } catch (Throwable t) {
                CAMLog.e(TAG, "消息数据库异常");
            }
        }
    }

    /**
     * 保存消息到数据库
     * 
     * @param list
     */
    public synchronized void saveMsgList(List<ChatBean> list) {
        if (list != null && list.size() > 0) {
            SQLiteDatabase dbt = this.getWritableDatabase();
            try {
                dbt.beginTransaction();
                try {
                    for (int i = 0; i < list.size(); i++) {
                        ContentValues values = new ContentValues();
                        values.put(MSGID, list.get(i).id);
                        values.put(SENDERID, list.get(i).from);
                        values.put(SENDERTYPE, list.get(i).fromType);
                        values.put(SENDTIME, list.get(i).createTime);
                        values.put(TOID, list.get(i).to);
                        values.put(TOTYPE, list.get(i).toType);
                        values.put(PROJECTID, list.get(i).projectId);
                        values.put(CONTENT, list.get(i).content);
                        values.put(ISCOME, list.get(i).come);
                        values.put(MSGTYPE, list.get(i).type);
                        values.put(ISREAD, String.valueOf(list.get(i).read));
                        values.put(ISLISTEN, String.valueOf(list.get(i).listen));
                        values.put(SENDSTATE, list.get(i).sendState);
                        values.put(MEMO, list.get(i).memo);
                        CAMLog.v(TAG, list.get(i).content);
                        dbt.replace(MESSAGE_TB, null, values);
                    }
                    dbt.setTransactionSuccessful();
                } catch (Throwable t) {
                    CAMLog.v(TAG, t.toString());
                } finally {
                    dbt.endTransaction();
                }
            } catch (Throwable t) {
                CAMLog.e(TAG, "消息数据库异常");
            }
        }
    }

    /**
     * 更新某条消息状态为已发送
     * 
     * @param msgid
     */
    public synchronized void updateMsgHasSend(
                    String msgid) {
        SQLiteDatabase dbt = this.getWritableDatabase();
        dbt.beginTransaction();
        try {
            ContentValues args = new ContentValues();
            args.put(SENDTIME, Helper.getServerTime());
            args.put(SENDSTATE, 1);
            dbt.update(MESSAGE_TB, args, MSGID + " =?", new String[] { msgid });
            dbt.setTransactionSuccessful();
        } catch (Throwable t) {
            CAMLog.v(TAG, t.toString());
        } finally {
            dbt.endTransaction();
        }
    }

    /**
     * 更新某条消息状态为发送失败
     * 
     * @param msgid
     */
    public synchronized void updateMsgSendFail(String msgid) {
        SQLiteDatabase dbt = this.getWritableDatabase();
        dbt.beginTransaction();
        try {
            ContentValues args = new ContentValues();
            args.put(SENDSTATE, 2);
            dbt.update(MESSAGE_TB, args, MSGID + " =?", new String[] { msgid });
            dbt.setTransactionSuccessful();
        } catch (Throwable t) {
            CAMLog.v(TAG, t.toString());
        } finally {
            dbt.endTransaction();
        }
    }
    
    /**
     * 更新多条消息状态为发送失败
     * 
     * @param msgIdList
     */
    public synchronized void updateMsgListSendFail(ArrayList<String> msgIdList) {
        SQLiteDatabase dbt = this.getWritableDatabase();
        dbt.beginTransaction();
        try {
            for(int i = 0; i < msgIdList.size(); i ++) {
                String msgId = msgIdList.get(i);
                if(StringUtil.isNotEmpty(msgId)) {
                    ContentValues args = new ContentValues();
                    args.put(SENDSTATE, 2);
                    dbt.update(MESSAGE_TB, args, MSGID + " =?", new String[] { msgId });    
                }
            }
            
            dbt.setTransactionSuccessful();
        } catch (Throwable t) {
            CAMLog.v(TAG, t.toString());
        } finally {
            dbt.endTransaction();
        }
    }

    /**
     * 更新消息内容
     * 
     * @param msgid
     * @param content
     */
    public synchronized void updateMsgContent(String msgid, String content) {
        SQLiteDatabase dbt = this.getWritableDatabase();
        dbt.beginTransaction();
        try {
            ContentValues args = new ContentValues();
            args.put(CONTENT, content);
            dbt.update(MESSAGE_TB, args, MSGID + " =?", new String[] { msgid });
            dbt.setTransactionSuccessful();
        } catch (Throwable t) {
            CAMLog.v(TAG, t.toString());
        } finally {
            dbt.endTransaction();
        }
    }

    public synchronized void updateMsgVoiceHasListen(String msgid) {
        SQLiteDatabase dbt = this.getWritableDatabase();
        dbt.beginTransaction();
        try {
            ContentValues args = new ContentValues();
            args.put(ISLISTEN, String.valueOf(true));
            dbt.update(MESSAGE_TB, args, MSGID + " =?", new String[] { msgid });
            dbt.setTransactionSuccessful();
        } catch (Throwable t) {
            CAMLog.v(TAG, t.toString());
        } finally {
            dbt.endTransaction();
        }
    }

    /**
     * 查找最后一条聊天信息
     * 
     * @param projectid
     * @return
     */
    public synchronized ChatBean getLastMsg(String projectid) {
        SQLiteDatabase dbt = this.getReadableDatabase();
        ChatBean bean = null;
        HashMap<String, UserBean> map = BLApp.getInstance().getUserMap();
        dbt.beginTransaction();
        try {
            String sql = "SELECT " + MSGID + "," + SENDERID + "," + SENDERTYPE
                    + "," + SENDTIME + "," + TOID + "," + TOTYPE + ","
                    + PROJECTID + "," + CONTENT + "," + ISCOME + "," + MSGTYPE
                    + "," + ISREAD + "," + ISLISTEN + "," + SENDSTATE + ","
                    + MEMO + " from " + MESSAGE_TB + " WHERE " + PROJECTID
                    + " = ? ORDER BY " + SENDTIME
                    + " DESC LIMIT 0,1";
            Cursor cursor = dbt.rawQuery(sql, new String[] { projectid });
            while (cursor.moveToNext()) {
                bean = new ChatBean();
                bean.id = cursor.getString(cursor.getColumnIndex(MSGID));
                bean.from = cursor.getString(cursor.getColumnIndex(SENDERID));
                bean.fromType = cursor.getString(cursor
                        .getColumnIndex(SENDERTYPE));
                bean.createTime = cursor.getLong(cursor
                        .getColumnIndex(SENDTIME));
                bean.to = cursor.getString(cursor.getColumnIndex(TOID));
                bean.toType = cursor.getString(cursor.getColumnIndex(TOTYPE));
                bean.projectId = cursor.getString(cursor
                        .getColumnIndex(PROJECTID));
                bean.content = cursor.getString(cursor.getColumnIndex(CONTENT));
                bean.come = cursor.getInt(cursor.getColumnIndex(ISCOME));
                bean.type = cursor.getInt(cursor.getColumnIndex(MSGTYPE));
                bean.read = Boolean.valueOf(cursor.getString(cursor
                        .getColumnIndex(ISREAD)));
                bean.listen = Boolean.valueOf(cursor.getString(cursor
                        .getColumnIndex(ISLISTEN)));
                bean.sendState = cursor.getInt(cursor
                        .getColumnIndex(SENDSTATE));
                bean.memo = cursor.getString(cursor.getColumnIndex(MEMO));
                if (bean.come == 1) {
                    UserBean user = map.get(bean.from);
                    if (user != null) {
                        String nickname = user.nickname;
                        if(StringUtil.isNotEmpty(nickname)) {
                            bean.userName = nickname; 
                        } else {
                            String name=user.name;                                
                            bean.userName = StringUtil.isNotEmpty(name)?name:"";                            
                        }
                        
                        bean.userHeadFileId = StringUtil.isNotEmpty(user.headerfileid)?user.headerfileid:"";
                    }
                }
            }
            cursor.close();
            dbt.setTransactionSuccessful();
        } catch (Throwable t) {
            CAMLog.v(TAG, t.toString());
        } finally {
            dbt.endTransaction();
        }

        return bean;
    }
    
    public synchronized void updateMsgTime(String msgId, long time) {
        SQLiteDatabase dbt = this.getWritableDatabase();
        dbt.beginTransaction();
        try {
            ContentValues args = new ContentValues();
            args.put(SENDTIME, time);
            dbt.update(MESSAGE_TB, args, MSGID + " =?", new String[] { msgId });
            dbt.setTransactionSuccessful();
        } catch (Throwable t) {
            CAMLog.v(TAG, t.toString());
        } finally {
            dbt.endTransaction();
        }
        
    }

    /**
     * 获取历史消息
     * 
     * @param projectid
     * @param start
     * @param limit
     * @return
     */
    public synchronized List<ChatBean> getMsg(String projectid, int start,
                    int limit) {
        SQLiteDatabase dbt = this.getReadableDatabase();
        List<ChatBean> list = new ArrayList<ChatBean>();
        HashMap<String, UserBean> map = BLApp.getInstance().getUserMap();
        dbt.beginTransaction();
        try {
            String sql = "SELECT " + MSGID + "," + SENDERID + "," + SENDERTYPE
                            + "," + SENDTIME + "," + TOID + "," + TOTYPE + ","
                            + PROJECTID + "," + CONTENT + "," + ISCOME + ","
                            + MSGTYPE + "," + ISREAD + "," + ISLISTEN + ","
                            + SENDSTATE + "," + MEMO + " from " + MESSAGE_TB
                            + " WHERE " + PROJECTID + " = ?"
                            + " ORDER BY " + SENDTIME + " DESC LIMIT " + start
                            + "," + limit;
            Cursor cursor = dbt.rawQuery(sql, new String[] { projectid });
            
            while (cursor.moveToNext()) {
                ChatBean bean = new ChatBean();
                bean.id = cursor.getString(cursor.getColumnIndex(MSGID));
                bean.from = cursor.getString(cursor.getColumnIndex(SENDERID));
                bean.fromType = cursor.getString(cursor
                        .getColumnIndex(SENDERTYPE));
                bean.createTime = cursor.getLong(cursor
                        .getColumnIndex(SENDTIME));
                bean.to = cursor.getString(cursor.getColumnIndex(TOID));
                bean.toType = cursor.getString(cursor.getColumnIndex(TOTYPE));
                bean.projectId = cursor.getString(cursor
                        .getColumnIndex(PROJECTID));
                bean.content = cursor.getString(cursor.getColumnIndex(CONTENT));
                bean.come = cursor.getInt(cursor.getColumnIndex(ISCOME));
                bean.type = cursor.getInt(cursor.getColumnIndex(MSGTYPE));
                bean.read = Boolean.valueOf(cursor.getString(cursor
                        .getColumnIndex(ISREAD)));
                bean.listen = Boolean.valueOf(cursor.getString(cursor
                        .getColumnIndex(ISLISTEN)));
                bean.sendState = cursor.getInt(cursor
                        .getColumnIndex(SENDSTATE));
                bean.memo = cursor.getString(cursor.getColumnIndex(MEMO));
                if (bean.come == 1) {
                    UserBean user = map.get(bean.from);
                    if (user != null) {
                        String nickname = user.nickname;
                        if(StringUtil.isNotEmpty(nickname)) {
                            bean.userName = nickname; 
                        } else {
                            String name=user.name;                                
                            bean.userName = StringUtil.isNotEmpty(name)?name:"";                            
                        }
                        
                        bean.userHeadFileId = StringUtil.isNotEmpty(user.headerfileid)?user.headerfileid:"";
                    }
                }
                list.add(bean);
            }
            cursor.close();
            Collections.reverse(list);
            dbt.setTransactionSuccessful();
        } catch (Throwable t) {
            CAMLog.v(TAG, t.toString());
        } finally {
            dbt.endTransaction();
        }
        return list;
    }

    /**
     * 获取本地消息ID集合(根据项目id点对点)
     * @param projectid
     * @return 
     */
    public synchronized Set<String> getMsgIdSet(String projectid) {
        SQLiteDatabase dbt = this.getReadableDatabase();
        Set<String> msgIdSet = new HashSet<String>() ;
        dbt.beginTransaction();
        try {
            Cursor cursor = dbt.query(MESSAGE_TB, new String[] { MSGID },
                            PROJECTID + " =?", new String[] { projectid }, null,
                            null, null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(MSGID));
                msgIdSet.add(id);          
            }
            cursor.close();
           
            dbt.setTransactionSuccessful();
        } catch (Throwable t) {
            CAMLog.v(TAG, t.toString());
        } finally {
            dbt.endTransaction();
        }
        return msgIdSet;
    }

    /**
     * 获取该项目内所有图片信息
     * 
     * @param projectid
     * @return
     */
    public synchronized ArrayList<PicInfo> getPicInfos(String projectid) {
        SQLiteDatabase dbt = this.getReadableDatabase();
        PicInfo picInfo = null;
        ArrayList<PicInfo> list = new ArrayList<PicInfo>();
        dbt.beginTransaction();
        try {
            String sql = "SELECT " + CONTENT + " FROM " + MESSAGE_TB
                    + " WHERE " + PROJECTID + " = ?"
                    + " AND (" + MSGTYPE + " = " + 1 + " OR "
                    + MSGTYPE + " = " + 2 + ")"
                    + " ORDER BY " + SENDTIME;
            Cursor cursor = dbt.rawQuery(sql, new String[] { projectid });
            while (cursor.moveToNext()) {
                String info = cursor.getString(cursor.getColumnIndex(CONTENT));
                if (StringUtil.isNotEmpty(info)) {
                    picInfo = ImageUtils.getPicinfoByString(info);
                    list.add(picInfo);
                }
            }
            cursor.close();
            dbt.setTransactionSuccessful();
        } catch (Throwable t) {
            CAMLog.v(TAG, t.toString());
        } finally {
            dbt.endTransaction();
        }
        return list;
    }
    
    /**
     * 根据项目id和消息id返回对应的ChatBean
     * @param projectId
     * @param msgId
     * @return
     */
    public synchronized ChatBean getChatMessage(String projectId, String msgId) {
        SQLiteDatabase dbt = this.getReadableDatabase();
        ChatBean bean = null;
        HashMap<String, UserBean> userMap = BLApp.getInstance().getUserMap();
        dbt.beginTransaction();
        try {
            Cursor cursor = dbt.query(MESSAGE_TB, allColumns,
                            MSGID + " =? and " + PROJECTID + " =?", new String[] {msgId, projectId}, null,
                            null, null);
            while (cursor.moveToNext()) {
                bean = new ChatBean();
                bean.id = cursor.getString(cursor.getColumnIndex(MSGID));
                bean.from = cursor.getString(cursor.getColumnIndex(SENDERID));
                bean.fromType = cursor.getString(cursor
                        .getColumnIndex(SENDERTYPE));
                bean.createTime = cursor.getLong(cursor
                        .getColumnIndex(SENDTIME));
                bean.to = cursor.getString(cursor.getColumnIndex(TOID));
                bean.toType = cursor.getString(cursor.getColumnIndex(TOTYPE));
                bean.projectId = cursor.getString(cursor
                        .getColumnIndex(PROJECTID));
                bean.content = cursor.getString(cursor.getColumnIndex(CONTENT));
                bean.come = cursor.getInt(cursor.getColumnIndex(ISCOME));
                bean.type = cursor.getInt(cursor.getColumnIndex(MSGTYPE));
                bean.read = Boolean.valueOf(cursor.getString(cursor
                        .getColumnIndex(ISREAD)));
                bean.listen = Boolean.valueOf(cursor.getString(cursor
                        .getColumnIndex(ISLISTEN)));
                bean.sendState = cursor.getInt(cursor
                        .getColumnIndex(SENDSTATE));
                bean.memo = cursor.getString(cursor.getColumnIndex(MEMO));
                if (bean.come == 1) {
                    UserBean user = userMap.get(bean.from);
                    if (user != null) {
                        String nickname = user.nickname;
                        if(StringUtil.isNotEmpty(nickname)) {
                            bean.userName = nickname; 
                        } else {
                            String name=user.name;                                
                            bean.userName = StringUtil.isNotEmpty(name)?name:"";                            
                        }
                        
                        bean.userHeadFileId = StringUtil.isNotEmpty(user.headerfileid)?user.headerfileid:"";
                    }
                }
            }
            cursor.close();
            dbt.setTransactionSuccessful();
        } catch (Throwable t) {
            CAMLog.v(TAG, t.toString());
        } finally {
            dbt.endTransaction();
        }
        return bean;
    }
    
    /**
     * 查找未读消息总数
     * @param projectId
     * @return 
     */
    public synchronized int getNoReadCount(String projectId) {
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            Cursor tc = db.query(MESSAGE_TB,
                            new String[] {ISREAD },
                            PROJECTID + " =? and " + ISREAD + " =? and " + ISCOME
                                            + " =?",
                            new String[] {projectId,String.valueOf(false),
                                            String.valueOf(1)}, null, null, null);
            count = tc.getCount();
            tc.close();
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            CAMLog.v(TAG, t.toString());
        } finally {
            db.endTransaction();
        }
        return count;
    }
    
    /**
     * 清除该项目下所有未读消息已读
     * @param projectId
     */
    public synchronized void clearNoReadCount(String projectId) {
        SQLiteDatabase dbt = this.getWritableDatabase();
        dbt.beginTransaction();
        try {
            ContentValues args = new ContentValues();
            args.put(ISREAD, String.valueOf(true));
            dbt.update(MESSAGE_TB,
                            args,
                            PROJECTID + " =? and " + ISREAD + " =? and " + ISCOME
                                            + " =?",
                            new String[] {projectId, String.valueOf(false),
                                            String.valueOf(1)});
            dbt.setTransactionSuccessful();
        } catch (Throwable t) {
            CAMLog.v(TAG, t.toString());
        } finally {
            dbt.endTransaction();
        }
    }
}

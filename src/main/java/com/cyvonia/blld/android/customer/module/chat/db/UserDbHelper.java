/*
 * Caches user profiles for the signed-in account in a per-user SQLite file and maps rows back to
 * UserBean objects. saveUsers upserts a batch keyed by id, getUsers returns every stored user and
 * getUser looks one up by id. Each data method is synchronized on the helper and wraps its work in
 * a transaction. That transaction commits only if setTransactionSuccessful runs before the
 * endTransaction in finally.
 */
package com.cyvonia.blld.android.customer.module.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvonia.blld.android.customer.module.login.bean.UserBean;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;

public class UserDbHelper extends SQLiteOpenHelper {
	
	private static final int DBVERSION = 1;

	public static final String TAG = "respone user";

	private String userid;
	public static final String DB_SUFFIX = "user.db";
	public static final String USER_TB = "user";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String NICKNAME = "nickname";
	public static final String HEADFILEID = "headfileid";
	public static final String MEMO = "memo";

	/**
	 * The queried columns; memo is selected but never copied into a bean.
	 */
	private final String[] allColumns = { ID, NAME, TYPE, NICKNAME, HEADFILEID, MEMO };

	public UserDbHelper(Context context, String userID) {
		this(context, null, userID);
	}

	public UserDbHelper(Context context, SQLiteDatabase.CursorFactory factory, String userID) {
		// The database file is userID + "user.db": "42user.db" for user "42", separate from the
		// "42project.db" that ProjectDbHelper opens for the same id.
		super(context, userID + DB_SUFFIX, factory, DBVERSION);
		this.userid = userID;
	}

	/**
	 * 保存用户信息到数据库
	 * 
	 * @param users
	 *            用户信息集合
	 */
	public synchronized void saveUsers(ArrayList<UserBean> users) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			try {
				// A null list throws on size() and lands in the inner catch; the commit is
				// skipped, so endTransaction discards any rows written so far.
				for (int i = 0; i < users.size(); i++) {
					ContentValues newRow = new ContentValues();
					UserBean user = users.get(i);
					newRow.put(ID, user.id);
					// Fields that StringUtil.isEmpty rejects become "", so later reads return ""
					// instead of null; usertype goes to the type column and headerfileid to
					// headfileid.
					newRow.put(NAME, StringUtil.isEmpty(user.name) ? "" : user.name);
					newRow.put(TYPE, StringUtil.isEmpty(user.usertype) ? "" : user.usertype);
					newRow.put(NICKNAME, StringUtil.isEmpty(user.nickname) ? "" : user.nickname);
					newRow.put(HEADFILEID, StringUtil.isEmpty(user.headerfileid) ? "" : user.headerfileid);
					newRow.put(MEMO, "");
					CAMLog.v(TAG, user.name);
					// The unique id makes replace overwrite an existing user instead of adding a
					// second row.
					db.replace(USER_TB, null, newRow);
				}
				db.setTransactionSuccessful();
			} catch (Throwable e) {
				CAMLog.v(TAG, e.toString());
			}
		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());

		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 获取数据库用户信息
	 */
	public synchronized ArrayList<UserBean> getUsers() {
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<UserBean> users = new ArrayList<UserBean>();
		db.beginTransaction();
		try {
			Cursor cursor = db.query(USER_TB, allColumns, null, null, null, null, null);
			// There is no ORDER BY, so users come back in SQLite's order; an empty table gives an
			// empty list, not null.
			while (cursor.moveToNext()) {
				UserBean user = new UserBean();
				user.id = cursor.getString(cursor.getColumnIndex(ID));
				user.name = cursor.getString(cursor.getColumnIndex(NAME));
				user.usertype = cursor.getString(cursor.getColumnIndex(TYPE));
				user.nickname = cursor.getString(cursor.getColumnIndex(NICKNAME));
				user.headerfileid = cursor.getString(cursor.getColumnIndex(HEADFILEID));
				users.add(user);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());

		} finally {
			db.endTransaction();
		}
		return users;
	}

	/**
	 * 获取用户
	 */
	public synchronized UserBean getUser(String userId) {
		SQLiteDatabase db = getReadableDatabase();
		UserBean user = null;
		db.beginTransaction();
		try {
			Cursor cursor = db.query(USER_TB, allColumns, ID + " =?", new String[] { userId }, null, null, null);
			// The id is unique, so at most one row matches; user stays null when the id is absent
			// or the query throws.
			while (cursor.moveToNext()) {
				user = new UserBean();
				user.id = cursor.getString(cursor.getColumnIndex(ID));
				user.name = cursor.getString(cursor.getColumnIndex(NAME));
				user.usertype = cursor.getString(cursor.getColumnIndex(TYPE));
				user.nickname = cursor.getString(cursor.getColumnIndex(NICKNAME));
				user.headerfileid = cursor.getString(cursor.getColumnIndex(HEADFILEID));
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());

		} finally {
			db.endTransaction();
		}
		return user;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// These column names must match the constants used by saveUsers and the readers; the id
		// column's uniqueness is what replace depends on.
		db.execSQL("CREATE table IF NOT EXISTS " + USER_TB + " (" + ID + " TEXT unique PRIMARY KEY, " + NAME + " TEXT, " + TYPE
				+ " TEXT, " + NICKNAME + " TEXT, " + HEADFILEID + " TEXT, " + MEMO + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}

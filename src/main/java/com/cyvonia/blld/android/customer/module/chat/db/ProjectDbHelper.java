/*
 * Stores the signed-in user's project list in a per-user SQLite file and reads it back as
 * ProjectBean objects. saveProjects upserts a batch by id. getProjects and getProject rebuild
 * beans from rows, the two update methods change one column of the row with a given id, and
 * delAllProjects empties the table. Each public data method is synchronized on the helper and runs
 * inside its own transaction. That transaction commits only if setTransactionSuccessful is reached
 * before the endTransaction in the finally block.
 */
package com.cyvonia.blld.android.customer.module.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvonia.blld.android.customer.module.project.bean.ProjectBean;
import com.cyvonia.blld.android.customer.utils.CAMLog;
import com.cyvonia.blld.android.customer.utils.StringUtil;

import java.util.ArrayList;

public class ProjectDbHelper extends SQLiteOpenHelper {

	private static final int DBVERSION = 1;

	public static final String TAG = "respone project";

	private String userid;
	public static final String DB_SUFFIX = "project.db";
	public static final String PROJECT_TB = "project";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String USERID = "userid";
	public static final String MEMO = "memo";

	/**
	 * Every query passes this column list; readers find columns with getColumnIndex, so the order
	 * here does not matter.
	 */
	private final String[] allColumns = { ID, NAME, USERID, MEMO };

	public ProjectDbHelper(Context context, String userID) {
		this(context, null, userID);
	}

	public ProjectDbHelper(Context context, SQLiteDatabase.CursorFactory factory, String userID) {
		// The file name is the user id followed by DB_SUFFIX: userID "42" opens "42project.db", so
		// each user's projects live in a separate database.
		super(context, userID + DB_SUFFIX, factory, DBVERSION);
		this.userid = userID;
	}

	public synchronized void delAllProjects() {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			// A null where clause deletes every row; a failure skips setTransactionSuccessful, so
			// endTransaction rolls the deletion back.
			db.delete(PROJECT_TB, null, null);
			db.setTransactionSuccessful();

		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());

		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 保存项目信息到数据库
	 * 
	 * @param projects
	 *            项目信息集合
	 */
	public synchronized void saveProjects(ArrayList<ProjectBean> projects) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			try {
				// A null list throws on size() and is caught below; the commit is then skipped,
				// and endTransaction rolls back every row already written in this batch.
				for (int i = 0; i < projects.size(); i++) {
					ContentValues newRow = new ContentValues();
					ProjectBean projectBean = projects.get(i);
					newRow.put(ID, projectBean.id);
					// Names that StringUtil.isEmpty rejects are stored as "", so readers get ""
					// rather than null for them; memo is always written as "".
					newRow.put(NAME, StringUtil.isEmpty(projectBean.projectname) ? "" : projectBean.projectname);
					newRow.put(USERID, StringUtil.isEmpty(projectBean.userid) ? "" : projectBean.userid);
					newRow.put(MEMO, "");
					CAMLog.v(TAG, projectBean.projectname);
					// Replace removes any row with the same unique id before inserting, so saving
					// id "7" twice leaves one row holding the later values.
					db.replace(PROJECT_TB, null, newRow);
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
	 * 获取数据库项目信息
	 */
	public synchronized ArrayList<ProjectBean> getProjects() {
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<ProjectBean> projects = new ArrayList<ProjectBean>();
		db.beginTransaction();
		try {
			Cursor cursor = db.query(PROJECT_TB, allColumns, null, null, null, null, null);
			// There is no ORDER BY, so rows come back in SQLite's order; an empty table yields an
			// empty list, never null.
			while (cursor.moveToNext()) {
				ProjectBean item = new ProjectBean();
				item.id = cursor.getString(cursor.getColumnIndex(ID));
				item.projectname = cursor.getString(cursor.getColumnIndex(NAME));
				item.userid = cursor.getString(cursor.getColumnIndex(USERID));
				projects.add(item);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());

		} finally {
			db.endTransaction();
		}
		return projects;
	}

	/**
	 * 获取项目
	 */
	public synchronized ProjectBean getProject(String projectId) {
		SQLiteDatabase db = getReadableDatabase();
		ProjectBean item = null;
		db.beginTransaction();
		try {
			Cursor cursor = db.query(PROJECT_TB, allColumns, ID + " =?", new String[] { projectId }, null, null, null);
			// The id is unique, so at most one row matches; item stays null when nothing matches
			// or the query throws.
			while (cursor.moveToNext()) {
				item = new ProjectBean();
				item.id = cursor.getString(cursor.getColumnIndex(ID));
				item.projectname = cursor.getString(cursor.getColumnIndex(NAME));
				item.userid = cursor.getString(cursor.getColumnIndex(USERID));
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());

		} finally {
			db.endTransaction();
		}
		return item;
	}

	/**
	 * 更新项目name
	 * 
	 * @param projectId
	 *            项目id
	 */
	public synchronized void updateProjectName(String projectId, String name) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(NAME, name);
			// Zero matching rows is not an error: the update changes nothing and still commits.
			db.update(PROJECT_TB, values, ID + " =?", new String[] { projectId });
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());

		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 更新项目userid
	 * 
	 * @param projectId
	 *            项目id
	 */
	public synchronized void updateProjectUser(String projectId, String userid) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(USERID, userid);
			// Same single-column update as updateProjectName, here for the owner column; an
			// unknown projectId changes nothing.
			db.update(PROJECT_TB, values, ID + " =?", new String[] { projectId });
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			CAMLog.v(TAG, e.toString());

		} finally {
			db.endTransaction();
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The id is the unique text primary key that replace relies on to overwrite rows; IF NOT
		// EXISTS keeps a repeated call harmless.
		db.execSQL("CREATE table IF NOT EXISTS " + PROJECT_TB + " (" + ID + " TEXT unique PRIMARY KEY, " + NAME + " TEXT, " + USERID
				+ " TEXT, " + MEMO + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}

/*
 * Keeps local user records in one SQLite table and offers insert, lookup, update and delete on it.
 * open must run first: it builds the DatabaseHelper and fetches the writable database that every
 * other method reads through mSQLiteDatabase, and close releases it through the helper. The
 * user_status column ties the methods together. The no-argument lookups read only rows with status
 * 0, updateUserStatus moves every 0 row to 1, and updateLoginUserStatus sets one account back to
 * 0.
 */
package com.vellavel.ok.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vellavel.ok.entity.UserInfo;

public class MyDatabaseUtil {
	private static final String DB_NAME = "ok.db";
	private static final int DB_VERSION = 1;
	private static final String USER = "ok_user";
	public static final String USER_ID = "id";
	public static final String USER_NO = "user_no";
	public static final String USER_MOBILE = "user_mobile";
	public static final String USER_PASSWORD = "user_password";
	public static final String USER_AVATAR = "user_avatar";
	public static final String USER_NICKNAME = "user_nickname";
	public static final String USER_STATUS = "user_status";
	
	/**
	 * DatabaseHelper.onCreate runs this only when the database file is first created, so changing
	 * a column constant affects only databases created afterwards.
	 */
	private static final String CREATE_DATEUSER = "CREATE TABLE " + USER + "(" 
			+ USER_ID + " INTEGER PRIMARY KEY ," 
			+ USER_NO + " CHAR ," 
			+ USER_MOBILE + " CHAR ," 
			+ USER_PASSWORD + " CHAR ," 
			+ USER_NICKNAME + " CHAR ," 
			+ USER_AVATAR + " CHAR ," 
			+ USER_STATUS + " INTEGER" 
			+ ");";

	/**
	 * Stays null until open runs. The query methods test for null and return their defaults, but
	 * insert, update and delete use it directly, so they must follow open.
	 */
	private SQLiteDatabase mSQLiteDatabase = null;

	private DatabaseHelper mDatabaseHelper = null;
	private Context mContext;

	public MyDatabaseUtil(Context context) {
		this.mContext = context;
	}

	/**
	 * Binds the helper to DB_NAME at DB_VERSION. The framework calls onCreate the first time
	 * getWritableDatabase finds no database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_DATEUSER);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * insert
	 * @param userNo
	 * @param account
	 * @param password
	 * @param nickName
	 * @param Avatar
	 * @param status 
	 */
	public long insertUserInfo(String userNo, String account,
			String password, String nickName,String Avatar,int status) {
		// USER_ID is left out so SQLite assigns the INTEGER PRIMARY KEY itself. insert returns
		// that new row id, or -1 if the insert fails.
		ContentValues initialValues = new ContentValues();
		initialValues.put(USER_NO, userNo);
		initialValues.put(USER_MOBILE, account);
		initialValues.put(USER_PASSWORD, password);
		initialValues.put(USER_NICKNAME, nickName);
		initialValues.put(USER_AVATAR, Avatar);
		initialValues.put(USER_STATUS, status);
		return mSQLiteDatabase.insert(USER, USER_ID, initialValues);
	}

	/**
	 * Each call builds a new helper. The first call on a device also creates the table through
	 * onCreate.
	 */
	public void open() throws SQLException {
		mDatabaseHelper = new DatabaseHelper(mContext);
		mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
	}

	/**
	 * Calling this before open throws NullPointerException, because mDatabaseHelper is still null.
	 */
	public void close() {
		mDatabaseHelper.close();
	}

	/**
	 * delete all rows of the user table
	 */
	public void deleteUserTable() {
		// Empties the table but keeps it, so later inserts need no re-creation.
		String sql = "DELETE from " + USER;
		mSQLiteDatabase.execSQL(sql);
	}

	/**
	 * query
	 */
	public UserInfo queryUserInfo() {
		// Returns an empty UserInfo, never null, both when no row has status 0 and when the
		// database is not open. Only the first matching row is read, and with no ORDER BY SQLite
		// picks which row that is. The id field is filled from user_no, and avatar and status are
		// not copied.
		UserInfo userInfo = new UserInfo();
		if (mSQLiteDatabase != null) {
			Cursor cursor = mSQLiteDatabase.query(USER, null,
					USER_STATUS + " = ? ", new String[] { String.valueOf(0) },
					null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				String userNo = cursor.getString(cursor
						.getColumnIndexOrThrow(USER_NO));
				String mobile = cursor.getString(cursor
						.getColumnIndexOrThrow(USER_MOBILE));
				String password = cursor.getString(cursor
						.getColumnIndexOrThrow(USER_PASSWORD));
				String nickName = cursor.getString(cursor
						.getColumnIndexOrThrow(USER_NICKNAME));
				userInfo.setId(userNo);
				userInfo.setMobile(mobile);
				userInfo.setPassword(password);
				userInfo.setNickName(nickName);
			}
			cursor.close();
		}
		return userInfo;
	}
	
	public UserInfo queryUserInfo(String account) {
		// Unlike the overload above, this returns null when no row has this mobile or the database
		// is not open, so callers must check for null.
		UserInfo userInfo = null;
		if (mSQLiteDatabase != null) {
			Cursor cursor = mSQLiteDatabase.query(USER, null,
					USER_MOBILE + " = ? ", new String[] { account },
					null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				userInfo = new UserInfo();
				String userNo = cursor.getString(cursor
						.getColumnIndexOrThrow(USER_NO));
				String mobile = cursor.getString(cursor
						.getColumnIndexOrThrow(USER_MOBILE));
				String password = cursor.getString(cursor
						.getColumnIndexOrThrow(USER_PASSWORD));
				String nickName = cursor.getString(cursor
						.getColumnIndexOrThrow(USER_NICKNAME));
				userInfo.setId(userNo);
				userInfo.setMobile(mobile);
				userInfo.setPassword(password);
				userInfo.setNickName(nickName);
			}
			cursor.close();
		}
		return userInfo;
	}
	
	public void updateUserStatus(){
		// Moves every status-0 row to 1 across all accounts. Calling this before
		// updateLoginUserStatus leaves exactly one account at 0.
		ContentValues values = new ContentValues();
		values.put(USER_STATUS, 1);
		mSQLiteDatabase.update(USER, values, USER_STATUS + " = ? ", new String[] { String.valueOf(0) });
	}
	
	public void updateUserNickName(String UserNo,String NickName){
		ContentValues values = new ContentValues();
		values.put(USER_NICKNAME, NickName);
		// Rewrites the nickname on every row whose user_no matches. A user_no with no row changes
		// nothing.
		mSQLiteDatabase.update(USER, values, USER_NO + " = ? ", new String[] { UserNo });
	}
	
	/**
	 * Sets status 0 only on rows whose user_mobile equals account. Rows for other accounts keep
	 * their status.
	 */
	public void updateLoginUserStatus(String account){
		ContentValues values = new ContentValues();
		values.put(USER_STATUS, 0);
		mSQLiteDatabase.update(USER, values, USER_MOBILE + " = ? ", new String[] { account });
	}
	
	/**
	 * Fetches only the user_no column. It returns "" when no row has status 0 or the database is
	 * not open.
	 */
	public String queryUserNo() {
		String userNo = "";
		if (mSQLiteDatabase != null) {
			Cursor cursor = mSQLiteDatabase.query(USER, new String[] {USER_NO},
					USER_STATUS + " = ? ", new String[] { String.valueOf(0) },
					null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				userNo = cursor.getString(cursor
						.getColumnIndexOrThrow(USER_NO));
			}
			cursor.close();
		}
		return userNo;
	}
	
	/**
	 * Returns either its own argument or "", which makes it an existence check. For example,
	 * queryUserNo("A1") gives "A1" if a row with that user_no exists and "" otherwise.
	 */
	public String queryUserNo(String UserNO) {
		String userNo = "";
		if (mSQLiteDatabase != null) {
			Cursor cursor = mSQLiteDatabase.query(USER, null,
					USER_NO + " = ? ", new String[] { UserNO },
					null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				userNo = cursor.getString(cursor
						.getColumnIndexOrThrow(USER_NO));
			}
			cursor.close();
		}
		return userNo;
	}

	// Doubles single quotes so the string can be used inside an SQL literal
	public String tranSQLString(String str) {
		String str_return = "";
		// The limit -1 keeps trailing empty pieces, so "it's'" splits into ["it","s",""] and is
		// rebuilt as "it''s''". Without it, the final quote would be lost. A null str throws
		// NullPointerException.
		String[] Str_split = str.split("'", -1);
		for (int i = 0; i < Str_split.length; i++) {
			if (i == 0)
				str_return = str_return + Str_split[i];
			else
				str_return = str_return + "''" + Str_split[i];
		}
		return str_return;
	}
}

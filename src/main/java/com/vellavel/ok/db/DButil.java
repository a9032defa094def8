/*
 * Each call builds a new MyDatabaseUtil on the application context and opens it before returning
 * it.
 */
package com.vellavel.ok.db;

import android.content.Context;

public class DButil {

	/**
	 * 返回已打开的用户数据库
	 */
	public static MyDatabaseUtil getInstance(Context context) {
		MyDatabaseUtil myDatabaseUtil = new MyDatabaseUtil(context.getApplicationContext());
		myDatabaseUtil.open();
		return myDatabaseUtil;
	}
}

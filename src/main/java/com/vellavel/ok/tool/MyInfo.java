/*
 * Reads and updates the locally stored user through MyDatabaseUtil, and reports app and device
 * details. Each database method gets an instance from DButil, makes its calls and closes it in
 * finally, so the close runs even when a query throws.
 */
package com.vellavel.ok.tool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.vellavel.ok.db.DButil;
import com.vellavel.ok.db.MyDatabaseUtil;
import com.vellavel.ok.entity.UserInfo;

/**
 * 本机保存的用户（MyDatabaseUtil）及应用信息
 */
public class MyInfo {

	// 与管家的唯一会话在 ChatProvider 里的 jid
	private static final String CLIENT_JID = "client";

	/**
	 * 当前登录的用户，没有时各项为 null
	 */
	public static UserInfo getUserInfo(Context context) {
		MyDatabaseUtil db = DButil.getInstance(context);
		try {
			// Whatever the query returns is passed through unchanged; this method adds no null
			// handling.
			return db.queryUserInfo();
		} finally {
			db.close();
		}
	}

	/**
	 * 本机保存的该手机号的用户，没有时为 null
	 */
	public static UserInfo getUserInfo(Context context, String mobile) {
		MyDatabaseUtil db = DButil.getInstance(context);
		try {
			return db.queryUserInfo(mobile);
		} finally {
			db.close();
		}
	}

	/**
	 * 当前登录用户的 userNo，没有时为 ""
	 */
	public static String getNo(Context context) {
		MyDatabaseUtil db = DButil.getInstance(context);
		try {
			return db.queryUserNo();
		} finally {
			db.close();
		}
	}

	/**
	 * 把该手机号的用户设为当前登录的用户
	 */
	public static void updateUserStatus(Context context, String mobile) {
		MyDatabaseUtil db = DButil.getInstance(context);
		try {
			// The call without arguments runs before the one for this mobile, so the update for
			// the mobile is the last write.
			db.updateUserStatus();
			db.updateLoginUserStatus(mobile);
		} finally {
			db.close();
		}
	}

	public static void updateUserNickName(Context context, String userNo, String nickName) {
		MyDatabaseUtil db = DButil.getInstance(context);
		try {
			db.updateUserNickName(userNo, nickName);
		} finally {
			db.close();
		}
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static String getClientJid() {
		return CLIENT_JID;
	}

	public static String getVersionName(Context context) {
		try {
			// NameNotFoundException is a checked exception, so it is caught here and "" is
			// returned instead.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 渠道：清单里的 UMENG_CHANNEL
	 */
	public static String getAppMetaData(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// Returns "" when the manifest has no meta-data; Bundle.getString returns null when
			// the key is absent.
			return info.metaData == null ? "" : info.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getPhoneType(Context context) {
		return Build.MODEL;
	}
}

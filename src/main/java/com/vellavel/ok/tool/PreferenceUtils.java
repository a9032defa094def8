/*
 * Thin readers and one writer for the default shared preferences file, so the keys used here are
 * shared with any other code using that file. Only strings have a setter.
 */
package com.vellavel.ok.tool;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 应用设置，存于默认的 SharedPreferences
 */
public class PreferenceUtils {

	public static String getPrefString(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	public static void setPrefString(Context context, String key, String value) {
		// commit writes synchronously, and its boolean result is ignored.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	public static int getPrefInt(Context context, String key, int defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
	}

	public static boolean getPrefBoolean(Context context, String key, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}
}

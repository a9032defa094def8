/*
 * Chooses app-private or external storage for a named folder, and checks whether external storage
 * is mounted.
 */
package com.vellavel.ok.tool;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileDeskAllocator {

	/**
	 * 返回（并建好）名为 dirName 的文件夹：inner 为 true 时在应用自己的目录下，否则在 SD 卡根目录下
	 */
	public static File allocateDir(Context context, boolean inner, String dirName) {
		// With inner false the folder goes under the external storage root, which isCardExist can
		// check first.
		File parent = inner ? context.getFilesDir() : Environment.getExternalStorageDirectory();
		File dir = new File(parent, dirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static boolean isCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

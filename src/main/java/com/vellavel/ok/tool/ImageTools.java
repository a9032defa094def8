package com.vellavel.ok.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageTools {

	/**
	 * 读取本地图片文件
	 */
	public static Bitmap getPhotoFromSDCard(String path) {
		return BitmapFactory.decodeFile(path.replaceFirst("^file://", ""));
	}
}

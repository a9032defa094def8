/*
 * Shrinks an image file so its longer side is about 1280 pixels at most, and rewrites it as JPEG
 * at quality 80.
 */
package com.vellavel.ok.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	// 压缩后长边不超过的像素
	private static final int MAX_SIDE = 1280;

	/**
	 * 把 srcPath 的图片缩小后以 JPEG 写入 outFile（outFile 可以就是原图）
	 */
	public static void compressBmp(String srcPath, File outFile) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		// The sample size doubles until the long side divided by it fits: 4000x3000 goes to 2 and
		// then 4, since 4000/2 = 2000 is still over 1280 and 4000/4 = 1000 is not.
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		// The whole bitmap is in memory before outFile is opened, which is why outFile may be the
		// source file itself.
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(outFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			bitmap.recycle();
		}
	}
}

/*
 * Downloads an APK from the URL in the update_url extra into the "update" folder under external
 * storage, then opens the system installer on it. Each start runs its own download, and
 * stopSelf(startId) stops the service only when that id is the latest start, so an older download
 * finishing does not end it.
 */
package com.vellavel.ok.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.vellavel.ok.tool.FileDeskAllocator;

import java.io.File;

import org.apache.http.Header;

/**
 *	@function 下载新版本(extra update_url)到SD卡，下载完成后打开安装界面
 *	@package com.vellavel.ok.service
 */
public class UpdateVersionService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// The intent is null when the system restarts the service; a missing or empty URL ends
		// this start at once.
		String url = intent == null ? null : intent.getStringExtra("update_url");
		if (url == null || "".equals(url)) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// The file is named after the last path segment, so ".../app.apk?v=2" gives "app.apk"; a
		// URL with no path gives "update.apk".
		String name = Uri.parse(url).getLastPathSegment();
		File file = new File(FileDeskAllocator.allocateDir(this, false, "update"),
				name == null ? "update.apk" : name);
		new AsyncHttpClient().get(url, new FileAsyncHttpResponseHandler(file) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(install);
				stopSelf(startId);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				Toast.makeText(UpdateVersionService.this, "下载失败", Toast.LENGTH_SHORT).show();
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}
}

/*
 * Process-wide application object: onCreate stores itself for getInstance and sets up the shared
 * ImageLoader with default settings, which has to happen before any screen displays an image
 * through it.
 */
package com.vellavel.ok.application;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {

	private static MyApplication mApplication;

	// jid of the conversation now on screen, "" when the chat is not shown
	private String currentChatJid = "";

	public static MyApplication getInstance() {
		return mApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public void setCurrentChatJid(String jid) {
		currentChatJid = jid;
	}
}

/*
 * Handles three cases in order. A connectivity change is passed to every registered EventHandler,
 * a shutdown stops MessageService, and any other action, such as boot, starts MessageService with
 * BOOT_COMPLETED_ACTION. That start happens only when a stored password exists and the auto_start
 * preference, defaulting to true, is on. Exceptions from any branch are caught and dropped.
 */
package com.vellavel.ok.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.nostra13.universalimageloader.utils.L;
import com.vellavel.ok.entity.UserInfo;
import com.vellavel.ok.service.MessageService;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.tool.PreferenceUtils;

import java.util.ArrayList;

/** 
 * @ClassName: MessageBroadcastReceiver  
 * @Description: 主要是处理开机启动的广播 以及判断网络状态 
 */
public class MessageBroadcastReceiver extends BroadcastReceiver {
	/**
	 * 开机广播
	 */
	public static final String BOOT_COMPLETED_ACTION = "com.vellavel.ok.BOOT_COMPLETED";
	/**
	 * Static list shared by the whole process. Handlers add and remove themselves directly, and
	 * onNetChange runs on the thread that delivers the broadcast, which is the main thread.
	 */
	public static ArrayList<EventHandler> mListeners = new ArrayList<MessageBroadcastReceiver.EventHandler>();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		try {
			L.i("action = "+action);
			if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (mListeners.size()>0) //通知接口完成加载
	            	for (EventHandler handler : mListeners) {
						handler.onNetChange();
					}
			}else if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
				L.d("System shutdown, stopping service.");
				Intent i = new Intent(context, MessageService.class);
				context.stopService(i);
			}else{
				UserInfo userInfo = MyInfo.getUserInfo(context);
				String passWord = userInfo.getPassword();
				//如果密码不为空
				if (!TextUtils.isEmpty(passWord)) {
					if (PreferenceUtils.getPrefBoolean(context, "auto_start", true)) {
						Intent i = new Intent(context, MessageService.class);
						i.setAction(BOOT_COMPLETED_ACTION);
						context.startService(i);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public interface EventHandler {
        void onNetChange();
    }
}

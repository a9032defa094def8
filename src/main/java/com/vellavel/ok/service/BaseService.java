/*
 * Base for services that post chat notifications, one per sender, each opening the chat screen
 * when tapped. onCreate fetches the notification manager, so notifyClient and clearNotification
 * work only after the service has been created.
 */
package com.vellavel.ok.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vellavel.ok.R;
import com.vellavel.ok.activity.ChatActivity;

/**
 *	@function 新消息通知：每个聊天对象一条，点击打开聊天界面
 *	@package com.vellavel.ok.service
 */
public abstract class BaseService extends Service {

	private NotificationManager mNotificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * type是消息类型：0文字，1图片，2语音，3位置，4订单
	 */
	public void notifyClient(String from, String fromName, String message,
			boolean showTicker, String type) {
		// An empty or null sender name falls back to the app name.
		String title = TextUtils.isEmpty(fromName) ? getString(R.string.app_name) : fromName;
		String text = message;
		// Media types show a placeholder instead of their body; type 0, type 4 and any other value
		// show the message text as it is.
		if ("1".equals(type)) {
			text = "[图片]";
		} else if ("2".equals(type)) {
			text = "[语音]";
		} else if ("3".equals(type)) {
			text = "[位置]";
		}
		Intent intent = new Intent(this, ChatActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.logo).setContentTitle(title)
				.setContentText(text).setContentIntent(pendingIntent)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true);
		if (showTicker) {
			builder.setTicker(title + ": " + text);
		}
		// The same sender string always gives the same id, so a new message replaces that sender's
		// earlier notification, and clearNotification must be given that exact string to remove
		// it.
		mNotificationManager.notify(from.hashCode(), builder.getNotification());
	}

	public void clearNotification(String jid) {
		mNotificationManager.cancel(jid.hashCode());
	}
}

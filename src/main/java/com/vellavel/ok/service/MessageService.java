/*
 * Keeps one XMPP session, held in a SmackImpl, alive as a bound and started Android service, and
 * passes the app's chat, roster and privacy calls to it. Login runs the sign-in on a worker thread
 * and posts each state change (connecting, succeeded, failed) back to the main handler.
 * connectionFailed then either stops or schedules an AlarmManager broadcast, and
 * ReconnectAlarmReceiver answers that broadcast by calling Login again. The login paths, logout
 * and most delegating methods share mSmackable and mConnectingThread, and both may be null. Each
 * delegating method checks mSmackable for null first, except setStatusFromConfig, addRosterItem,
 * addRosterGroup, moveRosterItemToGroup, renameRosterItem, renameRosterGroup and
 * requestAuthorizationForRosterItem.
 */
package com.vellavel.ok.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.nostra13.universalimageloader.utils.L;
import com.vellavel.ok.R;
import com.vellavel.ok.activity.BaseActivity;
import com.vellavel.ok.entity.UserInfo;
import com.vellavel.ok.exception.XXException;
import com.vellavel.ok.receiver.MessageBroadcastReceiver;
import com.vellavel.ok.record.Api;
import com.vellavel.ok.tool.CommonUtil;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.tool.NetUtil;
import com.vellavel.ok.tool.PreferenceUtils;
import com.vellavel.ok.tool.T;
import com.vellavel.ok.tool.Tool;
import com.vellavel.ok.xmpp.IConnectionStatusCallback;
import com.vellavel.ok.xmpp.SmackImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Network changes arrive through onNetChange and activity resume/pause through
 * activityOnResume/activityOnPause, because onCreate adds the instance to both static listener
 * lists and onDestroy removes it.
 */
public class MessageService extends BaseService implements
		MessageBroadcastReceiver.EventHandler, BaseActivity.BackPressHandler {

	/**
	 * Values of mConnectedState, also passed as the first argument of
	 * IConnectionStatusCallback.connectionStatusChanged.
	 */
	public static final int CONNECTED = 0;
	public static final int DISCONNECTED = -1;
	public static final int CONNECTING = 1;

	/**
	 * Reason texts passed to connectionFailed and forwarded unchanged to the registered callback.
	 */
	public static final String LOGIN_FAILED_password = "登陆失败！";
	public static final String LOGIN_FAILED = "请检查用户名密码是否正确";
	public static final String NETWORK_ERROR = "请检查网络连接是否正常";// 网络错误，请检查网络
	public static final String PONG_TIMEOUT = "连接超时"; // PONG timeout
	public static final String DISCONNECTED_WITHOUT_WARNING = "disconnected without warning"; // disconnected

	/**
	 * Reason that connectionFailed treats specially: it only cancels the reconnect alarm, without
	 * calling the callback or scheduling a retry.
	 */
	public static final String LOGOUT = "logout";

	/**
	 * First reconnect delay in seconds, restored by connectionSucceeded; RECONNECT_MAXIMUM caps
	 * the doubled delay.
	 */
	private static final int RECONNECT_AFTER = 5;
	private static final int RECONNECT_MAXIMUM = 600;
	/**
	 * The same action string feeds mAlarmIntent and the IntentFilter registered in onCreate, so
	 * the alarm reaches ReconnectAlarmReceiver.
	 */
	private static final String RECONNECT_ALARM = "com.vellavel.ok.RECONNECT_ALARM";

	private IBinder mBinder = new MessageBinder();
	private Handler mMainHandler = new Handler();
	/**
	 * Non-null while a login attempt runs; Login returns early while it is set, so only one
	 * attempt runs at a time.
	 */
	private Thread mConnectingThread;

	private ActivityManager mActivityManager;

	/**
	 * Built once in onCreate with FLAG_UPDATE_CURRENT, so every set and cancel call refers to the
	 * same alarm.
	 */
	private PendingIntent mPAlarmIntent;// 设置闹钟
	private Intent mAlarmIntent = new Intent(RECONNECT_ALARM);
	private BroadcastReceiver mAlarmReceiver = new ReconnectAlarmReceiver();

	private int mConnectedState = DISCONNECTED;// 状态
	private int mReconnectTimeout = RECONNECT_AFTER;// 重连时间 秒

	/**
	 * Set by onBind/onRebind; while a callback is registered, true stops connectionFailed from
	 * scheduling a reconnect.
	 */
	private boolean mIsFirstLoginAction; // 判断是否是系统划分的第一次登录动作

	private IConnectionStatusCallback mConnectionStatusCallback;
	/**
	 * Data strings of the binding intents; newMessage checks a sender against this set when
	 * building a notification.
	 */
	private HashSet<String> mIsBoundTo = new HashSet<String>();// 保存绑定的聊天对象

	private SmackImpl mSmackable;// 客户端类

	public void registerConnectionStatusCallback(
			IConnectionStatusCallback callBack) {// 设置连接状态回调
		mConnectionStatusCallback = callBack;
	}

	public void unRegisterConnectionStatusCallback() {// 取消连接状态回调
		mConnectionStatusCallback = null;
	}

	/**
	 * Records the bound chat partner and whether the client bound with Tool.LOGIN_ACTION, then
	 * returns the binder whose getService gives the client this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		api = Api.newInstance();
		String chatPartner = intent.getDataString();
		if (chatPartner != null) {
			mIsBoundTo.add(chatPartner);
		}

		String action = intent.getAction();
		if (!TextUtils.isEmpty(action)
				&& TextUtils.equals(action, Tool.LOGIN_ACTION)) {
			mIsFirstLoginAction = true;
		} else {
			mIsFirstLoginAction = false;
		}
		// the client can now call all public methods of the service

		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);

		String chatPartner = intent.getDataString();
		if (chatPartner != null) {
			mIsBoundTo.add(chatPartner);
		}

		String action = intent.getAction();
		if (!TextUtils.isEmpty(action)
				&& TextUtils.equals(action, Tool.LOGIN_ACTION)) {
			mIsFirstLoginAction = true;
		} else {
			mIsFirstLoginAction = false;
		}
	}

	/**
	 * Returning true makes Android call onRebind, not onBind, when a client binds again, so
	 * onRebind repeats the same bookkeeping.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		String chatPartner = intent.getDataString();
		if (chatPartner != null) {
			mIsBoundTo.remove(chatPartner);
		}
		return true;
	}
	public class MessageBinder extends Binder {
		public MessageService getService() {
			return MessageService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MessageBroadcastReceiver.mListeners.add(this);
		BaseActivity.mListeners.add(this);

		mActivityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Must exist before connectionFailed or onDestroy use it to set or cancel the alarm.
		mPAlarmIntent = PendingIntent.getBroadcast(this, 0, mAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		registerReceiver(mAlarmReceiver, new IntentFilter(RECONNECT_ALARM));
		lat_lon = getSharedPreferences("lat_lon", Context.MODE_PRIVATE);
	}

	/**
	 * A start from the boot-completed broadcast logs in at once with the stored credentials. Every
	 * start schedules monitorStatus after 1 s, and START_STICKY asks the system to restart the
	 * service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {
			if (TextUtils.equals(intent.getAction(),
					MessageBroadcastReceiver.BOOT_COMPLETED_ACTION)) {
				// 如果是从开机启动过来的，直接先登录
				UserInfo userInfo = MyInfo.getUserInfo(this);
				if (!TextUtils.isEmpty(userInfo.getId())
						&& !TextUtils.isEmpty(userInfo.getPassword())) {
					Login(userInfo.getId(), userInfo.getPassword());
				}
			}
		}

		// Removing first keeps repeated start commands from queuing several copies of
		// monitorStatus.
		mMainHandler.removeCallbacks(monitorStatus);
		mMainHandler.postDelayed(monitorStatus, 1000);
		return START_STICKY;
	}

	/**
	 * Unregisters the listeners, cancels any pending reconnect alarm and unregisters its receiver
	 * before closing the session.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		MessageBroadcastReceiver.mListeners.remove(this);
		BaseActivity.mListeners.remove(this);
		AlarmManager alarmMgr = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(mPAlarmIntent);
		unregisterReceiver(mAlarmReceiver);
		// 系统退出时关闭连接
		logout();
	}
	/**
	 * 重新登陆
	 */
	public void reLogin() {
		UserInfo userInfo = MyInfo.getUserInfo(this);
		Login(userInfo.getId(), userInfo.getPassword());
	}

	/**
	 * Returns without connecting when getNetworkState reports 0, and reports NETWORK_ERROR only
	 * while the app is in the foreground. An existing session is logged out first; if it still
	 * reports authenticated afterwards, only the presence is resent.
	 */
	public void Login(final String account, final String password) {

		if (NetUtil.getNetworkState(this) == 0) {// 当前是否有网络连接
			if (isAppOnForeground()) {
				connectionFailed(NETWORK_ERROR);
			}
			return;
		}
		if (mSmackable != null) {
			// 尝试关闭一次，为了彻底登陆
			mSmackable.logout();
			if (isAuthenticated()) {
				try {
					mSmackable.setStatusFromConfig();
				} catch (Exception e) {
				}
				return;
			} else if (mSmackable != null) {
				try {
					if (mSmackable.isConnect())
						mSmackable.setStatusFromConfig();
				} catch (Exception e) {
				}
			}
		}
		// Guards against a second concurrent attempt; the running thread clears the field in its
		// finally block.
		if (mConnectingThread != null) {
			L.i("a connection is still goign on!");
			return;
		}
		mConnectingThread = new Thread() {

			@Override
			public void run() {
				try {
					// Posted before SmackImpl is built, so the callback sees CONNECTING before the
					// result.
					postConnecting();
					mSmackable = new SmackImpl(MessageService.this);
					// login to the jabber server
					if (mSmackable.login(account, password)) {
						postConnectionSucceeded();
					} else {
						// login failed
						postConnectionFailed("连接失败");
						return;
					}
				} catch (XXException e) {
					e.printStackTrace();
					postConnectionFailed(LOGIN_FAILED);
				} finally {
					if (mConnectingThread != null) {
						synchronized (mConnectingThread) {
							mConnectingThread = null;
						}
					}
				}
			}
		};
		mConnectingThread.start();
	}

	/**
	 * Message code 1 runs showDialog on the thread that created the service, so setUI can be
	 * called from any thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showDialog();
				break;
			}
		}
	};

	public void setUI() {
		handler.sendEmptyMessage(1);
	}

	/**
	 * Logs out, stops the service, stores the login_out flag and broadcasts com.vellavel.login.
	 * onDestroy calls logout again, which only does work while the fields are still set.
	 */
	public void showDialog() {
		logout();
		stopSelf();
		SharedPreferences out = getSharedPreferences("out",
				Context.MODE_PRIVATE);
		out.edit().putBoolean("login_out", true).commit();
		Intent intent = new Intent();
		intent.setAction(Tool.ACTION_LOGIN);
		sendBroadcast(intent);
	}

	private Api api;

	/**
	 * 关闭连接线程
	 * 
	 */
	public boolean logout() {
		boolean isLogout = false;

		if (mConnectingThread != null) {
			synchronized (mConnectingThread) {
				try {
					mConnectingThread.interrupt();
					mConnectingThread.join(50);
				} catch (InterruptedException e) {
					L.e("doDisconnect: failed catching connecting thread");
				} finally {
					mConnectingThread = null;
				}
			}
		}
		if (mSmackable != null) {
			isLogout = mSmackable.logout();
			mSmackable = null;
		}
		// 不论是否在线
		connectionFailed(LOGOUT);
		return isLogout;
	}

	/**
	 * 发送状态
	 * 
	 */
	public int updateStatus(String pid) {
		int success = -1;
		if (mSmackable != null)
			success = mSmackable.updateStatus(pid);
		return success;
	}

	/**
	 * 发送消息
	 * 
	 * @param User
	 *            目标id
	 * @param pid
	 *            数据库id
	 * @param message
	 *            内容（文字）
	 * @param type
	 *            声音／图片／视频
	 * @param duration
	 *            视频时间(秒)
	 * @param title
	 *            描述（文字）
	 * @param lon
	 *            经度
	 * @param lat
	 *            纬度
	 * */
	public int sendMessage(String User, String message, String type,
			String pid, String duration, String title, double lat, double lon) {
		int success;
		if (mSmackable != null) {
			success = mSmackable.sendMessage(User, message, type, pid,
					duration, title, lat, lon, 0);
		} else {
			// 保存并等待重发
			SmackImpl.changeUploadOffStatus(getContentResolver(), pid, "2");
			success = -2;
		}
		return success;
	}

	/**
	 * 转发地理消息
	 * */
	public void sendLocationMessage(String jid, String message) {
		if (mSmackable != null) {
			mSmackable.sendLocationMessage(jid, message);
		}
	}

	/**
	 * Same as the eight-argument overload but passes the caller's time instead of 0.
	 */
	public int sendMessage(String User, String message, String type,
			String pid, String duration, String title, double lat, double lon,
			long time) {
		int success;
		if (mSmackable != null) {
			success = mSmackable.sendMessage(User, message, type, pid,
					duration, title, lat, lon, time);
		} else {
			// 保存并等待重发
			SmackImpl.changeUploadOffStatus(getContentResolver(), pid, "2");
			success = -2;
		}
		return success;
	}

	/**
	 * 发送消息
	 * @param lat 纬度
	 * @param lon 经度
	 * @param businessType
	 *            区分业务
	 * 
	 * @param User
	 *            目标id
	 * @param pid
	 *            数据库id
	 * @param message
	 *            内容（文字）
	 * @param type
	 *            声音／图片／视频
	 * @param duration
	 *            视频时间(秒)
	 * @param title
	 *            描述（文字）
	 * */
	public int sendMessage(String User, String message, String type,
			String pid, String duration, String title, double lat, double lon,
			long time, int businessType) {
		int success;
		if (mSmackable != null) {
			success = mSmackable.sendMessage(User, message, type, pid,
					duration, title, lat, lon, time, businessType);
		} else {
			// 保存并等待重发
			SmackImpl.changeUploadOffStatus(getContentResolver(), pid, "2");
			success = -2;
		}
		return success;
	}

	/**
	 * 重发
	 * */
	public int reSendMessage(String User, String message, String type,
			String pid, String duration, String title, double lat, double lon) {
		int result = -1;
		if (mSmackable != null) {
			result = mSmackable.sendMessage(User, message, type, pid,
					duration, title, lat, lon, 0);
		}
		return result;
	}

	/**
	 * 超时处理
	 * */
	public int reUpdateInfo(String jid) {
		int result = -1;
		if (mSmackable != null) {
			result = SmackImpl.changeUploadOffLineStatus(
					this.getContentResolver(), jid);
		}
		return result;
	}

	/**
	 * 加入暂停列表
	 * */
	public boolean addToPrivacyList(String jid, String name) {
		boolean isSuccess = false;
		if (mSmackable != null) {
			isSuccess = mSmackable.addToPrivacyList(jid, name);
		}
		return isSuccess;
	}

	/**
	 * 加入黑名单
	 * */
	public boolean addToPrivacyList(String jid) {
		boolean isSuccess = false;
		if (mSmackable != null) {
			isSuccess = mSmackable.addToPrivacyList(jid);
		}
		return isSuccess;
	}

	/**
	 * 从黑名单中删除移除名单
	 * */
	public boolean deleteFromPrivacyList(String jid) {
		boolean isSuccess = false;
		if (mSmackable != null) {
			isSuccess = mSmackable.deleteFromPrivacyList(jid);
		}
		return isSuccess;
	}

	/**
	 * 永久删除黑名单
	 * */
	public boolean deleteBlock(String jid, String name) {
		boolean isSuccess = false;
		if (mSmackable != null) {
			isSuccess = mSmackable.deleteBlock(jid, name);
		}
		return isSuccess;
	}

	/**
	 * Returns an empty list when there is no session.
	 */
	public List<String> getPrivacyList() {
		List<String> lists = new ArrayList<String>();
		if (mSmackable != null) {
			lists = mSmackable.getPrivacyList();
		}
		return lists;
	}

	/**
	 * Always yields a packet id: when authenticated, the id from SmackImpl.sendMessages; otherwise
	 * a new chat Message is built only for its packet id and stored offline with status "2".
	 */
	public String sendMessages(String user, String message,
			String sendType, String duration, String title, double lat,
			double lon, String messageStatus) {
		String pid;
		// 消息都用Chat
		if (mSmackable != null && mSmackable.isAuthenticated()) {
			pid = SmackImpl.sendMessages(user, message,
					sendType, duration, title, lat, lon,
					messageStatus);
		} else {
			// add to the database
			org.jivesoftware.smack.packet.Message newMessage = new org.jivesoftware.smack.packet.Message(
					user, org.jivesoftware.smack.packet.Message.Type.chat);
			SmackImpl.addChatMessageOffToDB(getContentResolver(), 1, user,
					message, 1, System.currentTimeMillis(),
					newMessage.getPacketID(), sendType, "2", duration,
					title, lat, lon, "", "");
			pid = newMessage.getPacketID();
		}
		return pid;
	}

	public boolean isAuthenticated() {
		return mSmackable != null ? mSmackable.isAuthenticated() : false;
	}

	public boolean isConnect() {
		return mSmackable != null ? mSmackable.isConnect() : false;
	}
	
	public void clearNotifications(String Jid) {
		clearNotification(Jid);
	}
	
	
	/**
	 * Hands the failure to the main thread, where connectionFailed changes state and may schedule
	 * an alarm.
	 */
	public void postConnectionFailed(final String reason) {
		mMainHandler.post(new Runnable() {
			public void run() {
				connectionFailed(reason);
			}
		});
	}

	public void setStatusFromConfig() {
		mSmackable.setStatusFromConfig();
	}

	public void addRosterItem(String user, String alias, String group) {
		try {
			mSmackable.addRosterItem(user, alias, group);
			// 是否需要存在服务器？
		} catch (XXException e) {
			T.showShort(this, e.getMessage());
			L.e("exception in addRosterItem(): " + e.getMessage());
		}
	}

	public boolean addFriends(String jid, String nickname) {
		return mSmackable == null ? false : mSmackable.addUser(jid, nickname);
	}

	public void addRosterGroup(String group) {
		mSmackable.addRosterGroup(group);
	}

	/**
	 * Returns false both when there is no session and when removal throws XXException.
	 */
	public boolean removeRosterItem(String user) {
		boolean success = false;
		try {
			if (mSmackable != null) {
				success = mSmackable.removeRosterItem(user);
				return success;
			}
		} catch (XXException e) {
			return success;
		}
		return success;
	}

	public void moveRosterItemToGroup(String user, String group) {
		try {
			mSmackable.moveRosterItemToGroup(user, group);
		} catch (XXException e) {
			T.showShort(this, e.getMessage());
			L.e("exception in moveRosterItemToGroup(): " + e.getMessage());
		}
	}

	public void renameRosterItem(String user, String newName) {
		try {
			mSmackable.renameRosterItem(user, newName);
		} catch (XXException e) {
			T.showShort(this, e.getMessage());
			L.e("exception in renameRosterItem(): " + e.getMessage());
		}
	}

	public void renameRosterGroup(String group, String newGroup) {
		mSmackable.renameRosterGroup(group, newGroup);
	}

	public void requestAuthorizationForRosterItem(String user) {
		mSmackable.requestAuthorizationForRosterItem(user);
	}

	/**
	 * Steps in order: mark DISCONNECTED; stop on LOGOUT; tell the callback; stop on a first login;
	 * cancel and stop without network; otherwise schedule a retry if credentials are stored and
	 * the "reconnect" preference (default true) is on.
	 */
	private void connectionFailed(String reason) {
		mConnectedState = DISCONNECTED;

		if (TextUtils.equals(reason, LOGOUT)) {
			// 如果是用户手动退出登录的,clean up
			// stop receiving reconnection
			if (mPAlarmIntent != null) {
				try {
					AlarmManager alarmMgr = (AlarmManager) this
							.getSystemService(Context.ALARM_SERVICE);
					alarmMgr.cancel(mPAlarmIntent);
				} catch (Exception e) {

				}
			}
			return;
		}

		if (mConnectionStatusCallback != null) {
			mConnectionStatusCallback.connectionStatusChanged(mConnectedState,
					reason);

			// Checked only inside the callback branch, so with no callback registered even a first
			// login goes on to schedule a retry.
			if (mIsFirstLoginAction) {
				// if this is the first login action, we should not alarm and
				// try to connect
				return;
			}
		}

		if (NetUtil.getNetworkState(this) == 0) {
			// 没有网络,无需登录
			if (mPAlarmIntent != null) {
				try {
					AlarmManager alarmMgr = (AlarmManager) this
							.getSystemService(Context.ALARM_SERVICE);
					alarmMgr.cancel(mPAlarmIntent);
					return;
				} catch (Exception e) {
				}
			}
			return;
		}

		UserInfo userInfo = MyInfo.getUserInfo(this);
		if (!TextUtils.isEmpty(userInfo.getId())
				&& !TextUtils.isEmpty(userInfo.getPassword())) {

			if (PreferenceUtils.getPrefBoolean(this,
					"reconnect", true)) {
				L.d("connectionFailed(): registering reconnect in "
						+ mReconnectTimeout + "s");

				AlarmManager alarmMgr = (AlarmManager) this
						.getSystemService(Context.ALARM_SERVICE);
				// RTC_WAKEUP fires even while the device sleeps; with a delay of 5 the alarm is
				// set 5 * 1000 = 5000 ms from now.
				alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ mReconnectTimeout * 1000, mPAlarmIntent);

				// Successive delays are 5, 10, 20, 40, 80, 160 and 320 s, then 600 s from then on,
				// until connectionSucceeded resets the delay to 5 s.
				mReconnectTimeout = mReconnectTimeout * 2;
				if (mReconnectTimeout > RECONNECT_MAXIMUM) {
					mReconnectTimeout = RECONNECT_MAXIMUM;
				}
			} else {
				// 不用再继续尝试连接
				// stop receiving reconnection
				try {
					if (mPAlarmIntent != null) {
						AlarmManager alarmMgr = (AlarmManager) this
								.getSystemService(Context.ALARM_SERVICE);
						alarmMgr.cancel(mPAlarmIntent);
					}
				} catch (Exception e) {

				}
			}
		} else {
			L.d("account = null || password = null");
		}
	}

	private void postConnectionSucceeded() {
		mMainHandler.post(new Runnable() {
			public void run() {
				connectionSucceeded();
			}
		});
	}

	/**
	 * Resetting to RECONNECT_AFTER makes the next failure start the backoff again at 5 s.
	 */
	private void connectionSucceeded() {
		mConnectedState = CONNECTED;
		mReconnectTimeout = RECONNECT_AFTER;
		if (mConnectionStatusCallback != null) {
			mConnectionStatusCallback.connectionStatusChanged(mConnectedState,
					"");
		}
	}

	private void postConnecting() {
		mMainHandler.post(new Runnable() {
			public void run() {
				connecting();
			}
		});
	}

	private void connecting() {
		mConnectedState = CONNECTING;
		if (mConnectionStatusCallback != null) {
			mConnectionStatusCallback.connectionStatusChanged(mConnectedState,
					"");
		}
	}

	/**
	 * Sound throttling state, read and written only under lock; it starts at construction time, so
	 * a message within 1 s of service creation plays no sound.
	 */
	long newMessageTime = System.currentTimeMillis();
	String lastJid = "";
	Object lock = new Object();

	/**
	 * Does nothing while the "ticker" preference (default true) is off. The sound is throttled:
	 * after a message from A, another from A 3 s later is silent (3000 is not over 5000), but one
	 * from B 3 s later plays (3000 > 1000).
	 */
	public void newMessage(final String from, final String message,
			final String id) {
		// 屏蔽消息通知
		boolean isNoDnD = PreferenceUtils.getPrefBoolean(this,
				"ticker", true);
		if (isNoDnD) {
			synchronized (lock) {
				long nowTime = System.currentTimeMillis();
				int maxTime;
				if (lastJid.equals(from)) {
					// 如果是同一个联系人发来的消息的话，间隔时间不少于5秒
					maxTime = 5000;
				} else {
					// 默认1秒
					maxTime = 1000;
				}
				if ((nowTime - newMessageTime) > maxTime) {
					MediaPlayer player = MediaPlayer.create(this,
							R.raw.office);
					// Each sound gets its own MediaPlayer, released when playback finishes.
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					if (!player.isPlaying()) {
						player.start();
					}
					newMessageTime = nowTime;
					lastJid = from;
				}
			}
			// The notification step is not throttled and runs on the main thread, only while the
			// app is not in the foreground.
			mMainHandler.post(new Runnable() {
				public void run() {
					if (!isAppOnForeground()) {
						String fromName = CommonUtil.systemUserConfig(from);
						if (StringUtils.isNullOrEmpty(fromName)) {
						}
						// The fourth argument is true when no bound client registered this
						// sender's address as its data string.
						notifyClient(from, fromName, message,
								!mIsBoundTo.contains(from), id);
					}
				}
			});
		}
	}

	/**
	 * A session object that is no longer authenticated is treated as a dropped connection, which
	 * enters the reconnect path.
	 */
	public void rosterChanged() {
		if (mSmackable != null
				&& !mSmackable.isAuthenticated()) {
			L.i("rosterChanged(): disconnected without warning");
			connectionFailed(DISCONNECTED_WITHOUT_WARNING);
		}
	}

	/**
	 * Alarm handler that retries the login when reconnect is enabled, the service is still
	 * DISCONNECTED and credentials are stored.
	 */
	private class ReconnectAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent i) {
			L.d("Alarm received.");
			if (!PreferenceUtils.getPrefBoolean(MessageService.this,
					"reconnect", true)) {
				return;
			}

			// Also skips when the state is CONNECTING, so an attempt already under way is not
			// repeated.
			if (mConnectedState != DISCONNECTED) {
				L.d("Reconnect attempt aborted: we are connected again!");
				return;
			}

			UserInfo userInfo = MyInfo.getUserInfo(MessageService.this);
			if (!TextUtils.isEmpty(userInfo.getId())
					&& !TextUtils.isEmpty(userInfo.getPassword())) {
				Login(userInfo.getId(),userInfo.getPassword());
			} else {
				L.d("account = null || password = null");
			}
		}
	}

	public void addInfo() {
	}

	public void updateServiceNotification(String message) {

	}

	/**
	 * 判断app是否运行在前台
	 */
	public boolean isAppOnForeground() {
		List<ActivityManager.RunningTaskInfo> taskInfos = mActivityManager
				.getRunningTasks(1);

		if (taskInfos.size() > 0
				&& TextUtils.equals(MessageService.this.getPackageName(),
						taskInfos.get(0).topActivity.getPackageName())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Without network it reports NETWORK_ERROR; with an authenticated session it resends presence;
	 * otherwise it logs in if credentials exist and reconnect is enabled.
	 */
	@Override
	public void onNetChange() {

		if (NetUtil.getNetworkState(MessageService.this) == 0) {
			connectionFailed(NETWORK_ERROR);
			return;
		} else if (isAuthenticated()) {
			if (mSmackable != null) {
				mSmackable.setStatusFromConfig();
			}
		} else {
			// 未登录时进行登录操作
			UserInfo userInfo = MyInfo.getUserInfo(MessageService.this);
			if (!TextUtils.isEmpty(userInfo.getId())
					&& !TextUtils.isEmpty(userInfo.getPassword())
					&& PreferenceUtils.getPrefBoolean(MessageService.this,
							"reconnect", true)) {
				Login(userInfo.getId(), userInfo.getPassword());
			}
		}
	}

	long newMapMessageTime = System.currentTimeMillis();
	String lastMapJid = "";
	Object lockMap = new Object();
	SharedPreferences lat_lon;

	/**
	 * Resume runs the check at once, while pause waits 1 s so that moving between the app's own
	 * activities does not look like leaving the app.
	 */
	@Override
	public void activityOnResume() {
		L.i("activity onResume ...");
		mMainHandler.post(monitorStatus);
	}

	@Override
	public void activityOnPause() {
		L.i("activity onPause ...");
		mMainHandler.postDelayed(monitorStatus, 1000);
	}

	/**
	 * Drops queued copies of itself, then updates the service notification when in the background
	 * or calls stopForeground(true) when in the foreground; exceptions are only printed.
	 */
	Runnable monitorStatus = new Runnable() {

		@Override
		public void run() {
			try {
				L.i("monitorStatus is running... "
						+ MessageService.this.getPackageName());
				mMainHandler.removeCallbacks(monitorStatus);

				if (!isAppOnForeground()) {
					L.i("app run in background...");
					// 更新通知消息
					updateServiceNotification(getString(R.string.app_name));
				} else {
					stopForeground(true);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}

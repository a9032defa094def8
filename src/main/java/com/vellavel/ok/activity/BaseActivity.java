/*
 * Provides shared setup for its subclasses: a translucent, tinted status bar, analytics hooks, an
 * Api instance, a MessageService binding, and two receivers that show and dismiss a re-login
 * dialog. A login broadcast reaches every live instance, so each one shows its own dialog. Either
 * dialog button sends the cancel broadcast, which closes them all together. Everything set up in
 * onCreate is released in onDestroy, and the static listener list is notified on each resume and
 * pause.
 */
package com.vellavel.ok.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.L;
import com.umeng.analytics.MobclickAgent;
import com.vellavel.ok.R;
import com.vellavel.ok.entity.UserInfo;
import com.vellavel.ok.record.Api;
import com.vellavel.ok.service.MessageService;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.tool.NetUtil;
import com.vellavel.ok.tool.Tool;
import com.vellavel.ok.view.SystemBarTintManager;

import java.util.ArrayList;

public class BaseActivity extends FragmentActivity implements
		View.OnClickListener {
	/**
	 * Static, so one list is shared by all activities, and every BaseActivity's onResume and
	 * onPause calls each handler in it.
	 */
	public static ArrayList<BackPressHandler> mListeners = new ArrayList<BaseActivity.BackPressHandler>();

	public interface BackPressHandler {
		public void activityOnResume();

		public void activityOnPause();
	}

	ProgressDialog dialog;
	ReceiveBroadCast receiveBroadCast;
	ReceiveBroadCastCancel cancelReceiveBroadCast;
	AlertDialog dlg;
	Api api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses such as AboutUsActivity call super.onCreate first and then set their own
		// layout, which replaces this one.
		setContentView(R.layout.public_top);
		MobclickAgent.onError(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setTintColor(getResources()
				.getColor(R.color.login_text));

		api = Api.newInstance();

		receiveBroadCast = new ReceiveBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Tool.ACTION_LOGIN);
		// Each registration here is undone in onDestroy, and the two must stay paired or the
		// receiver leaks.
		registerReceiver(receiveBroadCast, filter);

		cancelReceiveBroadCast = new ReceiveBroadCastCancel();
		IntentFilter filterCancel = new IntentFilter();
		filterCancel.addAction(Tool.ACTION_LOGIN_CANCEL);
		registerReceiver(cancelReceiveBroadCast, filterCancel);

		// Binding is asynchronous, so messageService stays null until onServiceConnected runs.
		bindXMPPService();
	}

	public void onBack(View view) {
		this.finish();
	}

	/**
	 * Null before the connection is made and after it drops, and the re-login button handler
	 * depends on it being set.
	 */
	public MessageService messageService;

	ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			messageService = ((MessageService.MessageBinder) service)
					.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			messageService.unRegisterConnectionStatusCallback();
			messageService = null;
		}
	};

	private void unbindXMPPService() {
		try {
			// unbindService throws IllegalArgumentException when the connection is not bound. The
			// exception is caught and logged so onDestroy still goes on to unregister the
			// receivers.
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			L.e("Service wasn't bound!");
		}
	}

	/**
	 * <p>
	 * Bind Service
	 */
	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, MessageService.class);
		bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public class ReceiveBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			setReLoginWindowAlert();
		}
	}

	public class ReceiveBroadCastCancel extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (dlg != null) {
				dlg.dismiss();
			}
		}
	}

	public void setReLoginWindowAlert() {
		// Each login broadcast builds a new dialog and overwrites dlg, and the cancel receiver
		// dismisses only the one last stored. The dialog is not cancelable, so one of the two
		// buttons must be pressed.
		dlg = new AlertDialog.Builder(this).create();
		dlg.setCancelable(false);
		dlg.show();
		Window window = dlg.getWindow();

		// 设置窗口里的内容,置入自定义的布局文件
		window.setContentView(R.layout.re_login);

		TextView ok = (TextView) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();

				// 发送广播，关闭登陆对话框
				Intent intentCancelDig = new Intent();
				intentCancelDig.setAction(Tool.ACTION_LOGIN_CANCEL);
				sendBroadcast(intentCancelDig);

				// 发送关闭广播
				Intent intentClose = new Intent();
				// The value 1 travels with the close broadcast, and its meaning is up to whatever
				// receives Tool.CLOSE_ACTIVITY.
				intentClose.putExtra("code", 1);
				intentClose.setAction(Tool.CLOSE_ACTIVITY);
				sendBroadcast(intentClose);
			}
		});

		TextView re_login = (TextView) window.findViewById(R.id.re_login);
		re_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 发送广播，关闭登陆对话框
				Intent intentCancelDig = new Intent();
				intentCancelDig.setAction(Tool.ACTION_LOGIN_CANCEL);
				sendBroadcast(intentCancelDig);

				dlg.dismiss();
				int network = NetUtil.getNetworkState(BaseActivity.this);
				if (network != 0) {
					// 登陆
					if (!messageService.isAuthenticated()) {
						UserInfo userInfo = MyInfo.getUserInfo(BaseActivity.this);
						String usr = userInfo.getId();
						String password = userInfo.getPassword();
						messageService.Login(usr, password);
					}
				} else {
					MyInfo.showToast(BaseActivity.this,
							getResources().getString(R.string.no_network));
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		if (mListeners.size() > 0) {
			for (BackPressHandler listener : mListeners)
				listener.activityOnResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

		if (mListeners.size() > 0) {
			for (BackPressHandler listener : mListeners)
				listener.activityOnPause();
		}
	}

	@Override
	public void onClick(View view) {
		// Subclasses that register this activity as a click listener get close_image handled here,
		// and all other ids are ignored.
		switch (view.getId()) {
		case R.id.close_image:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the binding and both receiver registrations made in onCreate.
		unbindXMPPService();
		unregisterReceiver(receiveBroadCast);
		unregisterReceiver(cancelReceiveBroadCast);
	}
}

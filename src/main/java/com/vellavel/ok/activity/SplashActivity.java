/*
 * Splash screen that chooses the first real screen and, alongside, fetches server path settings.
 * onCreate starts a signed POST through getUserPath, whose reply goes to Api.getPath. Then init
 * reads stored user info and preference flags and queues one delayed message on mHandler. After
 * one second the handler opens chat, login, register or guide and finishes the splash, without
 * waiting for the POST. init also sends a launcher shortcut request once, tracked by a preference
 * flag.
 */
package com.vellavel.ok.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.vellavel.ok.R;
import com.vellavel.ok.entity.UserInfo;
import com.vellavel.ok.record.Api;
import com.vellavel.ok.record.Constants;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.tool.PreferenceUtils;
import com.vellavel.ok.tool.RandomStringGenerator;
import com.vellavel.ok.tool.Signature;
import com.vellavel.ok.tool.Tool;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class SplashActivity extends Activity {

	/**
	 * Delay for every navigation message: 1000 ms, so the splash layout shows for about one
	 * second.
	 */
	private static final long SPLASH_DELAY_MILLIS = 1000;

	private static final String SHAREDPREFERENCES_NAME = "first_pref";

	/**
	 * Preferences file "out"; its "login_out" flag sends a user with saved credentials to the
	 * login screen instead of straight into chat.
	 */
	SharedPreferences out;

	/**
	 * Message codes for mHandler; each maps to one go* method in handleMessage.
	 */
	private static final int GO_HOME = 1000;

	private static final int GO_REGISTER = 1001;

	private static final int GO_LOGIN = 1002;

	private static final int GO_GUIDE = 1003;

	/**
	 * Read from "first_pref" in init and defaults to true when the key was never written, so a
	 * fresh install opens the guide.
	 */
	boolean isFirstIn = false;

	String jid = "", passwords = "";

	SharedPreferences preferencesShortCut;

	private Api api;

	/**
	 * Bound to the looper of the thread that builds the activity, so the go* methods run on the UI
	 * thread once the delay ends; unknown codes do nothing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME:
				goHome();
				break;
			case GO_REGISTER:
				goRegister();
				break;
			case GO_LOGIN:
				goLogin();
				break;
			case GO_GUIDE:
				goGuide();
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		MobclickAgent.onError(this);
		api = Api.newInstance();
		// The server request starts before init schedules navigation, but only the fixed delay
		// decides when navigation happens, not the reply.
		getUserPath();
		init();
	}

	private void init() {

		SharedPreferences preferences = getSharedPreferences(
				SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		// 取得相应的值，如果没有该值，说明还未写入，用true作为默认值
		isFirstIn = preferences.getBoolean("isFirstIn", true);
		out = this.getSharedPreferences("out", Context.MODE_PRIVATE);

		// Routing: id and password both non-empty goes to login if login_out is true, else chat;
		// either one empty goes to login; no stored user goes to the guide on first run, register
		// otherwise.
		UserInfo userInfo = MyInfo.getUserInfo(this);
		if (userInfo != null && userInfo.getId() != null
				&& userInfo.getPassword() != null) {
			jid = userInfo.getId();
			passwords = userInfo.getPassword();
			if (!"".equals(jid) && !"".equals(passwords)) {
				if (out.getBoolean("login_out", false)) {
					mHandler.sendEmptyMessageDelayed(GO_LOGIN,
							SPLASH_DELAY_MILLIS);
				} else {
					mHandler.sendEmptyMessageDelayed(GO_HOME,
							SPLASH_DELAY_MILLIS);
				}
			} else {
				if (out.getBoolean("login_out", false)) {
					mHandler.sendEmptyMessageDelayed(GO_LOGIN,
							SPLASH_DELAY_MILLIS);
				} else {

					mHandler.sendEmptyMessageDelayed(GO_LOGIN,
							SPLASH_DELAY_MILLIS);
				}
			}
		} else {
			if (!isFirstIn) {
				mHandler.sendEmptyMessageDelayed(GO_REGISTER,
						SPLASH_DELAY_MILLIS);
			} else {
				mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
			}
		}
		// Runs on every launch after the message is queued, but only broadcasts the first time.
		addShortcutToDesktop();
	}

	/**
	 * Each go* method finishes the splash after starting its target, so Back from the next screen
	 * does not return here.
	 */
	private void goHome() {
		Intent mIntent = new Intent(SplashActivity.this, ChatActivity.class);
		SplashActivity.this.startActivity(mIntent);
		SplashActivity.this.finish();
	}

	private void goRegister() {
		Intent mIntent = new Intent(SplashActivity.this,
				RegisterActivity1.class);
		SplashActivity.this.startActivity(mIntent);
		SplashActivity.this.finish();
	}

	private void goLogin() {
		Intent mIntent = new Intent(SplashActivity.this, LoginActivity.class);
		SplashActivity.this.startActivity(mIntent);
		SplashActivity.this.finish();
	}

	private void goGuide() {
		Intent mIntent = new Intent(SplashActivity.this, GuideActivity.class);
		SplashActivity.this.startActivity(mIntent);
		SplashActivity.this.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Asks the launcher for a home-screen shortcut that reopens this activity. The "short_cut"
	 * flag is set right after the broadcast, so later launches skip it even if the launcher added
	 * nothing.
	 */
	private void addShortcutToDesktop() {
		preferencesShortCut = getSharedPreferences("short_cuts",
				Context.MODE_PRIVATE);
		boolean shortCut = preferencesShortCut.getBoolean("short_cut", false);
		if (!shortCut) {
			Intent shortcutintent = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			shortcutintent.putExtra("duplicate", false); // 不允许重复创建

			ComponentName comp = new ComponentName(getPackageName(),
					"com.vellavel.ok.activity." + "SplashActivity");

			shortcutintent
					.putExtra(
							Intent.EXTRA_SHORTCUT_INTENT,
							new Intent(Intent.ACTION_MAIN).setComponent(comp));// 快捷方式的动作
			shortcutintent.putExtra(
					Intent.EXTRA_SHORTCUT_NAME,
					getString(com.vellavel.ok.R.string.app_name));// 快捷方式的标题
			Parcelable icon = ShortcutIconResource.fromContext(this,
					com.vellavel.ok.R.drawable.logo); // 快捷方式的图标
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			sendBroadcast(shortcutintent);
			preferencesShortCut.edit().putBoolean("short_cut", true).commit();

		}
	}

	/**
	 * Sends version, platform, user number and a 32-character nonce, plus a sign that
	 * Signature.getSign computes over a map of the same five pairs and the key from Tool.getKey.
	 * The map and params must stay in step, or the signature covers different data than is sent.
	 */
	private void getUserPath() {
		AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
		// Base URL is the "api_url" preference, or the built-in default when it is unset, followed
		// by Constants.SYSTEMPATH.
		String mUrl = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + Constants.SYSTEMPATH;
		RequestParams params = new RequestParams();
		params.put("ver", 1);
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		params.put("userNo", MyInfo.getNo(this));
		String nonce = RandomStringGenerator.getRandomStringByLength(32);
		params.put("nonce", nonce);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ver", 1);
		map.put("platVer", Tool.getVersionCode(this));
		map.put("plat", 1);
		map.put("userNo", MyInfo.getNo(this));
		map.put("nonce", nonce);
		String sign = Signature.getSign(map,
				Tool.getKey(getApplicationContext()));
		params.put("sign", sign);
		mAsyncHttpClient.post(mUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] _response) {
				// The raw body is decoded with the platform default charset and handed to
				// Api.getPath with this activity as context.
				api.getPath(SplashActivity.this, new String(_response));
			}

			// On failure nothing is stored, and the splash still navigates on its timer.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] _response, Throwable error) {
			}
		});
	}
}

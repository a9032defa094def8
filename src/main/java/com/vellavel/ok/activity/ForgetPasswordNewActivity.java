/*
 * Lets a user set a new password with a verification code sent to the mobile number passed in the
 * intent. The screen opens with a 60-second resend countdown, and when it runs out the text-code
 * button is replaced by a voice-code button. onClick validates input and checks the network before
 * one of three POSTs to the configured API base: request a text code, request a voice code after a
 * confirm dialog, or reset the password. Every response handler dismisses the shared progress
 * dialog, and a successful reset opens the login screen, sends a close broadcast and finishes.
 */
package com.vellavel.ok.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.vellavel.ok.R;
import com.vellavel.ok.entity.JsonValues;
import com.vellavel.ok.record.Api;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.tool.NetUtil;
import com.vellavel.ok.tool.PreferenceUtils;
import com.vellavel.ok.tool.RegularVerifier;
import com.vellavel.ok.tool.Tool;
import com.vellavel.ok.view.MyProgressDialog;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

/**
 * 找回密码
 */
public class ForgetPasswordNewActivity extends BaseActivity {
	TextView close_text,confirm,help;
	TextView get_sms_code,get_voice_sms_code;
	EditText smsCodeEditText,passwordEditText;
	/**
	 * Shared progress dialog. Each request assigns it just before posting and its handlers dismiss
	 * it, so only the most recent dialog is tracked.
	 */
	ProgressDialog smsCodedialog;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Keeps the count of successful voice-code requests under the key "times", so it survives
	 * leaving and reopening the screen.
	 */
	SharedPreferences voiceSmsCodePreferences;
	/**
	 * Seconds left in the countdown. The timer thread writes it, and it is -1 until startCount
	 * runs.
	 */
	int count = -1;
	
	/**
	 * Both fields are overwritten in onCreate from intent extras, so a missing extra leaves them
	 * null rather than empty.
	 */
	String mobile="",userNo="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.reset_forget_password);
		mobile = getIntent().getStringExtra("mobile");
		userNo = getIntent().getStringExtra("userNo");
		voiceSmsCodePreferences = getSharedPreferences("sms_code_voice",MODE_PRIVATE);
		initViews();
		// Every response handler parses its body with api, so it has to be set before any button
		// can send a request.
		api = Api.newInstance();
	}
	private void initViews(){
		close_text = (TextView) findViewById(R.id.close_text);
		close_text.setText("找回密码");
		smsCodeEditText = (EditText) findViewById(R.id.sms_code);
		passwordEditText = (EditText) findViewById(R.id.new_password);
		get_sms_code = (TextView) findViewById(R.id.get_sms_code);
		get_sms_code.setOnClickListener(this);
		get_voice_sms_code = (TextView) findViewById(R.id.get_voice_sms_code);
		get_voice_sms_code.setOnClickListener(this);
		confirm = (TextView) findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		help = (TextView) findViewById(R.id.help);
		help.setOnClickListener(this);
		
		// get_sms_code must already be assigned here, because the first timer tick writes to it
		// straight away.
		startCount(60);
	}
	// 倒计时结束后隐藏短信验证码按钮，显示语音验证码按钮
	public void startCount(int seconds){
		count = seconds;
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if (count>0) {
					// The runnable runs later on the UI thread, after count-- has already changed
					// the field, so the value is copied into a final local first.
					final int left = count;
					runOnUiThread(new Runnable() {
						public void run() {
							get_sms_code.setText("重发验证码( "+ left + " )");
							get_sms_code.setTextColor(getResources().getColor(R.color.date_car_item_place));
						}
					});
				}else {
					runOnUiThread(new Runnable() {
						public void run() {
							get_sms_code.setVisibility(View.GONE);
							get_voice_sms_code.setVisibility(View.VISIBLE);
							// Without this cancel, the swap branch would run again every second.
							if (timer!=null) {
								timer.cancel();	
							}
						}
					});
				}
				count--;
			}
		};
		// A delay of 0 and a period of 1000 ms mean the first label appears at once.
		timer.schedule(timerTask, 0, 1000);
	}
	
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.help:
			Intent intent = new Intent(this,HelpSmsCodeActivity.class);
			startActivity(intent);
			break;
		case R.id.confirm:
			// The checks run in order: code present, password present, then length 6 to 16 and
			// RegularVerifier. The first failure shows a toast and breaks without any network
			// call.
			if ("".equals(smsCodeEditText.getText().toString())) {
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
				break;
			}
			if ("".equals(passwordEditText.getText().toString())) {
				Toast.makeText(ForgetPasswordNewActivity.this,
						"请输入新的密码！", Toast.LENGTH_SHORT).show();
				break;
			}
			// The length is checked on the raw text: 6 characters pass, 5 or 17 fail, before the
			// character check runs.
			if (passwordEditText.getText().toString().length() < 6
					|| passwordEditText.getText().toString().length() > 16
					|| !RegularVerifier
							.checkPassword(passwordEditText.getText()
									.toString())) {
				Toast.makeText(
						this,
						"密码这个事要严谨，请输入6~16个非特殊英文字符或数字",
						Toast.LENGTH_SHORT).show();
				break;
			}
			// A network state of 0 counts as offline. The dialog is created before the request so
			// the handlers can dismiss it.
			if (NetUtil.getNetworkState(this) != 0) {
				smsCodedialog = MyProgressDialog.getProgressDialog(this);
				resetPassword();
			} else {
				MyInfo.showToast(this,
						getResources().getString(R.string.no_network));
			}
			break;
		case R.id.get_sms_code:
			if (NetUtil.getNetworkState(this) != 0) {
				smsCodedialog = MyProgressDialog.getProgressDialog(this);
				getSmsCodePost(mobile);
			} else {
				MyInfo.showToast(this,
						getResources().getString(R.string.no_network));
			}
			break;
		case R.id.get_voice_sms_code:
			if (NetUtil.getNetworkState(this) != 0) {
				// A voice code is only requested from the confirm dialog's ok button, not directly
				// from this click.
				showDialog();
			} else {
				MyInfo.showToast(this,
						getResources().getString(R.string.no_network));
			}
			break;
		default:
			break;
		}
	}
	public void showDialog(){
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 用自定义布局作为对话框内容
		window.setContentView(R.layout.phone_voice_smscode_alert_dialog);
		TextView ok = (TextView) window.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				smsCodedialog = MyProgressDialog.getProgressDialog(ForgetPasswordNewActivity.this);
				getVoiceSmsCodePost(mobile);
			}
		});
	}
	
	/**
	 * Calls the same endpoint as getSmsCodePost but with smsType 2 instead of 1. The base URL
	 * comes from the "api_url" preference, with a built-in default.
	 */
	private void getVoiceSmsCodePost(final String mobile) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + "okws/user/sendValidCode/V1?";
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("smsType", 2);
		params.put("ver", 1);
		params.put("platVer",Tool.getVersionCode(this));
		params.put("plat",1);
		params.put("bType", 2);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					if (smsCodedialog != null && smsCodedialog.isShowing()) {
						smsCodedialog.dismiss();
					}
					JsonValues jsonValues = api.getPublic(new String(responseBody));
					// A request counts as successful only when both code and eCode are 0.
					// Otherwise the server's message is shown.
					if (jsonValues.getCode() == 0 && jsonValues.geteCode() == 0) {
						// Successive successes raise the stored times from 0 to 1, 2 and then 3.
						// On the fourth success times reads 3, so the help link is shown, the
						// voice button is hidden, and the counter stays at 3.
						int times = voiceSmsCodePreferences.getInt("times", 0);
						if (times == 3) {
							help.setVisibility(View.VISIBLE);
							get_voice_sms_code.setVisibility(View.GONE);
						}else {
							voiceSmsCodePreferences.edit().putInt("times",times+1).commit();
						}
					} else {
						Toast.makeText(ForgetPasswordNewActivity.this,
								jsonValues.getMsg(), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// Any exception while reading the response gets the same toast as a network
					// failure.
					e.printStackTrace();
					if (smsCodedialog != null && smsCodedialog.isShowing()) {
						smsCodedialog.dismiss();
					}
					Toast.makeText(ForgetPasswordNewActivity.this,
							"获取失败验证码，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (smsCodedialog != null && smsCodedialog.isShowing()) {
					smsCodedialog.dismiss();
				}
				Toast.makeText(ForgetPasswordNewActivity.this, "获取失败验证码，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Sends userNo, the new password and the typed code, read from the fields when called; mobile
	 * is not sent.
	 */
	private void resetPassword() {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + "okws/user/resetPwd/V1";
		RequestParams params = new RequestParams();
		params.put("userNo", userNo);
		params.put("pwd", passwordEditText.getText().toString());
		params.put("smsCode", smsCodeEditText.getText().toString());
		params.put("ver", 1);
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					if (smsCodedialog != null && smsCodedialog.isShowing()) {
						smsCodedialog.dismiss();
					}
					JsonValues jsonValues = api.getPublic(new String(responseBody));
					if (jsonValues.getCode() == 0 && jsonValues.geteCode() == 0) {
						// The login screen receives mobile, the new password and userNo.
						Intent intent = new Intent(ForgetPasswordNewActivity.this, LoginActivity.class);
						intent.putExtra("mobile", mobile);
						intent.putExtra("password", passwordEditText.getText().toString());
						intent.putExtra("userNo", userNo);
						startActivity(intent);
						
						Intent intentClose = new Intent();
						// Sends Tool.CLOSE_FORGET_PASSWORD to receivers registered for that
						// action; this screen closes itself with finish().
						intentClose.setAction(Tool.CLOSE_FORGET_PASSWORD);
						sendBroadcast(intentClose);
						ForgetPasswordNewActivity.this.finish();
					} else {
						Toast.makeText(ForgetPasswordNewActivity.this,
								jsonValues.getMsg(), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (smsCodedialog != null && smsCodedialog.isShowing()) {
						smsCodedialog.dismiss();
					}
					Toast.makeText(ForgetPasswordNewActivity.this,
							"获取失败验证码，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (smsCodedialog != null && smsCodedialog.isShowing()) {
					smsCodedialog.dismiss();
				}
				Toast.makeText(ForgetPasswordNewActivity.this, "获取失败验证码，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Requests a text code (smsType 1). Only success restarts the 60-second countdown; on an error
	 * the current button state is left as it is.
	 */
	private void getSmsCodePost(String mobile) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + "okws/user/sendValidCode/V1?";
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("smsType", 1);
		params.put("ver", 1);
		params.put("platVer",Tool.getVersionCode(this));
		params.put("plat",1);
		params.put("bType", 2);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					if (smsCodedialog != null && smsCodedialog.isShowing()) {
						smsCodedialog.dismiss();
					}
					JsonValues jsonValues = api.getPublic(new String(responseBody));
					if (jsonValues.getCode() == 0 && jsonValues.geteCode() == 0) {
						startCount(60);
					} else {
						Toast.makeText(ForgetPasswordNewActivity.this,
								jsonValues.getMsg(), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (smsCodedialog != null && smsCodedialog.isShowing()) {
						smsCodedialog.dismiss();
					}
					Toast.makeText(ForgetPasswordNewActivity.this,
							"获取失败验证码，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (smsCodedialog != null && smsCodedialog.isShowing()) {
					smsCodedialog.dismiss();
				}
				Toast.makeText(ForgetPasswordNewActivity.this, "获取失败验证码，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	protected void onPause() {
		super.onPause();
		// Paired with onResume so the analytics agent sees each period the screen is in the
		// foreground.
		MobclickAgent.onPause(this);
	}
	
	protected void onResume() {
		super.onResume();
		 MobclickAgent.onResume(this);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Stops the task from posting updates to views after the screen is destroyed.
		if (timer != null) {
			timer.cancel();
		}
	}
}

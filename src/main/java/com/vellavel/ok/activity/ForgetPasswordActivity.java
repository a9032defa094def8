/*
 * First step of password recovery: it checks the typed mobile number, asks the server for the user
 * behind it, then asks for a verification code and opens ForgetPasswordNewActivity with the mobile
 * and the user id. The two requests are chained: getUserInfo starts getSmsCodePost only when both
 * code and eCode are 0. The progress dialog opened in onClick stays up across both requests until
 * one of them ends, fails or throws. This screen stays on the back stack until the
 * CLOSE_FORGET_PASSWORD broadcast finishes it, so the receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.vellavel.ok.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vellavel.ok.R;
import com.vellavel.ok.entity.JsonValues;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.tool.NetUtil;
import com.vellavel.ok.tool.PreferenceUtils;
import com.vellavel.ok.tool.RandomStringGenerator;
import com.vellavel.ok.tool.RegularVerifier;
import com.vellavel.ok.tool.Signature;
import com.vellavel.ok.tool.Tool;
import com.vellavel.ok.view.MyProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 找回密码第一步：输入手机号，查询用户并发送验证码，然后进入ForgetPasswordNewActivity
 */
public class ForgetPasswordActivity extends BaseActivity {
	TextView close_text, next;
	EditText phoneEditText;
	/**
	 * Created in onClick just before the first request and shared by both requests' handlers; it
	 * is null until the first valid tap.
	 */
	ProgressDialog smsCodedialog;
	ReceiveBroadCastClose receiveBroadCastClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		close_text = (TextView) findViewById(R.id.close_text);
		close_text.setText("找回密码");
		phoneEditText = (EditText) findViewById(R.id.mobile);
		next = (TextView) findViewById(R.id.next);
		next.setOnClickListener(this);
		// 第二步完成后关闭本界面
		receiveBroadCastClose = new ReceiveBroadCastClose();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Tool.CLOSE_FORGET_PASSWORD);
		registerReceiver(receiveBroadCastClose, filter);
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.next:
			String mobile = phoneEditText.getText().toString();
			// The checks run in order: empty, then format, then network; only the network branch
			// shows the dialog and sends anything.
			if ("".equals(mobile)) {
				Toast.makeText(this, "请输入电话号码", Toast.LENGTH_SHORT).show();
			} else if (!RegularVerifier.checkMobilePhone(mobile)) {
				Toast.makeText(this, "请输入正确的电话号码", Toast.LENGTH_SHORT).show();
			} else if (NetUtil.getNetworkState(this) != 0) {
				smsCodedialog = MyProgressDialog.getProgressDialog(this);
				getUserInfo(mobile);
			} else {
				MyInfo.showToast(this, getResources().getString(R.string.no_network));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Every end of both requests calls this, so it may run more than once; a dialog that is
	 * already gone is left alone.
	 */
	private void dismissDialog() {
		if (smsCodedialog != null && smsCodedialog.isShowing()) {
			smsCodedialog.dismiss();
		}
	}

	private void getUserInfo(final String mobile) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + "okws/user/getUserInfo/V1";
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("ver", 1);
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		// The same fields and the same nonce go into params and into map, and the sign is computed
		// from the map with the app key, so a field added to one and not the other would send a
		// sign that no longer matches the sent fields.
		String nonce = RandomStringGenerator.getRandomStringByLength(32);
		params.put("nonce", nonce);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("mobile", mobile);
		map.put("ver", 1);
		map.put("platVer", Tool.getVersionCode(this));
		map.put("plat", 1);
		map.put("nonce", nonce);
		String sign = Signature.getSign(map, Tool.getKey(getApplicationContext()));
		params.put("sign", sign);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				try {
					JsonValues jsonValues = api.getUserInfo(mobile, new String(response));
					// Both codes must be 0; the user's id then becomes the userNo for the next
					// step, and the dialog is left open for that request.
					if (jsonValues.getCode() == 0 && jsonValues.geteCode() == 0) {
						getSmsCodePost(mobile, jsonValues.getUserInfo().getId());
					} else {
						dismissDialog();
						MyInfo.showToast(ForgetPasswordActivity.this, jsonValues.getMsg());
					}
				} catch (Exception e) {
					e.printStackTrace();
					dismissDialog();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				dismissDialog();
				MyInfo.showToast(ForgetPasswordActivity.this,
						getResources().getString(R.string.load_failure));
			}
		});
	}

	private void getSmsCodePost(final String mobile, final String userNo) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + "okws/user/sendValidCode/V1?";
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("smsType", 1);
		params.put("ver", 1);
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		params.put("bType", 2);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The dialog closes here whatever the answer, because this is the last request of
				// the step.
				dismissDialog();
				try {
					JsonValues jsonValues = api.getPublic(new String(responseBody));
					if (jsonValues.getCode() == 0 && jsonValues.geteCode() == 0) {
						Intent intent = new Intent(ForgetPasswordActivity.this,
								ForgetPasswordNewActivity.class);
						intent.putExtra("mobile", mobile);
						intent.putExtra("userNo", userNo);
						// This screen is not finished here; it goes only when
						// ReceiveBroadCastClose handles the close broadcast.
						startActivity(intent);
					} else {
						Toast.makeText(ForgetPasswordActivity.this,
								jsonValues.getMsg(), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ForgetPasswordActivity.this,
							"获取失败验证码，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				dismissDialog();
				Toast.makeText(ForgetPasswordActivity.this, "获取失败验证码，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Registered in onCreate for CLOSE_FORGET_PASSWORD; any such broadcast finishes this screen.
	 */
	public class ReceiveBroadCastClose extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiveBroadCastClose);
	}
}

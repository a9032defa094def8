/*
 * Collects a nickname, mobile number, password and invite code for sign-up and checks them
 * locally. It then makes two chained POST requests: the invite code is checked first, and only if
 * that succeeds is an SMS code requested. After the SMS request succeeds, the entered values go as
 * extras to SmsCodeActivity. The progress dialog in smsCodedialog is created before the chain
 * starts, and every exit path of both requests dismisses it. Focus on each input posts a delayed
 * scroll, and a Tool.CLOSE_REGISTER broadcast, registered in onCreate and unregistered in
 * onDestroy, finishes this screen.
 */
package com.vellavel.ok.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.vellavel.ok.R;
import com.vellavel.ok.entity.JsonValues;
import com.vellavel.ok.record.Api;
import com.vellavel.ok.service.MessageService;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.tool.NetUtil;
import com.vellavel.ok.tool.PreferenceUtils;
import com.vellavel.ok.tool.RegularVerifier;
import com.vellavel.ok.tool.Tool;
import com.vellavel.ok.view.MyProgressDialog;

import org.apache.http.Header;

@SuppressLint("NewApi")
public class RegisterActivity1 extends Activity implements View.OnClickListener{

	
	Button registerButton,finishButton;
	TextView textLogin,smsCodeButton;//返回到登录
	ImageView registerSecondClose;
	SharedPreferences sharedPreferences,preferencesRegister;
	ReceiveBroadCast receiveBroadCast;
	EditText phoneEditText,nickNameEditText,passwordEditText,inviteEditText;
	ScrollView scroll_view ;
	RelativeLayout nick_name_relative,mobile_relative,invate_smscode_relative,password_relative;
	FrameLayout password_frag;
	ProgressDialog smsCodedialog ;
	boolean isGet = false;
	private MessageService messageService;
	private Dialog mLoginDialog;
	private static final int LOGIN_OUT_TIME = 0;
	ProgressDialog progressDialog;
	/**
	 * Created in a field initializer on the main thread, so the scroll runnables posted to it run
	 * on the UI thread, where touching scroll_view is allowed.
	 */
	Handler handler = new Handler();
	String jid = "";
	String passwords = "";
	InputMethodManager imm;
	private Api api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this);
		setContentView(R.layout.register_home);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		api = Api.newInstance();
		// Must follow setContentView, because the findViewById calls inside initViews only find
		// views once the layout is inflated.
		initViews();
		//注册一个关闭注册界面的广播
		receiveBroadCast = new ReceiveBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Tool.CLOSE_REGISTER);
		registerReceiver(receiveBroadCast, filter);
		preferencesRegister = getSharedPreferences("getSmsCode", Context.MODE_PRIVATE);
		
	}
	/**
	 * Each runnable scrolls to a fixed vertical pixel offset. The focus listeners post them with a
	 * delay of 100 to 400 ms instead of running them at once, so the scroll happens after the
	 * focus change has been handled.
	 */
	private Runnable scrollToNickName = new Runnable(){
		 
		 public void run() {
		   scroll_view.scrollTo(0, 140);
		 }
		  
		};
		private Runnable scrollToMobile = new Runnable(){
			 
			 public void run() {
			   scroll_view.scrollTo(0, 350);
			 }
			  
			};
			private Runnable scrollToPassword = new Runnable(){
				 
				 public void run() {
				   scroll_view.scrollTo(0, 450);
				 }
				  
				};
				private Runnable scrollToInviteCode = new Runnable(){
					 
					 public void run() {
					   scroll_view.scrollTo(0, 50);
					 }
					  
					};
	public void initViews(){
		nickNameEditText = (EditText)findViewById(R.id.nick_name);
		phoneEditText = (EditText)findViewById(R.id.mobile);
		passwordEditText = (EditText)findViewById(R.id.password);
		inviteEditText = (EditText)findViewById(R.id.invate_smscode);
		registerButton = (Button)findViewById(R.id.register);
		textLogin = (TextView)findViewById(R.id.login);
		textLogin.setOnClickListener(this);
		scroll_view = (ScrollView)findViewById(R.id.scroll_view);
		registerButton.setOnClickListener(this);
		nick_name_relative = (RelativeLayout)findViewById(R.id.nick_name_relative);
		mobile_relative = (RelativeLayout)findViewById(R.id.mobile_relative);
		invate_smscode_relative = (RelativeLayout)findViewById(R.id.invate_smscode_relative);
		password_relative = (RelativeLayout)findViewById(R.id.password_relative);
		// Each field gets its own runnable and delay; the scroll only runs when focus is gained,
		// so losing focus leaves the scroll position alone.
		inviteEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					handler.postDelayed(scrollToInviteCode, 300);
				}
			}
			
		});
		nickNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					handler.postDelayed(scrollToNickName, 400);
				}
			}
			
		});
		phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					handler.postDelayed(scrollToMobile, 100);
				}
			}
			
		});
		passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					handler.postDelayed(scrollToPassword, 200);
				}
			}
			
		});
	}
	/**
	 * 校验邀请码
	 */
	private void getCheckInviteCodePost(){
		
		AsyncHttpClient client = new AsyncHttpClient();
		// The base URL comes from the "api_url" preference, falling back to a built-in default,
		// with the endpoint path appended.
		String url = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + "okws/user/inviteValid/V1?";
		RequestParams params = new RequestParams();
		String inviteCode = inviteEditText.getText().toString();//邀请码
		params.put("inviteNo",inviteCode);
		params.put("ver", 1);
		params.put("platVer", com.vellavel.ok.tool.Tool.getVersionCode(this));
		params.put("plat", 1);
		client.post(url, params,new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
					try {
						JsonValues jsonValues = api.getPublic(new String(responseBody));
						// Success needs both code and eCode to be 0. On success the dialog is
						// deliberately left showing, so it stays up through the SMS request that
						// getSmsCodePost makes next.
						if(jsonValues.getCode()==0&&jsonValues.geteCode()==0){
							getSmsCodePost();
						}else{
							if(smsCodedialog!=null&&smsCodedialog.isShowing()){
								smsCodedialog.dismiss();
							}
							Toast.makeText(RegisterActivity1.this, jsonValues.getMsg(), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						if(smsCodedialog!=null&&smsCodedialog.isShowing()){
							smsCodedialog.dismiss();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					if(smsCodedialog!=null&&smsCodedialog.isShowing()){
						smsCodedialog.dismiss();
					}
					Toast.makeText(RegisterActivity1.this, "校验邀请码失败,请输入有效的验证码!",Toast.LENGTH_SHORT).show();
				}
		});
	}
	
	
	
	/**
	 * 获取验证码
	 */
	private void getSmsCodePost(){
		
		AsyncHttpClient client = new AsyncHttpClient();
		String url = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + "okws/user/sendValidCode/V1?";
		RequestParams params = new RequestParams();
		String mobile = phoneEditText.getText().toString();//手机号码
		params.put("smsType",1);
		params.put("mobile",mobile);
		params.put("ver", 1);
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		params.put("bType",1 );
		client.post(url, params,new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
					try {
						// Dismissed before parsing, so the dialog closes whatever the outcome of
						// this last request in the chain.
						if(smsCodedialog!=null&&smsCodedialog.isShowing()){
							smsCodedialog.dismiss();
						}
						JsonValues jsonValues = api.getPublic(new String(responseBody));
						if(jsonValues.getCode()==0&&jsonValues.geteCode()==0){
							// The extras are read from the fields when the response arrives, not
							// when Register was tapped, so any edits made while the requests were
							// running are what get passed on.
							Intent intent = new Intent(RegisterActivity1.this, SmsCodeActivity.class);
							intent.putExtra("mobile",phoneEditText.getText().toString());
							intent.putExtra("nickname", nickNameEditText.getText().toString());
							intent.putExtra("password", passwordEditText.getText().toString());
							intent.putExtra("inviteCode", inviteEditText.getText().toString());
							startActivity(intent);
						}else{
							Toast.makeText(RegisterActivity1.this, jsonValues.getMsg(), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						if(smsCodedialog!=null&&smsCodedialog.isShowing()){
							smsCodedialog.dismiss();
						}
						Toast.makeText(RegisterActivity1.this, "获取失败验证码，请稍后再试", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					if(smsCodedialog!=null&&smsCodedialog.isShowing()){
						smsCodedialog.dismiss();
					}
					Toast.makeText(RegisterActivity1.this, "获取失败验证码，请稍后再试", Toast.LENGTH_SHORT).show();
				}
		});
	}
	
	
	@Override
	public void onClick(View view) {
		// Only the login link and the register button are wired to this listener in initViews.
		switch (view.getId()) {
		//返回到登录
		case R.id.login:
			Intent intentLogin = new Intent(RegisterActivity1.this,LoginActivity.class);
			RegisterActivity1.this.startActivity(intentLogin);
			break;
		case R.id.register:
			//点击注册  ---验证数据是否符合
			if("".equals(nickNameEditText.getText().toString().trim())){
				Toast.makeText(RegisterActivity1.this, "没名字，怎么称呼您呢", Toast.LENGTH_SHORT).show();
			}
			else if("".equals(phoneEditText.getText().toString())){
				Toast.makeText(RegisterActivity1.this, "手机号是您找回密码的重要凭证啊", Toast.LENGTH_SHORT).show();
			} else if(!RegularVerifier.checkMobilePhone(phoneEditText.getText().toString())){
				Toast.makeText(RegisterActivity1.this, "请输入正确的电话号码", Toast.LENGTH_SHORT).show();
			}else if("".equals(passwordEditText.getText().toString())){
				Toast.makeText(RegisterActivity1.this, "没密码登录不了的哦", Toast.LENGTH_SHORT).show();
			}else if("".equals(inviteEditText.getText().toString())||inviteEditText.getText().toString().length()<5){
				Toast.makeText(RegisterActivity1.this, "请输入正确的邀请码", Toast.LENGTH_SHORT).show();
			}else if(passwordEditText.getText().toString().length()<6
					||passwordEditText.getText().toString().length()>16
					||!RegularVerifier.checkPassword(passwordEditText.getText().toString())){
				Toast.makeText(RegisterActivity1.this, "密码这个事要严谨，请输入6~16个非特殊英文字符或数字", Toast.LENGTH_SHORT).show();
			}else{//数据校验完毕，获取验证码吧
				// A network state of 0 is treated as no connection, and no request is made in that
				// case.
				if (NetUtil.getNetworkState(RegisterActivity1.this) != 0){
					// The dialog is created before the request, because both response handlers
					// dismiss whatever smsCodedialog holds.
					smsCodedialog = MyProgressDialog.getProgressDialog(this);
					getCheckInviteCodePost();//校验邀请码成功后再去获取验证码
				}else{
					MyInfo.showToast(RegisterActivity1.this,getResources().getString(R.string.no_network));
				}
				
			}
			
			break;
		default:
			break;
		}
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	//创建handle处理获取验证码耗时操作
	public class MyHandler extends Handler {
		
		MyHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (NetUtil.getNetworkState(RegisterActivity1.this) != 0){
					smsCodedialog = MyProgressDialog.getProgressDialog(RegisterActivity1.this);
					getSmsCodePost();
				}else{
					MyInfo.showToast(RegisterActivity1.this,getResources().getString(R.string.no_network));
				}
				break;

			default:
				break;
			}


		};
	};

	@Override
	protected void onNewIntent(Intent intent) {	
		super.onNewIntent(intent);
		// Replaces the stored intent, so later getIntent calls return this newer one instead of
		// the launching intent.
		setIntent(intent);
		String myMobile = intent.getStringExtra("mobile");
		if (myMobile != null) {
			if ("".equals(myMobile)) {
				return;
			} else {
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from unregistering is swallowed, so it cannot escape onDestroy.
		try {		
			unregisterReceiver(receiveBroadCast);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * Any broadcast that matches the filter registered in onCreate finishes this activity. The
	 * intent's contents are not read.
	 */
	public class ReceiveBroadCast extends BroadcastReceiver{

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			RegisterActivity1.this.finish();
		}
		
	}
}

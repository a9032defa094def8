/*
 * Runs the verification-code step of registration, using the mobile number, nickname, password and
 * invite code passed in through the launching Intent. A one-second Timer counts down from 60 on
 * the text-code button; when it reaches zero the button is replaced by a voice-code button.
 * Confirm posts the typed code with the registration fields; on success the user is stored locally
 * and the bound MessageService is asked to log in, while a 20-second watchdog thread posts a
 * timeout to a Handler. The service reports back through connectionStatusChanged, which on the
 * first CONNECTED state opens ChatActivity and broadcasts CLOSE_REGISTER, which also finishes this
 * screen.
 */
package com.vellavel.ok.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vellavel.ok.R;
import com.vellavel.ok.db.ChatProvider;
import com.vellavel.ok.db.DButil;
import com.vellavel.ok.db.MyDatabaseUtil;
import com.vellavel.ok.entity.JsonValues;
import com.vellavel.ok.record.Api;
import com.vellavel.ok.service.MessageService;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.tool.NetUtil;
import com.vellavel.ok.tool.PreferenceUtils;
import com.vellavel.ok.tool.T;
import com.vellavel.ok.tool.Tool;
import com.vellavel.ok.view.MyProgressDialog;
import com.vellavel.ok.xmpp.IConnectionStatusCallback;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

/**
 *   验证码页
 * */
public class SmsCodeActivity extends BaseActivity implements IConnectionStatusCallback {
    EditText smsCodeEditText;
    TextView get_sms_code,get_voice_sms_code,confirm,help;
    LinearLayout register_second;
    Dialog dialog;
    Api api;
    /**
     * Private preferences file whose "times" entry counts successful voice-code requests; it is
     * kept across launches and nothing here resets it.
     */
    SharedPreferences voiceSmsCodePreferences;
    String mobile = "";
    String nickName = "";
    String password = "";
    String inviteCode = "";
    /**
     * Seconds left in the countdown. It is -1 until startCount runs, and it is read and
     * decremented on the Timer thread.
     */
    int count = -1;
    private Timer timer;
    private TimerTask timerTask;
    private ProgressDialog loginProgressDialog;
    private static final int LOGIN_OUT_TIME = 0; // 登陆超时
    /**
     * Login watchdog. It is created lazily by loginServer and set back to null when a connection
     * state other than CONNECTING arrives or the activity is destroyed.
     */
    private ConnectionOutTimeProcess mLoginOutTimeProcess;
    ReceiveBroadCast receiveBroadCast;
    InputMethodManager imm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_code);
        api = Api.newInstance();
        voiceSmsCodePreferences = this.getSharedPreferences("sms_code_voice", Context.MODE_PRIVATE);
        // getStringExtra returns null for a missing extra, so these assignments can replace the ""
        // defaults with null.
        mobile = getIntent().getStringExtra("mobile");
        nickName = getIntent().getStringExtra("nickname");
        password = getIntent().getStringExtra("password");
        inviteCode = getIntent().getStringExtra("inviteCode");
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Tool.CLOSE_REGISTER);
        // Registered here and unregistered in onDestroy. It finishes this activity on
        // CLOSE_REGISTER, including the broadcast this activity sends itself after a successful
        // login.
        this.registerReceiver(receiveBroadCast, filter);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        smsCodeEditText = (EditText) findViewById(R.id.sms_code);
        get_sms_code = (TextView) findViewById(R.id.get_sms_code);
        get_sms_code.setOnClickListener(this);
        get_voice_sms_code = (TextView) findViewById(R.id.get_voice_sms_code);
        get_voice_sms_code.setOnClickListener(this);
        confirm = (TextView) findViewById(R.id.confirm);
        confirm.setOnClickListener(this);
        help =(TextView)findViewById(R.id.help);
        help.setOnClickListener(this);

        register_second = (LinearLayout)findViewById(R.id.register_second);
        register_second.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the background container toggles the soft keyboard. Returning false
                // leaves the event unconsumed, so child views still receive it.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
        // The countdown starts as soon as the screen opens, so the resend label shows remaining
        // seconds from the first moment.
        startCount(60);
        // Binding with BIND_AUTO_CREATE creates the service if needed. The following startService
        // keeps it running after onDestroy unbinds.
        bindXMPPService();
        startService(new Intent(this, MessageService.class));
   }

    /**
     * Schedules a Timer that fires immediately and then every second on its own thread. Example:
     * startCount(60) shows 60, 59 … 1 over about a minute. The 61st tick sees count 0, hides the
     * text-code button, shows the voice-code button and cancels the timer, leaving count at -1.
     */
    public void startCount(int seconds){
        count = seconds;
        // only one countdown may run at a time
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (count > 0) {
                    // The value is copied because count-- runs on the Timer thread right after the
                    // post, usually before the UI runnable executes. Reading count inside the
                    // runnable would show one second less.
                    final int left = count;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            get_sms_code.setText("重发验证码( " + left + " )");
                            get_sms_code.setTextColor(getResources()
                                    .getColor(R.color.date_car_item_place));
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            get_sms_code.setVisibility(View.GONE);
                            get_voice_sms_code.setVisibility(View.VISIBLE);
                            if (timer != null)
                                timer.cancel();
                        }
                    });
                }
                count--;
            }
        };
        // Zero delay and a 1000 ms period, so the first label update appears without waiting a
        // second.
        timer.schedule(timerTask, 0, 1000);
    }


    /**
     * The connection callbacks below store the service in messageService, which loginServer needs
     * before it can log in.
     */
    private void bindXMPPService() {
        Intent mServiceIntent = new Intent(this, MessageService.class);
        mServiceIntent.setAction("com.datecar.datecarim.action.LOGIN");
        this.bindService(mServiceIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
    }

    private void unbindXMPPService() {
        // unbindService throws IllegalArgumentException when the connection is not bound. The
        // exception is swallowed so the rest of onDestroy can continue.
        try {
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
        }
    }

    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messageService = ((MessageService.MessageBinder) service)
                    .getService();
            // From here on, connection state changes in the service are delivered to
            // connectionStatusChanged on this activity.
            messageService.registerConnectionStatusCallback(SmsCodeActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service connection is lost unexpectedly, not on a
            // normal unbind.
            messageService.unRegisterConnectionStatusCallback();
            messageService = null;
        }
    };

    /**
     * Progress dialog shared by all three requests. Each click path creates it before posting, and
     * every response handler dismisses it if it is still showing.
     */
    ProgressDialog smsCodedialog;

    /**
     * Builds the URL from the "api_url" preference, or a built-in default, plus the registration
     * path. The code is read from the text field at the moment of posting, and the request runs
     * asynchronously.
     */
    private void registerInfoPost() {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + "okws/user/reg/V1";
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("nickName", nickName);
        params.put("pwd", password);
        params.put("inviteNo", inviteCode);
        params.put("smsCode", smsCodeEditText.getText().toString());
        params.put("ver", 1);
        params.put("platVer", Tool.getVersionCode(this));
        params.put("plat", 1);
        client.post(url, params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    if (smsCodedialog != null && smsCodedialog.isShowing())
                        smsCodedialog.cancel();

                    // Parses the response body. A parse error or any later exception falls into
                    // the catch, which closes the dialog and shows a generic failure toast.
                    JsonValues jsonValues = api.getPublic(new String(responseBody));
                    // Success requires both the code and the eCode from the parsed response to be
                    // 0; in any other case the server's message is shown.
                    if (jsonValues.getCode() == 0
                            && jsonValues.geteCode() == 0) {

                        MyDatabaseUtil myDatabaseUtil = DButil.getInstance(SmsCodeActivity.this);
                        // Stores the user number the server returned, together with the local
                        // mobile, password and nickname, passing "" and 0 for the remaining
                        // columns.
                        myDatabaseUtil.insertUserInfo(jsonValues.getUserNo(),mobile,
                                password,nickName,"",0);
                        MyInfo.updateUserStatus(SmsCodeActivity.this,mobile);
                        // Logs in with the server-assigned user number as the username, not the
                        // mobile number.
                        loginServer(jsonValues.getUserNo(), password);
                    } else {
                        MyInfo.showToast(SmsCodeActivity.this, jsonValues.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (smsCodedialog != null && smsCodedialog.isShowing())
                        smsCodedialog.cancel();
                    MyInfo.showToast(SmsCodeActivity.this, "注册失败，请稍后再试。");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                if (smsCodedialog != null && smsCodedialog.isShowing())
                    smsCodedialog.cancel();
                Toast.makeText(SmsCodeActivity.this, "注册失败，请稍后再试", Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * Starts the watchdog only when it is not already running, so repeated calls never start a
     * second polling thread. When the service is not yet bound, no login call is made and the
     * non-cancelable dialog closes only when the 20-second timeout fires.
     */
    public void loginServer(String username, String password) {
        if (mLoginOutTimeProcess == null) mLoginOutTimeProcess = new ConnectionOutTimeProcess();
        if (mLoginOutTimeProcess != null && !mLoginOutTimeProcess.running) {
            mLoginOutTimeProcess.start();
        }
        loginProgressDialog = MyProgressDialog.getNoCancelProgressDialog(this);
        if (messageService != null) {
            messageService.Login(username, password);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.help:
                Intent intent = new Intent(this, HelpSmsCodeActivity.class);
                startActivity(intent);
                break;
            case R.id.confirm:
                // A network state of 0 is treated as no network. All three request buttons check
                // this before showing a dialog or posting.
                if (NetUtil.getNetworkState(SmsCodeActivity.this) != 0){
                    smsCodedialog = MyProgressDialog
                            .getProgressDialog(SmsCodeActivity.this);
                    registerInfoPost();
                }else
                    MyInfo.showToast(this, getResources().getString(R.string.no_network));
                break;
            case R.id.get_sms_code:
                if (NetUtil.getNetworkState(SmsCodeActivity.this) != 0){
                    smsCodedialog = MyProgressDialog
                            .getProgressDialog(SmsCodeActivity.this);
                    getSmsCodePost();
                }else
                    MyInfo.showToast(this, getResources().getString(R.string.no_network));
                break;
            case R.id.get_voice_sms_code:
                if (NetUtil.getNetworkState(SmsCodeActivity.this) != 0){
                    // A voice code needs confirmation first; the progress dialog and the request
                    // start only after OK is tapped.
                    showDialog();
                }else
                    MyInfo.showToast(this, getResources().getString(R.string.no_network));
                break;
        }

    }

    public void showDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(SmsCodeActivity.this)
                .create();
        dlg.show();
        Window window = dlg.getWindow();
        // The custom layout is set after show(), so the dialog's own content, installed when it is
        // shown, does not replace it.
        window.setContentView(R.layout.phone_voice_smscode_alert_dialog);
        TextView ok = (TextView) window.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                smsCodedialog = MyProgressDialog
                        .getProgressDialog(SmsCodeActivity.this);
                getVoiceSmsCodePost();
            }
        });
    }

    /**
     * Posts to the same endpoint as getSmsCodePost. The two requests differ only in the smsType
     * value.
     */
    private void getVoiceSmsCodePost() {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + "okws/user/sendValidCode/V1?";
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("smsType", 2);
        params.put("ver", 1);
        params.put("platVer", Tool.getVersionCode(this));
        params.put("plat", 1);
        params.put("bType", 1);
        client.post(url, params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    if (smsCodedialog != null && smsCodedialog.isShowing())
                        smsCodedialog.dismiss();
                    JsonValues jsonValues = api.getPublic(new String(responseBody));

                    if (jsonValues.getCode() == 0
                            && jsonValues.geteCode() == 0) {
                        // Example: successes with stored values 0, 1 and 2 save 1, 2 and 3. The
                        // fourth success reads 3, hides the voice button, shows help and stops
                        // counting.
                        int times = voiceSmsCodePreferences.getInt("times", 0);
                        if(times==3){
                            help.setVisibility(View.VISIBLE);
                            get_voice_sms_code.setVisibility(View.GONE);
                        }else{
                            voiceSmsCodePreferences.edit().putInt("times", times+1).commit();
                        }
                    } else {
                        Toast.makeText(SmsCodeActivity.this, jsonValues.getMsg(), Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (smsCodedialog != null && smsCodedialog.isShowing())
                        smsCodedialog.dismiss();
                    Toast.makeText(SmsCodeActivity.this, "获取失败验证码，请稍后再试", Toast.LENGTH_SHORT)
                            .show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                if (smsCodedialog != null && smsCodedialog.isShowing())
                    smsCodedialog.dismiss();
                Toast.makeText(SmsCodeActivity.this, "获取失败验证码，请稍后再试",
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * While the countdown runs, the text-code button is visible, so a successful resend restarts
     * the countdown from 60 and cancels the old timer.
     */
    private void getSmsCodePost() {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + "okws/user/sendValidCode/V1?";
        RequestParams params = new RequestParams();
        params.put("smsType",1);
        params.put("mobile", mobile);
        params.put("ver", 1);
        params.put("platVer", Tool.getVersionCode(this));
        params.put("plat", 1);
        params.put("bType", 1);
        client.post(url, params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    if (smsCodedialog != null && smsCodedialog.isShowing())
                        smsCodedialog.dismiss();
                    JsonValues jsonValues = api.getPublic(new String(responseBody));

                    if (jsonValues.getCode() == 0
                            && jsonValues.geteCode() == 0) {
                        startCount(60);
                    } else {
                        Toast.makeText(SmsCodeActivity.this, jsonValues.getMsg(), Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (smsCodedialog != null && smsCodedialog.isShowing())
                        smsCodedialog.dismiss();
                    Toast.makeText(SmsCodeActivity.this, "获取失败验证码，请稍后再试", Toast.LENGTH_SHORT)
                            .show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                if (smsCodedialog != null && smsCodedialog.isShowing())
                    smsCodedialog.dismiss();
                Toast.makeText(SmsCodeActivity.this, "获取失败验证码，请稍后再试",
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer stops ticks from posting label updates to a destroyed activity.
        if (timer != null)
            timer.cancel();
        // Exceptions here are ignored. A failure in any step also skips the steps after it.
        try {
            unregisterReceiver(receiveBroadCast);
            unbindXMPPService();
            if (mLoginOutTimeProcess != null) {
                mLoginOutTimeProcess.stop();
                mLoginOutTimeProcess = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void connectionStatusChanged(int connectedState, String reason) {
        if (connectedState != MessageService.CONNECTING && mLoginOutTimeProcess != null && mLoginOutTimeProcess.running) {
            mLoginOutTimeProcess.stop();
            mLoginOutTimeProcess = null;
        }
        if (connectedState == MessageService.CONNECTED) {
            if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
                loginProgressDialog.dismiss();
            }
            // Counts CONNECTED callbacks so that only the first one leads on. Later reconnects
            // just dismiss the dialog.
            connectedCount++;
            if(connectedCount==1){
                // A null selection deletes every row behind ChatProvider.CONTENT_URI before the
                // chat screen opens.
                getContentResolver().delete(ChatProvider.CONTENT_URI,null,null);
                Intent intent = new Intent(this,ChatActivity.class);
                startActivity(intent);
                Intent intents = new Intent();
                intents.setAction(Tool.CLOSE_REGISTER);
                this.sendBroadcast(intents);
                finish();
            }

        } else if (connectedState == MessageService.DISCONNECTED) {
            if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
                loginProgressDialog.dismiss();
            }

        }
    }

    /**
     * Watchdog that polls about every 10 ms. Once more than 20000 ms have passed since start, it
     * sends LOGIN_OUT_TIME to mHandlers. stop() only clears running, and the loop notices within
     * about one sleep.
     */
    class ConnectionOutTimeProcess implements Runnable {
        public boolean running = false;
        private long startTime = 0;
        private Thread thread = null;

        @Override
        public void run() {
            while (running) {
                // Example: with startTime t, the first check at or after t+20001 ms sends the
                // timeout message.
                if (System.currentTimeMillis() - startTime > 20 * 1000) {
                    mHandlers.sendEmptyMessage(LOGIN_OUT_TIME);
                }
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }

            }
        }

        public void start() {
            thread = new Thread(this);
            // running is set before the thread starts, so the loop does not read false and exit at
            // once.
            running = true;
            startTime = System.currentTimeMillis();
            thread.start();
        }

        public void stop() {
            running = false;
            thread = null;
            startTime = 0;
        }
    }
    /**
     * Created on the main thread during activity construction, so messages are handled there and
     * it can safely touch the dialog and show toasts.
     */
    private Handler mHandlers = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case LOGIN_OUT_TIME:
                    if (mLoginOutTimeProcess != null
                            && mLoginOutTimeProcess.running) {
                        // The watchdog is stopped but kept. A later loginServer call sees running
                        // false and starts it again with a fresh start time.
                        mLoginOutTimeProcess.stop();
                    }
                    if (loginProgressDialog != null
                            && loginProgressDialog.isShowing()) {
                        loginProgressDialog.dismiss();
                    }
                    T.showShort(SmsCodeActivity.this, R.string.timeout_try_again);
                    break;
            }
        }
    };
    /**
     * Counts CONNECTED callbacks received during this activity's lifetime; starts at 0.
     */
    int connectedCount = 0;
    /**
     * Finishes this screen on any CLOSE_REGISTER broadcast, without looking at the Intent's
     * extras.
     */
    public class ReceiveBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}

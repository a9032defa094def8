/*
 * Signs a user in by phone number and password through MessageService's chat connection, then
 * opens ChatActivity. onCreate starts and binds the service, and the binding registers this
 * activity as the connection-status callback; onResume refills the fields from intent extras or
 * the stored user. A login click either reuses the stored user id or first fetches it with a
 * signed HTTP request, and both paths end in loginServer, which starts a 20-second watchdog thread
 * and asks the service to log in. connectionStatusChanged stops the watchdog and, on the first
 * CONNECTED, saves the user, opens chat, broadcasts the close action and finishes.
 */
package com.vellavel.ok.activity;

import android.app.Activity;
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.vellavel.ok.R;
import com.vellavel.ok.db.ChatProvider;
import com.vellavel.ok.db.DButil;
import com.vellavel.ok.db.MyDatabaseUtil;
import com.vellavel.ok.entity.JsonValues;
import com.vellavel.ok.entity.UserInfo;
import com.vellavel.ok.record.Api;
import com.vellavel.ok.service.MessageService;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.tool.NetUtil;
import com.vellavel.ok.tool.PreferenceUtils;
import com.vellavel.ok.tool.RandomStringGenerator;
import com.vellavel.ok.tool.Signature;
import com.vellavel.ok.tool.T;
import com.vellavel.ok.tool.Tool;
import com.vellavel.ok.view.MyProgressDialog;
import com.vellavel.ok.xmpp.IConnectionStatusCallback;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class LoginActivity extends Activity implements View.OnClickListener,
        IConnectionStatusCallback {
    EditText phoneEditText;
    EditText passwordEditText;
    Button loginButton;
    TextView forgetTextView;
    TextView registerTextView;
    Intent intent;
    SharedPreferences out;
    Api api;
    ProgressDialog smsCodedialog;
    int type = 1;
    /**
     * Mobile number of the stored user, read in initData and shown in the phone field.
     */
    String jid;
    String passwords;
    Handler handler = new Handler();
    /**
     * Registered in onCreate for Tool.CLOSE_REGISTER and unregistered in onDestroy.
     */
    ReceiveBroadCast receiveBroadCast;
    ScrollView scroll_view;
    /**
     * Filled from the launching intent's extras in initData; only when all three are non-null do
     * the mobile and password prefill the fields, taking priority over the stored user.
     */
    String forgetMobile = "";
    String forgetPassword = "";
    String forgetUserNo = "";
    /**
     * Set only by the HTTP lookup in getUserInfo; connectionStatusChanged reads its id and nick
     * name when the stored user table has no row for the typed phone.
     */
    UserInfo fetchedUserInfo;
    boolean change;
    private ProgressDialog loginProgressDialog;
    private MessageService messageService;
    private ConnectionOutTimeProcess mLoginOutTimeProcess;
    /**
     * Posted with a delay when a field gains focus, so the scroll to a fixed offset runs after the
     * focus change (140 px for the phone field, 350 px for the password).
     */
    private Runnable scrollToMobile = new Runnable() {

        @Override
        public void run() {
            scroll_view.scrollTo(0, 140);
        }
    };
    private Runnable scrollToPassword = new Runnable() {

        @Override
        public void run() {
            scroll_view.scrollTo(0, 350);
        }
    };
    /**
     * Receives LOGIN_OUT_TIME from the watchdog thread and handles it on the main thread, where
     * dialogs and toasts have to be touched: it stops the watchdog loop, closes the login dialog
     * and shows the timeout message.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOGIN_OUT_TIME:
                    if (mLoginOutTimeProcess != null && mLoginOutTimeProcess.running) {
                        mLoginOutTimeProcess.stop();
                    }
                    if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
                        loginProgressDialog.dismiss();
                    }
                    T.showShort(LoginActivity.this, R.string.timeout_try_again);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Once bound, keeps the service reference and registers this activity for status callbacks;
     * until then messageService is null and loginServer sends no login.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            messageService = ((MessageService.MessageBinder) service).getService();
            messageService.registerConnectionStatusCallback(LoginActivity.this);
        }

        public void onServiceDisconnected(ComponentName name) {
            messageService.unRegisterConnectionStatusCallback();
            messageService = null;
        }
    };
    /**
     * Counts CONNECTED callbacks; only the first runs the save-and-open-chat sequence, so repeated
     * connection events do not start ChatActivity twice.
     */
    int connectedCount = 0;
    private static final int LOGIN_OUT_TIME = 0;
    boolean isFinish = false;
    /**
     * Used as the action of the bind intent in bindXMPPService.
     */
    public static final String LOGIN_ACTION = "com.datecar.datecarim.action.LOGIN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        api = Api.newInstance();
        // The receiver is registered before the layout is set, so a close broadcast from another
        // screen can finish this one from the start.
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Tool.CLOSE_REGISTER);
        registerReceiver(receiveBroadCast, filter);
        setContentView(R.layout.login);
        initViews();
        // The service is both bound, for callbacks, and started, so it stays running after
        // onDestroy unbinds it.
        bindXMPPService();
        startService(new Intent(this, MessageService.class));
    }

    /**
     * Called from every onResume. Without complete extras, the stored user fills the phone field,
     * and the password is filled unless both the login_out flag in the out preferences and
     * set_hand_out in hand_out are true, in which case the password field is cleared.
     */
    public void initData() {
        intent = getIntent();
        forgetMobile = intent.getStringExtra("mobile");
        forgetPassword = intent.getStringExtra("password");
        forgetUserNo = intent.getStringExtra("userNo");
        if (forgetMobile != null && forgetPassword != null
                && forgetUserNo != null) {
            passwordEditText.setText(forgetPassword);
            phoneEditText.setText(forgetMobile);
        } else {
            UserInfo userInfo = MyInfo.getUserInfo(this);
            if (userInfo != null) {
                jid = userInfo.getMobile();
                passwords = userInfo.getPassword();
                out = getSharedPreferences("out", Context.MODE_PRIVATE);
                if (!"".equals(jid) && !"".equals(passwords)) {
                    if (out.getBoolean("login_out", false)) {
                        SharedPreferences hand_out = getSharedPreferences("hand_out", Context.MODE_PRIVATE);
                        boolean hand_out_value = hand_out.getBoolean("set_hand_out", false);
                        if (!hand_out_value) {
                            passwordEditText.setText(passwords);
                        } else {
                            passwordEditText.setText("");
                        }
                    } else {
                        passwordEditText.setText(passwords);
                    }
                    phoneEditText.setText(jid);
                }
            }
        }
    }

    /**
     * Looks up views by id, so it has to run after setContentView.
     */
    public void initViews() {
        phoneEditText = (EditText) findViewById(R.id.mobile);
        passwordEditText = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.login);
        forgetTextView = (TextView) findViewById(R.id.forget);
        registerTextView = (TextView) findViewById(R.id.register);
        scroll_view = (ScrollView) findViewById(R.id.scroll_view);
        loginButton.setOnClickListener(this);
        forgetTextView.setOnClickListener(this);
        registerTextView.setOnClickListener(this);
        phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                if (hasFocus) {
                    handler.postDelayed(scrollToMobile, 100);
                }
            }
        });
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                if (hasFocus) {
                    handler.postDelayed(scrollToPassword, 200);
                }
            }
        });
    }


    /**
     * The watchdog starts only if it is not already running, so a second tap during a pending
     * login keeps the original 20-second deadline. The non-cancelable dialog stays up until a
     * status callback or the timeout closes it. If the service has not bound yet, no login is sent
     * and only the watchdog ends the wait.
     */
    public void loginServer(String userId, String password) {
        if (mLoginOutTimeProcess == null) mLoginOutTimeProcess = new ConnectionOutTimeProcess();
        if (mLoginOutTimeProcess != null && !mLoginOutTimeProcess.running) {
            mLoginOutTimeProcess.start();
        }
        loginProgressDialog = MyProgressDialog.getNoCancelProgressDialog(LoginActivity.this);
        if (messageService != null) {
            messageService.Login(userId, password);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MobclickAgent.onPause(this);
    }

    private void bindXMPPService() {
        Intent mServiceIntent = new Intent(LoginActivity.this, MessageService.class);
        mServiceIntent.setAction(LOGIN_ACTION);
        // BIND_AUTO_CREATE creates the service if needed; the two flags are distinct bits, so
        // adding them equals or-ing them.
        bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE + Context.BIND_DEBUG_UNBIND);
    }

    /**
     * 解除绑定xmpp加载服务
     */
    private void unbindXMPPService() {
        try {
            // Unbinding a connection that is not bound throws IllegalArgumentException; it is
            // swallowed so onDestroy still goes on to unregister the receiver.
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void connectionStatusChanged(int connectedState, String reason) {
        // Any state other than CONNECTING ends the wait, so the watchdog is stopped and dropped;
        // loginServer creates a new one on the next attempt.
        if (connectedState != MessageService.CONNECTING && mLoginOutTimeProcess != null && mLoginOutTimeProcess.running) {
            mLoginOutTimeProcess.stop();
            mLoginOutTimeProcess = null;
        }
        if (connectedState == MessageService.CONNECTED) {//登录成功
            // Example: the service reports CONNECTED twice; the count becomes 1, then 2, and the
            // second call skips the whole block.
            connectedCount = connectedCount + 1;
            if (connectedCount == 1) {
                if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
                    loginProgressDialog.dismiss();
                }
                UserInfo userInfoLogin = MyInfo.getUserInfo(this);
                if (userInfoLogin != null && userInfoLogin.getMobile() != null && !"".equals(userInfoLogin.getMobile())) {
                    // When the previously stored user's mobile differs from the typed one, all
                    // chat messages in ChatProvider are deleted before the new account continues.
                    if (!phoneEditText.getText().toString().equals(userInfoLogin.getMobile()))//换了账号登录，清空聊天记录
                        getContentResolver().delete(ChatProvider.CONTENT_URI, null, null);
                }
                UserInfo userInfos = MyInfo.getUserInfo(this, phoneEditText.getText().toString());
                // A row is inserted only when no stored user matches the typed phone; that is the
                // case onClick routes through getUserInfo, so the id and nick name come from
                // fetchedUserInfo.
                if (userInfos == null) {
                    MyDatabaseUtil myDatabaseUtil = DButil.getInstance(LoginActivity.this);
                    myDatabaseUtil.insertUserInfo(fetchedUserInfo.getId(),
                            phoneEditText.getText().toString(),
                            passwordEditText.getText().toString(), fetchedUserInfo.getNickName(), "", 0);
                }
                MyInfo.updateUserStatus(this, phoneEditText.getText().toString());
                Intent intent = new Intent(LoginActivity.this, ChatActivity.class);
                intent.putExtra("jid", phoneEditText.getText().toString());
                startActivity(intent);
                // CLOSE_REGISTER reaches this activity's own receiver as well as any other screen
                // listening for it.
                Intent intentClose = new Intent();
                intentClose.setAction(Tool.CLOSE_REGISTER);
                sendBroadcast(intentClose);
                finish();
            }
        } else if (connectedState == MessageService.DISCONNECTED) {//登录错误
            // The service's reason text is shown as-is, and the dialog is closed so the user can
            // retry.
            T.showLong(LoginActivity.this, reason);
            if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
                loginProgressDialog.dismiss();
            }
        }
    }

    @Override
    /**
     * 销毁参数
     */
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds, then unregisters the receiver registered in onCreate, then stops the watchdog
        // so its thread loop ends.
        unbindXMPPService();
        unregisterReceiver(receiveBroadCast);
        if (mLoginOutTimeProcess != null) {
            mLoginOutTimeProcess.stop();
            mLoginOutTimeProcess = null;
        }
    }

    @Override
    public void onClick(View v) {
        // The phone is checked before the password. A stored user with a non-empty id goes
        // straight to loginServer; otherwise, when the network state is not 0, a dialog is shown
        // and getUserInfo looks the id up first.
        switch (v.getId()) {
            case R.id.login:
                //获取用户信息
                if ("".equals(phoneEditText.getText().toString())) {
                    Toast.makeText(this, "请输入电话号码", Toast.LENGTH_SHORT).show();
                } else if (passwordEditText.getText().toString() == null || "".equals(passwordEditText.getText().toString())) {
                    Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                } else {
                    UserInfo userInfo = MyInfo.getUserInfo(this, phoneEditText.getText().toString());
                    if (userInfo == null || userInfo.getId() == null || "".equals(userInfo.getId())) {
                        int network = NetUtil.getNetworkState(this);
                        if (network != 0) {
                            smsCodedialog = MyProgressDialog.getProgressDialog(this);
                            getUserInfo(phoneEditText.getText().toString());
                        } else {
                            MyInfo.showToast(this, getResources().getString(R.string.no_network));
                        }
                    } else {
                        loginServer(userInfo.getId(), passwordEditText.getText().toString());
                    }
                }
                break;
            case R.id.forget:
                Intent intentForget = new Intent(this, ForgetPasswordActivity.class);
                startActivity(intentForget);
                break;
            case R.id.register:
                Intent intent = new Intent(this, RegisterActivity1.class);
                startActivity(intent);
                break;
        }
    }

    public void onBack() {
        finish();
    }

    /**
     * Posts the mobile, fixed ver and plat values, the app version code and a 32-character random
     * nonce. The same five pairs go into a map that Signature.getSign signs with Tool.getKey; sign
     * is added to params only afterwards, so it is not part of the signed set.
     */
    private void getUserInfo(final String mobile) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Base address comes from the api_url preference, with a built-in default when it is
        // unset.
        String url = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + "okws/user/getUserInfo/V1";
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("ver", 1);
        params.put("platVer", Tool.getVersionCode(this));
        params.put("plat", 1);
        String nonce = RandomStringGenerator.getRandomStringByLength(32);
        params.put("nonce", nonce);
        //生成sign的集合map
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("mobile", mobile);
        map.put("ver", 1);
        map.put("platVer", Tool.getVersionCode(this));
        map.put("plat", 1);
        map.put("nonce", nonce);
        //生成sign的签名
        String sign = Signature.getSign(map, Tool.getKey(getApplicationContext()));
        params.put("sign", sign);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] response) {
                try {
                    // The lookup dialog is cancelled before parsing, so it closes on every outcome
                    // of this branch.
                    if (smsCodedialog != null && smsCodedialog.isShowing()) {
                        smsCodedialog.cancel();
                    }
                    JsonValues jsonValues = api.getUserInfo(mobile, new String(response));
                    // Success needs both code and eCode to be 0. fetchedUserInfo is stored before
                    // loginServer, so the CONNECTED callback can read it.
                    if (jsonValues.getCode() == 0 && jsonValues.geteCode() == 0) {
                        fetchedUserInfo = jsonValues.getUserInfo();
                        loginServer(fetchedUserInfo.getId(), passwordEditText.getText().toString());
                    } else {
                        MyInfo.showToast(LoginActivity.this, jsonValues.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (smsCodedialog != null && smsCodedialog.isShowing()) {
                        smsCodedialog.cancel();
                    }
                    MyInfo.showToast(LoginActivity.this, "登录失败，请稍后再试");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                // On HTTP failure the dialog is only closed; no message is shown.
                if (smsCodedialog != null && smsCodedialog.isShowing()) {
                    smsCodedialog.cancel();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Running initData here refreshes the fields each time the activity returns to the
        // foreground.
        initData();
    }

    /**
     * Finishes this activity whenever CLOSE_REGISTER arrives, including the broadcast this
     * activity sends itself after a successful login.
     */
    public class ReceiveBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isFinish = true;
            finish();
        }

    }

    /**
     * Watchdog thread. It polls every 10 ms and, once more than 20 000 ms have passed since start,
     * posts LOGIN_OUT_TIME to mHandler; for example, started at t=0, the check at about t=20 010
     * posts. It keeps looping until stop clears running.
     */
    class ConnectionOutTimeProcess implements Runnable {
        public boolean running = false;
        private Thread thread = null;
        private long startTime = 0;

        @Override
        public void run() {
            while (running) {
                if ((System.currentTimeMillis() - startTime) > 20 * 1000) {
                    mHandler.sendEmptyMessage(LOGIN_OUT_TIME);
                }
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }
        }

        public void start() {
            thread = new Thread(this);
            running = true;
            startTime = System.currentTimeMillis();
            thread.start();
        }

        /**
         * Clearing running lets the loop exit after its current sleep; the thread is not
         * interrupted, only its reference is dropped.
         */
        public void stop() {
            running = false;
            thread = null;
            startTime = 0;
        }
    }
}

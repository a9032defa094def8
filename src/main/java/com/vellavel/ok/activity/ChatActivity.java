/*
 * Runs a single chat screen: it pages stored messages for the client JID out of ChatProvider into
 * a ChatAdapter, and sends text, emoji, gallery photos, camera shots, location snapshots and
 * press-to-record voice clips through a bound MessageService. Every outgoing item is first written
 * locally through sendMessages, which returns a pid. Media is then uploaded with a signed HTTP
 * POST; once the server returns a file name, the message is sent with the resulting URL, and the
 * row is marked sent or failed by that pid. When userId, the chat partner, is empty, messages are
 * stored with upload '4', a customer-service lookup fills userId, and reNoUserSendMessage replays
 * them. Broadcast receivers set or clear userId, close the screen or append incoming messages,
 * while a one-shot location fix and a version check run at startup.
 */
package com.vellavel.ok.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.utils.L;
import com.zentenix.emojicon.view.Emojicon;
import com.zentenix.emojicon.view.EmojiconGridFragment;
import com.zentenix.emojicon.view.EmojiconsFragment;
import com.umeng.analytics.MobclickAgent;
import com.vellavel.ok.R;
import com.vellavel.ok.adapter.ChatAdapter;
import com.vellavel.ok.application.MyApplication;
import com.vellavel.ok.db.ChatProvider;
import com.vellavel.ok.entity.JsonValues;
import com.vellavel.ok.entity.Message;
import com.vellavel.ok.entity.UserInfo;
import com.vellavel.ok.entity.VersionInfo;
import com.vellavel.ok.receiver.MessageBroadcastReceiver;
import com.vellavel.ok.record.Api;
import com.vellavel.ok.record.Constants;
import com.vellavel.ok.service.MessageService;
import com.vellavel.ok.service.UpdateVersionService;
import com.vellavel.ok.tool.CommonUtil;
import com.vellavel.ok.tool.FileDeskAllocator;
import com.vellavel.ok.tool.ImageUtil;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.tool.PreferenceUtils;
import com.vellavel.ok.tool.RandomStringGenerator;
import com.vellavel.ok.tool.Signature;
import com.vellavel.ok.tool.SoundMeter;
import com.vellavel.ok.tool.T;
import com.vellavel.ok.tool.TimeUtil;
import com.vellavel.ok.tool.Tool;
import com.vellavel.ok.xmpp.IConnectionStatusCallback;
import com.vellavel.ok.xmpp.SmackImpl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * Implements many listener interfaces so the activity itself can be passed as the click, touch,
 * emoji, location and connection callback. View ids in onClick and onTouch decide which widget
 * fired.
 */
public class ChatActivity extends BaseActivity implements OnTouchListener,
		OnClickListener, IConnectionStatusCallback,
		EmojiconGridFragment.OnEmojiconClickedListener,
		EmojiconsFragment.OnEmojiconBackspaceClickedListener, Runnable, AMapLocationListener {

	protected static final String TAG = "ChatActivity";

	/**
	 * Rows per history page. It is also the minimum list count, header included, that scrolling to
	 * the top must reach before an older page loads.
	 */
	private static final int HISTORY_PAGE_SIZE = 20;

	/**
	 * Columns read by both initAdapter and reNoUserSendMessage. Every name looked up with
	 * getColumnIndex must appear here, otherwise the lookup returns -1 and the read of that column
	 * fails.
	 */
	private static final String[] PROJECTION_FROM = new String[] {
			"_id", "date",
			"from_me", "jid",
			"message",
			"read",
			"send_type",
			"upload",
			"duration",
			"pid",
			"location_title",
			"location_lat",
			"location_lon",
			"business_type",
			"business_accounts",
			"order_no" };

	private static final int TO_HELP = 10;
	/**
	 * Milliseconds between amplitude reads while recording; mPollTask reposts itself at this rate.
	 */
	private static final int POLL_INTERVAL = 300;

	/**
	 * When this is 1, the next voice upload goes through the sendMessage overload that carries it,
	 * and the field is then reset to 0.
	 */
	private int businessType;
	private UserInfo myInfo;
	private boolean isSystemUser;

	public MessageService messageService;

	private LinearLayout del_re;

	private TextView mDeleteVoiceTip;

	private InputMethodManager mInputMethodManager;

	private LinearLayout mFaceRoot;

	private View rcChat_popup;

	private ImageView voiceImageView;

	private EditText mChatEditText;

	private ImageView mFaceSwitchBtn;

	private ImageView mSendMsgBtn;
	private ImageView mSendVoice;

	private ImageView mBtnRcd;

	private ImageView cancel_voice;

	private ImageView mHelp;

	private ProgressBar progressBarHistory;
	private ImageView mTitleNameView;

	public LinearLayout deleteButton;

	public LinearLayout rl_bottom;

	private boolean mIsFaceShow = false;

	private String titleName;
	private ListView mMsgListView;
	/**
	 * JID of the chat partner. Null or empty means no partner is known yet: sends are stored with
	 * upload '4' and getCustomerService is asked for one. The update.userid broadcast and
	 * getCustomerService set it, and the clearUserId broadcast clears it.
	 */
	private String userId = null;

	/**
	 * Kind of message being composed: '0' text, '1' image, '2' voice, '3' location image. These
	 * match the send_type column and the uploadPhotoFile javadoc.
	 */
	private String sendType = "0";
	/**
	 * True while the record button replaces the text box; onTouchEvent only reacts to gestures
	 * when this is set.
	 */
	private boolean isVoiceMode = false;
	private SoundMeter mSensor;

	private File cameraFile;

	private ContentResolver mContentResolver;
	private ProgressBar progress_voice;
	/**
	 * 1 means idle and 2 means a press on the record button is in progress. ACTION_DOWN only
	 * starts a recording from 1, and ACTION_UP only finishes one from 2.
	 */
	private volatile int recordState = 1;
	ImageView close_image;
	TextView close_text;

	private ChatAdapter adapter;
	private ImageView imageButton;
	LinearLayout select_image_position;
	ImageView select_send_image;
	ImageView select_send_take;
	ImageView my_profile_imageView;
	ImageView select_send_position;
	TextView show_prog1;
	TextView voiceTimeText;
	FrameLayout send_layout;

	ImageView keyboard_select;
	private ImageView keyboard_select_1;

	boolean isFastRow;

	boolean success = false;

	private Api api;

	/**
	 * Holds the last known latitude and longitude as strings. onCreate seeds fixed values and
	 * onLocationChanged overwrites them with a real fix.
	 */
	SharedPreferences lat_lon;

	/**
	 * Stores 'timeid', the timestamp of the last message shown with a time header. It persists
	 * across sessions and drives the five-minute grouping in initAdapter and reNoUserSendMessage.
	 */
	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = Api.newInstance();
		mContentResolver = getContentResolver();
		setContentView(R.layout.chat1);
		MobclickAgent.onError(this);
		// Seeds fixed coordinates on every start so a value is present before the first location
		// fix arrives; a later fix replaces them.
		lat_lon = getSharedPreferences("lat_lon", Context.MODE_PRIVATE);
		lat_lon.edit().putString("lat", "22.542922").commit();
		lat_lon.edit().putString("lon", "113.935191").commit();
		mTitleNameView = (ImageView) this.findViewById(R.id.ivTitleName); // 标题
		// Opened while userId still holds its initial null and never reopened, so the same
		// preferences file backs 'timeid' whichever partner userId later names.
		preferences = getSharedPreferences(userId, Context.MODE_PRIVATE);
		// initView must run before initAdapter. The adapter load hides progressBarHistory, toggles
		// rl_bottom and the delete controls, and needs the history header added before setAdapter.
		initView(); // 初始化view
		initAdapter();

		// The service is started as well as bound, so it keeps running after unbindService in
		// onDestroy instead of living only as long as this connection.
		startService(new Intent(this, MessageService.class));
		bindXMPPService();

		// URL prefixes for uploaded media. Upload callbacks append the file name returned by the
		// server to build the message body.
		imgPath = PreferenceUtils.getPrefString(
				getApplicationContext(), "imImg", "");
		voicePath = PreferenceUtils.getPrefString(
				getApplicationContext(), "imAudio", "");
		// Records the current partner as the active chat. onPause resets it to an empty string and
		// the new-message receiver records it again.
		MyApplication.getInstance().setCurrentChatJid(userId);
		// Requests AMap updates from the 'lbs' provider every 60 seconds or 10 metres. Any failure
		// is swallowed, which leaves the seeded coordinates in place.
		try {
			aMapLocManager = LocationManagerProxy.getInstance(this);
			aMapLocManager.requestLocationData(
					"lbs", 60 * 1000, 10, this);
		} catch (Exception e) {
		}
		// Posts this activity's run() to the main thread after 12 seconds.
		locationHandler.postDelayed(this, 12000);
		checkVersionUpdate();
		// update.userid supplies a partner and triggers the replay of waiting messages;
		// clearUserId drops the partner.
		IntentFilter filterUserId = new IntentFilter();
		filterUserId.addAction("update.userid");
		registerReceiver(receiverUserId, filterUserId);
		IntentFilter clearUserId = new IntentFilter();
		clearUserId.addAction("clearUserId");
		registerReceiver(clearUserIdReceiver, clearUserId);
		
		// close.chat lets other components finish this screen. chat.newmessage delivers incoming
		// messages, and priority 20 orders this receiver among others when the broadcast is
		// ordered.
		IntentFilter filterClose = new IntentFilter();
		filterClose.addAction("close.chat");
		registerReceiver(receiverClose, filterClose);
		IntentFilter filter = new IntentFilter();
		filter.addAction("chat.newmessage");
		filter.setPriority(20);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Stops voice playback started from the list so audio does not continue once the screen is
		// left.
		if (adapter != null) {
			adapter.stopPlayMusic();
		}
		MyApplication.getInstance().setCurrentChatJid("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All cleanup runs in one try block. An exception from any step skips the steps after it,
		// so the order here decides what still gets released.
		try{
			stopLocation();
			unbindXMPPService();
			unregisterReceiver(receiver);
			unregisterReceiver(receiverUserId);
			unregisterReceiver(receiverClose);
			unregisterReceiver(clearUserIdReceiver);
			MessageBroadcastReceiver.mListeners.remove(this);
		}catch (Exception e) {
		}
	}

	/**
	 * Replaces the system clipboard text with the given message.
	 */
	public void setClipboard(String message) {

		ClipboardManager cmb = (ClipboardManager) this
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(message);
	}

	/**
	 * Uses the text-only ClipboardManager API and returns an empty string instead of null when the
	 * clip holds no text.
	 */
	public String getClipboard() {

		ClipboardManager cmb = (ClipboardManager) this
				.getSystemService(Context.CLIPBOARD_SERVICE);
		return cmb.getText() == null ? "" : cmb.getText().toString();

	}
	
	/**
	 * Public hook that switches the screen into multi-select delete mode through showDelete.
	 */
	public void setLongListener() {
		showDelete();
	}

	/**
	 * After this broadcast, sends take the no-partner path until a new userId arrives.
	 */
	private BroadcastReceiver clearUserIdReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("clearUserId".equals(action)) {
				userId = null;
			}
		}
	};

	/**
	 * messageService stays null until onServiceConnected runs. The send, upload and replay paths
	 * dereference it, so they rely on the bind having completed.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ChatActivity.this.messageService = ((MessageService.MessageBinder) service)
					.getService();
			messageService
					.registerConnectionStatusCallback(ChatActivity.this);
			// Logs in with the stored id and password only when the service is not already
			// authenticated, so a rebind does not repeat the login.
			if (!messageService.isAuthenticated()) {
				UserInfo userInfo = MyInfo.getUserInfo(ChatActivity.this);
				String usr = userInfo.getId();
				String password = userInfo.getPassword();
				messageService.Login(usr, password);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Unregisters this activity as the status callback before dropping the reference.
			messageService
					.unRegisterConnectionStatusCallback();
			ChatActivity.this.messageService = null;
		}
	};
	
	/**
	 * unbindService throws IllegalArgumentException for a connection that is not bound. The
	 * exception is caught and logged so onDestroy can continue.
	 */
	private void unbindXMPPService() {
		try {
			this.unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			L.e("Service wasn't bound!");
		}
	}

	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, MessageService.class);
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	// ------------------消息处理------------------------------begin--
	boolean isLoading = false;

	/**
	 * Loads one page of history for the client JID and rebuilds the adapter. On the first call it
	 * fills msgList. When mHasRequestedMore is set, it reads the next older page into newMsgList
	 * and prepends it. Rows are fetched newest first and walked backwards, so the list ends up
	 * oldest first.
	 */
	private void initAdapter() {
		// Resets the screen to normal input mode before showing data, which also hides the history
		// spinner the scroll listener turned on.
		hideDataLoad();
		rl_bottom.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.GONE);
		close_text.setVisibility(View.GONE);
		close_image.setVisibility(View.GONE);
		my_profile_imageView.setVisibility(View.VISIBLE);

		// The page index advances before the query, so mPageIndex 1 reads offset 20 and mPageIndex
		// 2 reads offset 40. It moves even when the page turns out to be empty.
		if (mHasRequestedMore) {
			mPageIndex++;
		}
		String selection = "jid='"
				+ MyInfo.getClientJid() + "'";
		// Paging is appended to the sort-order string. With mPageIndex 2 the string becomes '_id
		// desc limit 20 offset 40', which selects the 41st to 60th newest rows.
		Cursor cursor = mContentResolver.query(
				ChatProvider.CONTENT_URI,
				PROJECTION_FROM,
				selection,
				null,
				"_id desc limit "
						+ HISTORY_PAGE_SIZE + " offset "
						+ (mPageIndex * HISTORY_PAGE_SIZE));
		// Row count kept for positioning the list after a load-more.
		int rows = cursor.getCount();
		try {
			// An empty page still needs an adapter on the very first load so the list is wired up.
			// On this early return the finally block still closes the cursor, and isLoading is
			// cleared.
			if (cursor.getCount() <= 0) {
				if (adapter == null) {
					adapter = new ChatAdapter(this, msgList, userInfo,
							myInfo);
					mMsgListView.setAdapter(adapter);
				}
				isLoading = false;
				return;
			}

			// A fresh list collects only the older page, while msgList keeps what is already
			// shown.
			if (mHasRequestedMore) {
				newMsgList = new ArrayList<Message>();
			}

			// The cursor is sorted newest first, so walking from the last row back to the first
			// gives oldest-first order for the list.
			cursor.moveToLast();
			while (!cursor.isBeforeFirst()) {
				Message message = new Message();
				long dateMilliseconds = cursor.getLong(cursor
						.getColumnIndex("date"));
				int _id = cursor.getInt(cursor
						.getColumnIndex("_id"));
				String date = TimeUtil.getChatTime(dateMilliseconds);
				String messages = cursor.getString(cursor
						.getColumnIndex("message"));
				int come = cursor.getInt(cursor
						.getColumnIndex("from_me"));
				String jid = cursor.getString(cursor
						.getColumnIndex("jid"));
				int delivery_status = cursor.getInt(cursor
						.getColumnIndex("read"));
				String type = cursor.getString(cursor
						.getColumnIndex("send_type"));
				String upload = cursor
						.getString(cursor
								.getColumnIndex("upload"));
				String duration = cursor
						.getString(cursor
								.getColumnIndex("duration"));
				String pid = cursor.getString(cursor
						.getColumnIndex("pid"));
				String title = cursor.getString(cursor
						.getColumnIndex("location_title"));
				double lat = cursor
						.getDouble(cursor
								.getColumnIndex("location_lat"));
				double lon = cursor
						.getDouble(cursor
								.getColumnIndex("location_lon"));

				int msgBusinessType = cursor
						.getInt(cursor
								.getColumnIndex("business_type"));
				String accounts = cursor
						.getString(cursor
								.getColumnIndex("business_accounts"));
				String order_no = cursor
						.getString(cursor
								.getColumnIndex("order_no"));

				// Time-header grouping against the stored 'timeid'. The first row handled is the
				// cursor's last, the oldest in the page, and it always resets timeid to its own
				// date. A later row less than five minutes after timeid hides its time; a row more
				// than five minutes after shows it and becomes the new timeid. Example: with
				// timeid 10:00, rows at 10:03 and 10:07 give hidden then shown, and timeid becomes
				// 10:07. A gap of exactly five minutes, or a negative gap, changes nothing.
				long lastTime = preferences.getLong("timeid", 0);
				if (lastTime != 0
						&& dateMilliseconds - lastTime != 0
						&& !cursor.isLast()) {
					if (dateMilliseconds - lastTime < 5 * 60 * 1000
							&& (dateMilliseconds - lastTime) > 0) {
						message.setShowTime(false);
					} else if (dateMilliseconds - lastTime > 5 * 60 * 1000) {
						preferences.edit()
								.putLong("timeid", dateMilliseconds).commit();
						message.setShowTime(true);
					}
				} else {
					preferences.edit()
							.putLong("timeid", dateMilliseconds).commit();
				}
				message.setTime(date);
				message.set_id(_id);
				message.setCome(come);
				message.setJid(jid);
				message.setDelivery_status(delivery_status);
				message.setType(type);
				message.setUpload(upload);
				message.setDuration(duration);
				message.setPid(pid);
				message.setLocation_title(title);
				message.setLat(lat);
				message.setLon(lon);
				message.setBusinessType(msgBusinessType);
				message.setMessage(messages);
				message.setAccount(accounts);
				message.setOrder_no(order_no);
				// Converts image paths to displayable URIs before the message goes into the list.
				setImgPath(message);

				if (mHasRequestedMore) {
					newMsgList.add(message);
				} else {
					msgList.add(message);
				}

				cursor.moveToPrevious();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		if (mHasRequestedMore) {// 现将新页的数据显示出来
			// Putting the shown messages after the older page keeps oldest-first order. msgList
			// then points at the merged list, so a new adapter is built below.
			newMsgList.addAll(msgList);
			msgList = newMsgList;
		}
		adapter = new ChatAdapter(this, msgList, userInfo, myInfo);
		mMsgListView.setAdapter(adapter);
		// The first load jumps to the newest message. After a load-more, selecting rows - 1 keeps
		// the view near the seam between the newly prepended page and what was already shown,
		// instead of jumping.
		if (!mHasRequestedMore && mMsgListView.getCount() > 0) {
			// 默认情况下,让listView显示在最底部
			scrollBottom();
		} else {
			mMsgListView.setSelection(rows - 1);
		}
		isLoading = false;
	}

	private void setImgPath(Message message) {
		boolean from_me = message.getCome() == 1;
		if ("1".equals(message.getType()) || "3".equals(message.getType())) {
			if (from_me) {
				String img = message.getMessage();
				message.setMessage("file://" + img);
				message.setBigImg("file://" + img);
			} else {
				message.setBigImg(message.getMessage());
				message.setMessage(message.getMessage() + imgProc);
			}
		}
	}

	private void hideDataLoad() {
		progressBarHistory.setVisibility(View.GONE);

	}

	// ------------------消息处理------------------------------end--

	RelativeLayout chat_bg;
	/**
	 * Time of the last back press that did not exit. A second press within three seconds of it
	 * finishes the activity.
	 */
	private long firstTime;

	/**
	 * Looks up every widget and wires the click and touch listeners. It also installs the text
	 * watcher, the mode-switching buttons, the history header and the paging scroll listener.
	 */
	private void initView() {
		chat_bg = (RelativeLayout) this.findViewById(R.id.chat_bg);
		mInputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Keeps the keyboard hidden when the screen opens; it appears only when the input box is
		// touched.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mDeleteVoiceTip = (TextView) findViewById(R.id.delete_voice_tip);
		mMsgListView = (ListView) this.findViewById(R.id.msg_listView);
		// Touching the list hides the keyboard and emoji panel through onTouch.
		mMsgListView.setOnTouchListener(this);

		select_image_position = (LinearLayout) findViewById(R.id.select_image_position);
		select_send_position = (ImageView) findViewById(R.id.select_send_position);
		select_send_image = (ImageView) findViewById(R.id.select_send_image);
		select_send_take = (ImageView) findViewById(R.id.select_send_take);

		select_send_position.setOnClickListener(this);
		select_send_image.setOnClickListener(this);
		select_send_take.setOnClickListener(this);
		mSendMsgBtn = (ImageView) findViewById(R.id.send);
		mFaceSwitchBtn = (ImageView) findViewById(R.id.face_switch_btn);
		imageButton = (ImageView) findViewById(R.id.face_image_btn);
		imageButton.setOnClickListener(this);
		keyboard_select_1 = (ImageView) findViewById(R.id.keyboard_select_1);
		keyboard_select_1.setOnClickListener(this);
		mChatEditText = (EditText) findViewById(R.id.input);
		mFaceRoot = (LinearLayout) findViewById(R.id.face_ll);
		mChatEditText.setOnTouchListener(this);

		my_profile_imageView = (ImageView) this.findViewById(R.id.my_profile);
		my_profile_imageView.setOnClickListener(this);

		mHelp = (ImageView) this.findViewById(R.id.help);
		mHelp.setOnClickListener(this);
		rl_bottom = (LinearLayout) findViewById(R.id.rl_bottom);
		deleteButton = (LinearLayout) findViewById(R.id.select_delete);
		deleteButton.setOnClickListener(this);
		keyboard_select = (ImageView) findViewById(R.id.keyboard_select);
		voiceTimeText = (TextView) findViewById(R.id.voicetime);
		close_image = (ImageView) findViewById(R.id.close_image);
		close_text = (TextView) findViewById(R.id.close_text);
		close_image.setOnClickListener(this);
		close_text.setOnClickListener(this);
		progress_voice = (ProgressBar) findViewById(R.id.progress_voice);

		// Shows the send button only while the input holds text, with the attachment button in its
		// place otherwise. Emptying the box switches back.
		mChatEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					mSendMsgBtn.setVisibility(View.VISIBLE);
					imageButton.setVisibility(View.GONE);
				} else {
					mSendMsgBtn.setVisibility(View.GONE);
					imageButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mFaceSwitchBtn.setOnClickListener(this);
		mSendMsgBtn.setOnClickListener(this);
		mBtnRcd = (ImageView) findViewById(R.id.btn_rcd);
		mSendVoice = (ImageView) findViewById(R.id.send_voice);
		rcChat_popup = this.findViewById(R.id.rcChat_popup);
		voiceImageView = (ImageView) this.findViewById(R.id.sc_img1);
		del_re = (LinearLayout) this
				.findViewById(R.id.del_re);
		voice_rcd_hint_rcding = (LinearLayout) this
				.findViewById(R.id.voice_rcd_hint_rcding);
		voice_rcd_hint_tooshort = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);

		// SoundMeter records the voice clip and reports the amplitude that mPollTask reads.
		mSensor = new SoundMeter();

		// The history header holds the spinner shown while an older page loads. It is added before
		// initAdapter calls setAdapter, as ListView requires on older platform versions.
		final View historyView = LayoutInflater.from(this).inflate(
				R.layout.history_message, null);
		progressBarHistory = (ProgressBar) historyView
				.findViewById(R.id.message_historys);
		mMsgListView.addHeaderView(historyView);
		cancel_voice = (ImageView) findViewById(R.id.cancel_voice);

		// Toggles between text and voice input. Entering voice mode hides the keyboard and input
		// box and shows the record button; leaving it restores the text box. Both paths close the
		// attachment panel.
		mSendVoice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				scrollBottom();
				if (isVoiceMode) {
					mBtnRcd.setVisibility(View.GONE);
					mSendVoice.setVisibility(View.VISIBLE);
					mChatEditText.setVisibility(View.VISIBLE);
					mSendMsgBtn.setVisibility(View.GONE);
					mFaceSwitchBtn.setVisibility(View.VISIBLE);
					keyboard_select.setVisibility(View.GONE);
					keyboard_select_1.setVisibility(View.GONE);
					mFaceRoot.setVisibility(View.GONE);
					isVoiceMode = false;
				} else {
					mInputMethodManager.hideSoftInputFromWindow(
							mChatEditText.getWindowToken(), 0);
					mBtnRcd.setVisibility(View.VISIBLE);
					keyboard_select.setVisibility(View.GONE);
					keyboard_select_1.setVisibility(View.VISIBLE);
					mSendVoice.setVisibility(View.GONE);
					mChatEditText.setVisibility(View.GONE);
					mSendMsgBtn.setVisibility(View.GONE);
					mFaceSwitchBtn.setVisibility(View.GONE);
					mFaceRoot.setVisibility(View.GONE);
					isVoiceMode = true;
				}
				select_image_position.setVisibility(View.GONE);
				imageButton.setImageResource(R.drawable.image_btn);

			}
		});

		// Replaces the listener set to this activity earlier in this method, and switches from
		// voice back to text input.
		keyboard_select_1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				keyboard_select.setVisibility(View.GONE);
				keyboard_select_1.setVisibility(View.GONE);
				mBtnRcd.setVisibility(View.GONE);
				mSendVoice.setVisibility(View.VISIBLE);
				mChatEditText.setVisibility(View.VISIBLE);
				mSendMsgBtn.setVisibility(View.GONE);
				mFaceSwitchBtn.setVisibility(View.VISIBLE);
				imageButton.setVisibility(View.VISIBLE);
				isVoiceMode = false;
			}
		});
		
		// The same switch back to text input for the other keyboard button; this one leaves
		// keyboard_select_1 as it is.
		keyboard_select.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				keyboard_select.setVisibility(View.GONE);
				mBtnRcd.setVisibility(View.GONE);
				mSendVoice.setVisibility(View.VISIBLE);
				mChatEditText.setVisibility(View.VISIBLE);
				mSendMsgBtn.setVisibility(View.GONE);
				mFaceSwitchBtn.setVisibility(View.VISIBLE);
				imageButton.setVisibility(View.VISIBLE);
				isVoiceMode = false;
			}
		});

		// Returns false so the record button does not consume the gesture. An unconsumed touch
		// falls through to the activity's onTouchEvent, which does the recording, and setting
		// isVoiceMode here lets that handler act.
		mBtnRcd.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isVoiceMode = true;
				timeout = false;
				return false;
			}
		});

		// Loads an older page when the list comes to rest with its first row, the history header,
		// visible. getCount includes the header, so 19 messages plus the header already meet the
		// HISTORY_PAGE_SIZE threshold. isLoading prevents a second request while one is pending.
		OnScrollListener loadPageData = new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (view.getCount() >= HISTORY_PAGE_SIZE
						&& scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& view.getFirstVisiblePosition() == 0 && !isLoading) {

					isLoading = true;
					progressBarHistory.setVisibility(View.VISIBLE);
					Handler handler = new Handler();
					// The 500 ms delay lets the spinner be drawn before the synchronous query runs
					// on the main thread.
					handler.postDelayed(new Runnable() {
						public void run() {
							mHasRequestedMore = true;
							initAdapter();
						}
					}, 500);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		};
		// 暂停ListView的滚动事件后加载头像
		PauseOnScrollListener listener = new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true, loadPageData);
		// PauseOnScrollListener pauses image loading while the list scrolls or flings, and
		// forwards scroll events to loadPageData.
		mMsgListView.setOnScrollListener(listener);
	}

	/**
	 * Seconds recorded so far. It is incremented on the Timer thread and read on the main thread.
	 */
	volatile int count = 0;
	Timer timer;
	TimerTask timerTask;
	boolean timeout = false;
	/**
	 * Length in seconds of the clip just finished. It is copied from count at ACTION_UP and sent
	 * as the duration.
	 */
	int tempCount = 0;
	/**
	 * Set while the too-short hint is showing and cleared 200 ms later.
	 */
	volatile boolean isShort = false;
	Object MUTEX = new Object();
	private LinearLayout voice_rcd_hint_tooshort;
	private LinearLayout voice_rcd_hint_rcding;

	/**
	 * Restarts the once-per-second recording timer, cancelling any earlier one first so only one
	 * runs. Each tick updates the seconds label and progress bar on the main thread, then counts
	 * up. At 60 seconds recording stops and the recording UI hides, which caps clips at about a
	 * minute.
	 */
	public void startCount() {
		if (timer != null) {
			timer.cancel();
			timerTask.cancel();
		}
		count = 0;
		voiceTimeText.setText(count + "\"");
		setProgress(0);
		timer = new Timer();
		timerTask = new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						voiceTimeText.setText(count + "\"");
						progress_voice.incrementProgressBy(1);
						setProgress(progress_voice.getProgress());
						if (count >= 60) {
							timer.cancel();
							stop();
							voice_rcd_hint_rcding.setVisibility(View.GONE);
							progress_voice.setVisibility(View.GONE);
						}
					}
				});
				count++;
				System.out.println(count);
			}
		};
		// The first tick comes after one second, so a press shorter than that leaves count at 0.
		timer.schedule(timerTask, 1000, 1000);
	}

	/**
	 * Adds a bitmap to MediaStore as a JPEG. It inserts a row whose title and display name come
	 * from the current time, in a bucket under the camera folder, then writes the compressed bytes
	 * to the returned URI. The bitmap is recycled after a successful write, so callers must not
	 * use it afterwards; any failure is swallowed.
	 */
	public void insertImage(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		ContentValues values = new ContentValues(8);
		String newname = DateFormat.format("yyyy-MM-dd kk.mm.ss",
				System.currentTimeMillis()).toString();
		values.put(Images.Media.TITLE, newname);
		values.put(Images.Media.DISPLAY_NAME, newname);
		values.put(Images.Media.DESCRIPTION, "test");
		values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(Images.Media.ORIENTATION, 0);
		// The bucket id is the hash of the folder path string, so every image added here shares
		// one bucket.
		String CAMERA_IMAGE_BUCKET_ID = String.valueOf("/sdcard/dcim/camera"
				.hashCode());
		File parentFile = new File("/sdcard/dcim/camera");
		String bucket_display_name = parentFile.getName().toLowerCase();
		values.put(Images.Media.BUCKET_ID, CAMERA_IMAGE_BUCKET_ID);
		values.put(Images.Media.BUCKET_DISPLAY_NAME, bucket_display_name);
		Uri uri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI,
				values);
		try {
			OutputStream outStream = getContentResolver().openOutputStream(uri);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.close();
			bitmap.recycle();
		} catch (Exception e) {
		}

	}

	/**
	 * Drives press-to-record voice messages from touches the views did not consume. Button and
	 * delete-area positions come from getLocationInWindow, which matches the window-relative
	 * coordinates the activity receives. Nothing happens unless isVoiceMode is set.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Recording needs external storage; without it the gesture is refused with a toast.
		if (!Environment.getExternalStorageDirectory().exists()) {
			Toast.makeText(this, "没找到SD卡，不能录制语音", Toast.LENGTH_LONG).show();
			return false;
		}
		int[] location = new int[2];
		mBtnRcd.getLocationInWindow(location);
		int btn_rc_Y = location[1];
		int btn_rc_X = location[0];

		int[] del_location = new int[2];
		del_re.getLocationInWindow(del_location);
		int del_Y = del_location[1];
		int del_x = del_location[0];
		if (isVoiceMode) {
			// A press starts only from the idle state. Recording begins only if the touch lies
			// below the top and right of the left edge of the record button, but recordState moves
			// to 2 either way.
			if (event.getAction() == MotionEvent.ACTION_DOWN && recordState == 1) {
				rl_bottom.setBackgroundColor(getResources().getColor(
						R.color.im_voice_press));
				del_re.setVisibility(View.VISIBLE);
				cancel_voice.setVisibility(View.GONE);
				voiceImageView.setVisibility(View.VISIBLE);
				if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {// 判断手势按下的位置是否是语音录制按钮的范围内
					rcChat_popup.setVisibility(View.VISIBLE);
					voice_rcd_hint_rcding.setVisibility(View.GONE);
					voice_rcd_hint_tooshort.setVisibility(View.GONE);
					voice_rcd_hint_rcding.setVisibility(View.VISIBLE);
					progress_voice.setVisibility(View.VISIBLE);
					del_re.setVisibility(View.VISIBLE);
					del_re.setBackgroundResource(R.drawable.voice_bg_normal);
					// The clip gets a random name with the .ayc extension inside the directory
					// allocated for voice files. voiceName is then replaced by the full path that
					// the delete and upload steps use.
					voiceName = UUID.randomUUID() + ".ayc";
					File file = FileDeskAllocator.allocateDir(this, false,
							"yueche8Voice");
					File files = new File(file, voiceName);
					voiceName = files.getAbsolutePath();
					start(files.getAbsolutePath());
					count = 0;
					startCount();
					// Dims the message list while recording.
					mMsgListView.setAlpha(0.25f);
					mBtnRcd.setImageResource(R.drawable.im_microphone_talk);
				}
				recordState = 2;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Sliding above the button switches the tip to release-to-send, and sliding
				// further onto the delete area switches it to release-to-cancel with the cancel
				// icon. Moving back over the button restores the slide-up hint.
				if (event.getY() < btn_rc_Y) {// 手势按下的位置不在语音录制按钮的范围内
					mDeleteVoiceTip.setText("松开手指发送");
					cancel_voice.setVisibility(View.GONE);
					voiceImageView.setVisibility(View.VISIBLE);
					del_re.setVisibility(View.VISIBLE);
					del_re.setBackgroundResource(R.drawable.voice_bg_normal);

					if (event.getY() >= del_Y
							&& event.getY() <= del_Y + del_re.getHeight()
							&& event.getX() >= del_x
							&& event.getX() <= del_x + del_re.getWidth()) {
						mDeleteVoiceTip.setText("松开手指取消发送");
						cancel_voice.setVisibility(View.VISIBLE);
						voiceImageView.setVisibility(View.GONE);
						del_re.setBackgroundResource(R.drawable.delete_bg_normal);
					}

				} else {
					mDeleteVoiceTip.setText("上滑删除语音");
					cancel_voice.setVisibility(View.GONE);
					voiceImageView.setVisibility(View.VISIBLE);
					del_re.setVisibility(View.VISIBLE);
					del_re.setBackgroundResource(R.drawable.voice_bg_normal);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP
					&& recordState == 2) {
				// tempCount keeps the final seconds before count is reset, and becomes the clip
				// duration. Example: released after 2.5 seconds, the timer has ticked twice, so
				// tempCount is 2.
				if (timer != null) {
					tempCount = count;
					timer.cancel();
					timerTask.cancel();
					count = 0;
				}
				rl_bottom.setBackgroundColor(getResources().getColor(
						R.color.white));
				progress_voice.setProgress(0);
				progress_voice.setVisibility(View.GONE);
				mMsgListView.setAlpha(1f);
				mBtnRcd.setImageResource(R.drawable.im_microphone_talk);

				// The recorder stops before the decision, so the file is complete whether it is
				// deleted or sent.
				stop();
				// Released over the delete area, the clip is discarded and its file removed.
				if (event.getY() >= del_Y
						&& event.getY() <= del_Y + del_re.getHeight()
						&& event.getX() >= del_x
						&& event.getX() <= del_x + del_re.getWidth()) {
					rcChat_popup.setVisibility(View.GONE);
					del_re.setVisibility(View.VISIBLE);
					del_re.setBackgroundResource(R.drawable.delete_bg_press);
					recordState = 1;
					// voiceName already holds the absolute path of the recording
					File file = new File(voiceName);
					if (file.exists()) {
						file.delete();
					}
				} else {
					// A clip under one second is rejected: the too-short hint shows for 200 ms,
					// then recordState returns to idle. The early return leaves isVoiceMode set.
					if (tempCount < 1) {
						isShort = true;// 如果录制时间太短则录音无效
						voice_rcd_hint_rcding.setVisibility(View.GONE);
						progress_voice.setVisibility(View.GONE);
						voice_rcd_hint_tooshort.setVisibility(View.VISIBLE);

						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (voice_rcd_hint_tooshort.getVisibility() == View.VISIBLE) {
									voice_rcd_hint_tooshort.setVisibility(View.GONE);
								}
								isShort = false;
								recordState = 1;
							}
						}, 200);
						return false;
					}

					rcChat_popup.setVisibility(View.GONE);
					// 发送语音
					sendType = "2";
					File file = new File(voiceName);
					// With a partner, the clip is stored with upload '0' and uploaded at once, and
					// the returned pid ties the upload result to the stored row. Without one, it
					// is stored with upload '4' and a customer-service lookup starts;
					// reNoUserSendMessage uploads it later.
					if(userId != null && !"".equals(userId)){
						String pid = messageService.sendMessages(
								MyInfo.getClientJid(), file.getAbsolutePath(),
								sendType, tempCount + "", "", 0.0, 0.0,
								"0");
						uploadVoiceFile(file, pid, tempCount + "");
					}else{
						messageService.sendMessages(
								MyInfo.getClientJid(), file.getAbsolutePath(),
								sendType, tempCount + "", "", 0.0, 0.0,
								"4");
						getCustomerService();
					}
				
					recordState = 1;
				}
				isVoiceMode = false;
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Main-thread handler for amplitude polling and the too-short reset.
	 */
	private Handler mHandler = new Handler();
	private Runnable mSleepTask = new Runnable() {
		public void run() {
			stop();
		}
	};
	/**
	 * Reads the recorder's amplitude, updates the volume icon and reposts itself every
	 * POLL_INTERVAL ms until stop removes it.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = mSensor.getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	private String voiceName;

	/**
	 * Starts the recorder writing to the given path, then schedules the first amplitude poll.
	 */
	private void start(String name) {
		mSensor.start(name);
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	/**
	 * Removes pending polls before stopping the recorder so none reads a stopped meter, then
	 * resets the icon. Exceptions are ignored, so a second call does not throw, for example when
	 * the 60-second limit is followed by the release.
	 */
	private void stop() {
		try {
			mHandler.removeCallbacks(mSleepTask);
			mHandler.removeCallbacks(mPollTask);
			mSensor.stop();
			voiceImageView.setImageResource(R.drawable.voice_icon_1);
		} catch (Exception e) {
		}
	}

	/**
	 * Truncates the amplitude to an int and maps it to one of three icons: 0–3 the first, 4–5 the
	 * second, 6–11 the third. Anything else, including values above 11, gets the first. Example:
	 * 5.8 truncates to 5 and shows the second icon.
	 */
	private void updateDisplay(double signalEMA) {

		switch ((int) signalEMA) {
		case 0:
			voiceImageView.setImageResource(R.drawable.voice_icon_1);
			break;
		case 1:
			voiceImageView.setImageResource(R.drawable.voice_icon_1);
			break;
		case 2:
			voiceImageView.setImageResource(R.drawable.voice_icon_1);
			break;
		case 3:
			voiceImageView.setImageResource(R.drawable.voice_icon_1);
			break;
		case 4:
			voiceImageView.setImageResource(R.drawable.voice_icon_2);
			break;
		case 5:
			voiceImageView.setImageResource(R.drawable.voice_icon_2);
			break;
		case 6:
			voiceImageView.setImageResource(R.drawable.voice_icon_3);
			break;
		case 7:
		case 8:
			voiceImageView.setImageResource(R.drawable.voice_icon_3);
			break;
		case 9:
			voiceImageView.setImageResource(R.drawable.voice_icon_3);
			break;
		case 10:
			voiceImageView.setImageResource(R.drawable.voice_icon_3);
			break;
		case 11:
			voiceImageView.setImageResource(R.drawable.voice_icon_3);
			break;

		default:
			voiceImageView.setImageResource(R.drawable.voice_icon_1);
			break;
		}
	}

	/**
	 * Dispatches clicks by view id for every view that has this activity as its listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_image: {
			hideDelete();
			break;
		}
		case R.id.close_text: {
			hideDelete();
			break;
		}
		case R.id.input:
		// Toggles the emoji panel against the soft keyboard. Opening the panel also closes the
		// attachment panel and resets its button icon.
		case R.id.face_switch_btn: {
			if (!mIsFaceShow) {
				mInputMethodManager.hideSoftInputFromWindow(
						mChatEditText.getWindowToken(), 0);

				mFaceRoot.setVisibility(View.VISIBLE);

				mFaceSwitchBtn.setImageResource(R.drawable.aio_keyboard);
				mIsFaceShow = true;
				select_image_position.setVisibility(View.GONE);
				imageButton.setImageResource(R.drawable.image_btn);
			} else {
				mFaceRoot.setVisibility(View.GONE);
				mInputMethodManager.showSoftInput(mChatEditText, 0);
				mFaceSwitchBtn.setImageResource(R.drawable.express_btn);
				mIsFaceShow = false;
			}
			break;
		}
		// Toggles the attachment panel for image, camera and location. Opening it forces text mode
		// and shows either the send or the voice button, depending on whether the input holds
		// text. sendType becomes '1' even when the panel is being closed.
		case R.id.face_image_btn: {
			sendType = "1";
			isVoiceMode = false;
			if (select_image_position.getVisibility() == View.GONE) {
				select_image_position.setVisibility(View.VISIBLE);
				mInputMethodManager.hideSoftInputFromWindow(
						mChatEditText.getWindowToken(), 0);
				imageButton.setImageResource(R.drawable.im_close_normal);
				mChatEditText.setVisibility(View.VISIBLE);
				mFaceSwitchBtn.setVisibility(View.VISIBLE);
				mBtnRcd.setVisibility(View.GONE);
				keyboard_select.setVisibility(View.GONE);
				keyboard_select_1.setVisibility(View.GONE);
				if (mChatEditText.length() > 0) {
					mSendMsgBtn.setVisibility(View.VISIBLE);
					mSendVoice.setVisibility(View.GONE);
				} else {
					mSendMsgBtn.setVisibility(View.GONE);
					mSendVoice.setVisibility(View.VISIBLE);
				}
				mFaceSwitchBtn.setImageResource(R.drawable.express_btn);
				mIsFaceShow = false;
			} else {
				mBtnRcd.setVisibility(View.GONE);
				select_image_position.setVisibility(View.GONE);
				imageButton.setImageResource(R.drawable.image_btn);
			}
			mFaceRoot.setVisibility(View.GONE);
			break;
		}
		case R.id.send: {
			sendType = "0";
			sendMessage(mChatEditText.getText().toString());
			break;
		}
		// Request code 40; onActivityResult recognises the reply by result code 13 and the
		// 'select_image' list.
		case R.id.select_send_image: {
			Intent intent = new Intent(this, SelectPhotoActivty.class);
			intent.putExtra("type", 1);
			startActivityForResult(intent, 40);
			break;
		}
		case R.id.select_send_take: {
			getImageFromCamera();
			break;
		}
		// Request code 50; onActivityResult recognises the reply by result code 31 and the path,
		// title, lat and lon extras.
		case R.id.select_send_position: {
			Intent intent = new Intent(this, LocationActivity.class);
			startActivityForResult(intent, 50);
			break;
		}
		// Deletes every selected row from ChatProvider by _id, drops the matching messages from
		// msgList, then leaves delete mode.
		case R.id.select_delete: {
			List<Integer> select = adapter.getSelectItems();
			for (int i = 0; i < select.size(); i++) {
				getContentResolver().delete(ChatProvider.CONTENT_URI,
						"_id = ?", new String[] { String.valueOf(select.get(i)) });
				for (int j = 0; j < msgList.size(); j++) {
					Message msg = msgList.get(j);
					if (msg.get_id() == select.get(i)) {
						msgList.remove(j);
					}
				}
			}
			hideDelete();
			break;

		}
		case R.id.my_profile: {
			Intent intentProfile = new Intent(this, MyInfoActivity.class);
			startActivity(intentProfile);
			break;
		}
		case R.id.help: {
			Intent intentHelp = new Intent(this, HelpActivity.class);
			startActivity(intentHelp);
			break;
		}
		}
	}

	/**
	 * Leaves multi-select mode: restores the input bar, title and profile button and clears the
	 * adapter's checkboxes. The adapter must already exist.
	 */
	private void hideDelete() {
		rl_bottom.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.GONE);
		close_text.setVisibility(View.GONE);
		close_image.setVisibility(View.GONE);
		my_profile_imageView.setVisibility(View.VISIBLE);
		adapter.cancelCheckbox();
		mTitleNameView.setVisibility(View.VISIBLE);

	}

	/**
	 * Enters multi-select mode: hides the input bar, emoji panel, title and profile button, shows
	 * the delete and close controls, and lets the adapter show checkboxes.
	 */
	private void showDelete() {
		rl_bottom.setVisibility(View.GONE);
		mFaceRoot.setVisibility(View.GONE);
		deleteButton.setVisibility(View.VISIBLE);
		mTitleNameView.setVisibility(View.GONE);
		close_text.setVisibility(View.VISIBLE);
		close_image.setVisibility(View.VISIBLE);
		my_profile_imageView.setVisibility(View.GONE);
		adapter.setUI();
	}

	/**
	 * Launches the camera with EXTRA_OUTPUT pointing at a new random .jpg in the photo directory,
	 * so the full image is written there. onActivityResult, under request 51, sends it only if
	 * that file exists, which also covers a cancelled capture.
	 */
	public void getImageFromCamera() {

		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			Toast.makeText(getApplicationContext(), "SD卡不存在，不能拍照",
					Toast.LENGTH_SHORT).show();
		} else {
			File file = FileDeskAllocator.allocateDir(this, false, "yueche8Photo");

			cameraFile = new File(file.getAbsolutePath() + "/"
					+ UUID.randomUUID() + ".jpg");
			cameraFile.getParentFile().mkdirs();
			startActivityForResult(
					new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
							MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)),
					51);
		}
	}

	/**
	 * Writes the byte array to filePath/fileName, creating the directory if needed and overwriting
	 * any existing file. Errors are printed rather than thrown, and both streams are closed in
	 * finally.
	 */
	public static void getFile(byte[] bfile, String filePath, String fileName) {

		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		File file = null;
		try {
			File dir = new File(filePath);
			if (!dir.exists()) {// 判断文件目录是否存在
				dir.mkdirs();
			}
			file = new File(filePath + "/" + fileName);
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(bfile);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Prefixes for image and voice URLs, read from preferences in onCreate.
	 */
	private String imgPath = null;
	private String voicePath = null;

	/**
	 * Upload without a resend icon to reveal on failure.
	 */
	public void uploadPhotoFile(File file, final String pid,
			final double lat, final double lon, final String title,
			final String sendType) {
		uploadPhotoFile(file, pid, lat, lon, title, sendType, null);
	}

	/**
	 * 上传图片，sendType：1图片 2语音 3 LBS图片
	 */
	public void uploadPhotoFile(File file, final String pid,
			final double lat, final double lon, final String title,
			final String sendType, final ImageView reSendImageView) {

		// Builds a signed multipart POST to the upload endpoint. imgType is 1 for sendType '1' and
		// 2 for '3', and the file goes under 'img' or 'lbsImg' to match. On success with both
		// codes 0, the message is sent with imgPath plus the returned file name as its body, and
		// is marked sent by pid when sendMessage returns a positive result. Any other outcome
		// reveals the resend icon and sets the row's upload status to '2'.
		String path = file.getAbsolutePath();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20000);
		// The base URL comes from preferences, with a built-in default, and the endpoint path is
		// appended to it.
		String url = PreferenceUtils.getPrefString(this, "chat_api_url", "http://203.0.113.1:8081/") + "okws/im/upload/V1?";

		RequestParams params = new RequestParams();
		params.put("ver", 1);
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		params.put("userNo", MyInfo.getNo(this));
		if ("1".equals(sendType)) {
			params.put("imgType", 1);
		} else if ("3".equals(sendType)) {
			params.put("imgType", 2);
		}

		String uploadFileName;
		// Only the last path segment is sent as 'uploadfile'; '/x/OkPhoto/abc.jpg' gives
		// 'abc.jpg'.
		if (path != null && path.contains("/")) {
			String[] photoPathNames = path.split("/");
			uploadFileName = photoPathNames[photoPathNames.length - 1];
		} else {
			uploadFileName = path;
		}
		// Captured before the request, so the message timestamp is when the upload started, not
		// when the response arrived.
		final long time = System.currentTimeMillis();
		try {

			params.put("uploadfile", uploadFileName);
			if ("1".equals(sendType)) {
				params.put("img", file);
			} else if ("3".equals(sendType)) {
				params.put("lbsImg", file);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "聊天上传图片未找到", e);
		}

		// A 32-character random nonce goes into both the request and the signed map.
		String nonce = RandomStringGenerator.getRandomStringByLength(32);
		params.put("nonce", nonce);

		// The signature covers the same scalar fields as the request, but not the file parts or
		// the sign itself. A field added to params must be added here too, or the signed set no
		// longer matches what is sent.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ver", 1);
		map.put("platVer", Tool.getVersionCode(this));
		map.put("plat", 1);
		map.put("userNo", MyInfo.getNo(this));
		if ("1".equals(sendType)) {
			map.put("imgType", 1);
		} else if ("3".equals(sendType)) {
			map.put("imgType", 2);
		}
		map.put("nonce", nonce);
		map.put("uploadfile", uploadFileName);

		String sign = Signature.getSign(map,
				Tool.getKey(getApplicationContext()));
		params.put("sign", sign);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				boolean isSuccess = false;
				try {
					JsonValues jValues = api.getImUpload(new String(
							responseBody));

					// Both the transport code and the business code must be 0 before the message
					// is sent.
					if (jValues.getCode() == 0 && jValues.geteCode() == 0) {
						int result = messageService.sendMessage(userId, imgPath
								+ jValues.getFname(), sendType, pid, "0",
								title, lat, lon,time);
						scrollBottom();
						if (result > 0) {
							isSuccess = true;
						} else {
							isSuccess = false;
						}
					} else {
						Toast.makeText(ChatActivity.this,
								getString(R.string.no_network),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e2) {
					Log.e(TAG, "聊天上传图片失败", e2);
				}
				if (!isSuccess) {
					// 聊天图片发送失败时 处理方法
					showReSendImage(reSendImageView);
					SmackImpl.changeUploadOffStatus(
							getContentResolver(), pid,
							"2");
				} else {
					adapter.updateSendStatus(pid);
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] responseBody, Throwable arg3) {
				// On an HTTP failure this reveals the resend icon, logs the body if there is one,
				// and marks the row failed with status '2'.
				showReSendImage(reSendImageView);
				String msg = "null";
				if(responseBody != null){
					msg = new String(responseBody);
				}
				Log.e(TAG, "聊天上传图片失败,错误信息：" + msg, arg3);
				MyInfo.showToast(ChatActivity.this, "上传失败,请稍后再试！");
				SmackImpl.changeUploadOffStatus(
						getContentResolver(), pid,
						"2");
			}
		});
	}

	/**
	 * The same signed upload as uploadPhotoFile, used when replaying messages that waited for a
	 * partner. On success it only sends the message. Failures and non-zero codes are ignored, and
	 * no row status or adapter state changes.
	 */
	public void reUploadPhotoFile(File file, final String pid, final double lat, final double lon,
			final String title, final String sendType){
		String path = file.getAbsolutePath();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20000);
		String url = PreferenceUtils.getPrefString(this, "chat_api_url", "http://203.0.113.1:8081/") + "okws/im/upload/V1?";

		RequestParams params = new RequestParams();
		params.put("ver", 1);
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		params.put("userNo", MyInfo.getNo(this));
		if ("1".equals(sendType)) {
			params.put("imgType", 1);
		} else if ("3".equals(sendType)) {
			params.put("imgType", 2);
		}

		String uploadFileName;
		if (path != null && path.contains("/")) {
			String[] photoPathNames = path.split("/");
			uploadFileName = photoPathNames[photoPathNames.length - 1];
		} else {
			uploadFileName = path;
		}
		final long time = System.currentTimeMillis();
		try {

			params.put("uploadfile", uploadFileName);
			if ("1".equals(sendType)) {
				params.put("img", file);
			} else if ("3".equals(sendType)) {
				params.put("lbsImg", file);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "聊天上传图片未找到", e);
		}

		String nonce = RandomStringGenerator.getRandomStringByLength(32);
		params.put("nonce", nonce);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ver", 1);
		map.put("platVer", Tool.getVersionCode(this));
		map.put("plat", 1);
		map.put("uploadfile", uploadFileName);
		map.put("userNo", MyInfo.getNo(this));
		if ("1".equals(sendType)) {
			map.put("imgType", 1);
		} else if ("3".equals(sendType)) {
			map.put("imgType", 2);
		}
		map.put("nonce", nonce);

		String sign = Signature.getSign(map,
				Tool.getKey(getApplicationContext()));
		params.put("sign", sign);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					JsonValues jValues = api.getImUpload(new String(
							responseBody));
					if (jValues.getCode() == 0 && jValues.geteCode() == 0) {
						messageService.sendMessage(userId, imgPath
								+ jValues.getFname(), sendType, pid, "0",
								title, lat, lon,time);
					}
				} catch (JSONException e2) {
				}
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			}
		});
	
	}
	
	/**
	 * Voice counterpart for replays: imgType 3 with the file under 'voice'. On success it sends
	 * voicePath plus the returned name with the given duration, if the service is bound. Failures
	 * leave no trace.
	 */
	public void reUploadVoiceFile(File file, final String pid, final String count) {
		String path = file.getAbsolutePath();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20000);
		String url = PreferenceUtils.getPrefString(this, "chat_api_url", "http://203.0.113.1:8081/") + "okws/im/upload/V1?";

		RequestParams params = new RequestParams();
		params.put("ver", 1);
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		params.put("userNo", MyInfo.getNo(this));
		params.put("imgType", 3);

		String uploadFileName = path;
		if (path != null && path.contains("/")) {
			String[] photoPathNames = path.split("/");
			uploadFileName = photoPathNames[photoPathNames.length - 1];
		}
		final long time = System.currentTimeMillis();
		try {
			params.put("uploadfile", uploadFileName);
			params.put("voice", file);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "聊天上传图片未找到", e);
		}

		String nonce = RandomStringGenerator.getRandomStringByLength(32);
		params.put("nonce", nonce);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ver", 1);
		map.put("platVer", Tool.getVersionCode(this));
		map.put("plat", 1);
		map.put("userNo", MyInfo.getNo(this));
		map.put("uploadfile", uploadFileName);
		map.put("imgType", 3);
		map.put("nonce", nonce);

		String sign = Signature.getSign(map,
				Tool.getKey(getApplicationContext()));
		params.put("sign", sign);
		
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					JsonValues jValues = api.getImUpload(new String(
							responseBody));

					if (jValues.getCode() == 0 && jValues.geteCode() == 0) {
						if (messageService != null) {
							messageService.sendMessage(userId,
									voicePath + jValues.getFname(), "2", pid,
									count, "", 0.0, 0.0, time);
						}
					}
				} catch (JSONException e2) {
				}
			}
		});
	}


	/**
	 * Reveals the resend icon of the failed item when one is passed, and refreshes the list so row
	 * status changes show.
	 */
	private void showReSendImage(ImageView reSendImageView) {
		if (reSendImageView != null) {
			reSendImageView.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Upload without a resend icon, as used right after recording and by reSendVoice.
	 */
	public void uploadVoiceFile(File files, final String pid, final String count){
		uploadVoiceFile(files, pid, count, null);
		
	}

	/**
	 * Signed voice upload with imgType 3 and the file under 'voice'. On success the message body
	 * is voicePath plus the returned name, with the duration taken from count, and the row is
	 * marked by pid on a positive result. An HTTP failure only marks the row '2'; a bad response,
	 * a parse error or an unbound service also reveals the resend icon.
	 */
	public void uploadVoiceFile(File file, final String pid,
			final String count, final ImageView reSendVoice) {
		String path = file.getAbsolutePath();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20000);
		String url = PreferenceUtils.getPrefString(this, "chat_api_url", "http://203.0.113.1:8081/") + "okws/im/upload/V1?";

		RequestParams params = new RequestParams();
		params.put("ver", 1);
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		params.put("userNo", MyInfo.getNo(this));
		params.put("imgType", 3);

		String uploadFileName = path;
		if (path != null && path.contains("/")) {
			String[] photoPathNames = path.split("/");
			uploadFileName = photoPathNames[photoPathNames.length - 1];
		}
		final long time = System.currentTimeMillis();
		try {
			params.put("uploadfile", uploadFileName);
			params.put("voice", file);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "聊天上传图片未找到", e);
		}

		String nonce = RandomStringGenerator.getRandomStringByLength(32);
		params.put("nonce", nonce);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ver", 1);
		map.put("platVer", Tool.getVersionCode(this));
		map.put("plat", 1);
		map.put("userNo", MyInfo.getNo(this));
		map.put("imgType", 3);
		map.put("uploadfile", uploadFileName);
		map.put("nonce", nonce);

		String sign = Signature.getSign(map,
				Tool.getKey(getApplicationContext()));
		params.put("sign", sign);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				SmackImpl.changeUploadOffStatus(
						getContentResolver(), pid,
						"2");

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				boolean isSuccess = false;
				try {
					JsonValues jValues = api.getImUpload(new String(
							responseBody));

					if (jValues.getCode() == 0 && jValues.geteCode() == 0) {
						
						// This also overwrites the activity's sendType field.
						sendType = "2";
						if (messageService != null) {
							int success = 0;
							// businessType 1 applies once: it selects the overload carrying it and
							// is reset to 0 straight after.
							if(businessType == 1){
								success = messageService.sendMessage(userId,
										voicePath + jValues.getFname(), sendType, pid,
										count, "", 0.0, 0.0, time,businessType);
								businessType = 0;
							}else{
								success = messageService.sendMessage(userId,
										voicePath + jValues.getFname(), sendType, pid,
										count, "", 0.0, 0.0, time);
							}
							if (success > 0) {
								isSuccess = true;
							} else {
								isSuccess = false;
							}
						}
					} else {
						Toast.makeText(ChatActivity.this,
								getString(R.string.no_network),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e2) {
					Log.e(TAG, "聊天发送语音失败,错误信息：", e2);
				}
				if (!isSuccess) {
					SmackImpl.changeUploadOffStatus(
							getContentResolver(), pid,
							"2");
					showReSendImage(reSendVoice);
				} else {
					adapter.updateSendStatus(pid);
				}

			}
		});
	}

	/**
	 * getCount includes the history header, so count - 1 is the newest message.
	 */
	public void scrollBottom() {
		mMsgListView.setSelection(mMsgListView.getCount() - 1);
	}

	/**
	 * Handles three replies: selected gallery images (result code 13), a camera shot (request code
	 * 51) and a location snapshot (result code 31). Each item is first stored through sendMessages
	 * to obtain a pid. It is then uploaded if a partner is known, or left with upload '4' while
	 * getCustomerService looks for one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		final List<String> pids = new ArrayList<String>();
		// Any reply closes the attachment panel.
		select_image_position.setVisibility(View.GONE);
		imageButton.setImageResource(R.drawable.image_btn);
		if (13 == resultCode && data != null) {
			List<String> list = data.getExtras().getStringArrayList(
					"select_image");

			// Every image is stored first so they all appear in order. Without a partner, a
			// customer-service lookup starts for each image.
			for (int i = 0; i < list.size(); i++) {
				File files = new File(list.get(i));
				sendType = "1";
				if(userId != null && !"".equals(userId)){
					String pid = messageService.sendMessages(
							MyInfo.getClientJid(), files.getAbsolutePath(),
							sendType, "0", "", 0.0, 0.0, "0");
					pids.add(pid);
				}else{
					String pid = messageService.sendMessages(
							MyInfo.getClientJid(), files.getAbsolutePath(),
							sendType, "0", "", 0.0, 0.0, "4");
					pids.add(pid);
					getCustomerService();
				}
			}

			// Uploads use compressed copies with new random names, while the stored rows keep the
			// original paths. pids.get(j) matches list.get(j) because both loops walk list in the
			// same order.
			if(userId != null && !"".equals(userId)){
				final File file = FileDeskAllocator.allocateDir(this, false,
						"OkPhoto");

				for (int j = 0; j < list.size(); j++) {
					File files = new File(file.getAbsolutePath() + "/"
							+ UUID.randomUUID() + ".jpg");
					ImageUtil.compressBmp(list.get(j), files);
					uploadPhotoFile(files, pids.get(j), 0.0, 0.0, "", "1");
				}
			}
		}
		// The camera wrote to cameraFile, which is compressed in place before the upload.
		if (51 == requestCode && cameraFile != null && cameraFile.exists()) {
			sendType = "1";
			if(userId != null && !"".equals(userId)){
				String pid = messageService.sendMessages(MyInfo.getClientJid(),
						cameraFile.getAbsolutePath(), sendType, "0", "", 0.0,
						0.0, "0");
				ImageUtil.compressBmp(cameraFile.getAbsolutePath(), cameraFile);
				uploadPhotoFile(cameraFile, pid, 0.0, 0.0, "", "1");
			}else{
				messageService.sendMessages(MyInfo.getClientJid(),
						cameraFile.getAbsolutePath(), sendType, "0", "", 0.0,
						0.0, "4");
				getCustomerService();
			}
		
		}

		// The location screen returns a prepared image path together with a title and coordinates.
		// It is sent as type '3' and uploaded under 'lbsImg'.
		if (31 == resultCode) {
			sendType = "3";
			if (data != null) {
				String path = data.getExtras().getString("path");
				String title = data.getExtras().getString("title");
				double lat = data.getExtras().getDouble("lat");
				double lon = data.getExtras().getDouble("lon");
				if(userId != null && !"".equals(userId)){
					String pid = messageService.sendMessages(MyInfo.getClientJid(),
							path, "3", "0", title, lat, lon, "0");
					File file = new File(path);
					uploadPhotoFile(file, pid, lat, lon, title, "3");
				}else{
					messageService.sendMessages(MyInfo.getClientJid(),
							path, "3", "0", title, lat, lon, "4");
					getCustomerService();
				}
			
				
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends a text; empty input is ignored. With a partner, the text is stored, then sent if the
	 * service is authenticated and marked sent on a positive result; when not authenticated, the
	 * user is told and reLogin starts. Without a partner, the customer-service lookup starts and
	 * the text is stored with upload '4'. The input is cleared in every case, even when the
	 * service is not bound.
	 */
	private void sendMessage(String msg) {
		if (msg.length() < 1) {
			// empty string, ignore
			
		} else if (messageService != null) {
			if(userId != null && !"".equals(userId)){
				String pid = messageService.sendMessages(MyInfo.getClientJid(),
						msg, "0", "0", "", 0.0, 0.0, "0");
				if (!messageService.isAuthenticated()) {
					T.showShort(this, "已和服务器断开连接，请检查网络是否正常");
					messageService.reLogin();
				} else {
					int success = messageService.sendMessage(userId, msg, "0", pid,
							"0", "", 0.0, 0.0);
					if (success > 0) {
						adapter.updateSendStatus(pid);
					}
				}
			}else{
				getCustomerService();
				messageService.sendMessages(MyInfo.getClientJid(),
						msg, "0", "0", "", 0.0, 0.0, "4");
				if (!messageService.isAuthenticated()) {
					T.showShort(this, "已和服务器断开连接，请检查网络是否正常");
					messageService.reLogin();
				} 
			}
			
		}
		mChatEditText.setText(null);
	}
	
	/**
	 * Resends a stored text to the current partner with its existing pid, and returns the
	 * service's result.
	 */
	public int reSendText(String sendTypes, String message, String pid){
		return messageService.reSendMessage(userId, message, sendTypes, pid,
				"0", "", 0.0, 0.0);
	}
	
	public int reSendImage(String sendTypes, String message, String pid){
		File file = new File(message);
		return 0;
	}
	
	/**
	 * Restarts the voice upload for the stored file. The outcome arrives later through the upload
	 * callbacks, so 0 is returned at once.
	 */
	public int reSendVoice(String sendTypes, String message, String pid,String duration){
		File file = new File(message);
		uploadVoiceFile(file, pid, duration);
		return 0;
	}
	
	public int reSendLocation(String sendTypes, String message, String pid, String title,
			double lat, double lon){
		File file = new File(message);
		return 0;
	}

	/**
	 * Both cases return false so the touched view still handles the event: the input box still
	 * takes focus and the list still scrolls.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.input: {
			// Moves the list to the last message while typing and closes the emoji and attachment
			// panels.
			mMsgListView.setSelection(msgList.size() - 1);
			mInputMethodManager.showSoftInput(mChatEditText, 0);
			mFaceSwitchBtn.setImageResource(R.drawable.express_btn);
			mFaceRoot.setVisibility(View.GONE);
			select_image_position.setVisibility(View.GONE);
			mIsFaceShow = false;
			imageButton.setImageResource(R.drawable.image_btn);
			break;
		}
		case R.id.msg_listView: {
			mInputMethodManager.hideSoftInputFromWindow(
					mChatEditText.getWindowToken(), 0);
			mFaceSwitchBtn.setImageResource(R.drawable.express_btn);
			mFaceRoot.setVisibility(View.GONE);

			mIsFaceShow = false;
			break;
		}
		}
		return false;
	}

	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
	}

	/**
	 * Messages shown by the adapter, oldest first. initAdapter replaces this reference after a
	 * load-more.
	 */
	List<Message> msgList = new ArrayList<Message>();
	/**
	 * Buffer for the older page during a load-more; it is merged in front of msgList.
	 */
	List<Message> newMsgList = new ArrayList<Message>();

	/**
	 * Set by the scroll listener and never cleared in this class, so every later initAdapter call
	 * reads the next older page.
	 */
	private boolean mHasRequestedMore = false;
	/**
	 * Zero-based history page. Page n covers offsets n*20 to n*20+19, counted from the newest row.
	 */
	private int mPageIndex = 0;

	UserInfo userInfo = null;

	/**
	 * Appends an incoming message to the open chat when its JID matches the client JID, converting
	 * image paths first, then scrolls to it. The receiver does not abort the broadcast.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("chat.newmessage".equals(action)) {
				Message message = intent.getParcelableExtra("msg");
				if (message.getJid().equals(MyInfo.getClientJid())) {
					MyApplication.getInstance().setCurrentChatJid(userId);
					setImgPath(message);
					msgList.add(message);
					adapter.setData(msgList);
					scrollBottom();
				}
			}
		}
	};

	/**
	 * Suffixes that CommonUtil produces for widths 40 and 134; imgProc is appended to received
	 * image URLs to form thumbnails.
	 */
	String avatarProc = CommonUtil.getAvatarProc(40);
	String imgProc = CommonUtil.getImageProcByWidth(134);

	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	public void onEmojiconBackspaceClicked(View v) {
		// Applies the emoji panel's backspace to the input box.
		EmojiconsFragment.backspace(mChatEditText);

	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		// Hands the chosen emoji to the library helper, which inserts it into the input box.
		EmojiconsFragment.input(mChatEditText, emojicon);
	}

	/**
	 * Back needs two presses within three seconds to exit. The first closes any open panels,
	 * stores the time and shows a hint. Every other key, like the first back press, returns false
	 * without calling the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (System.currentTimeMillis() - firstTime < 3000) {
				finish();
				return super.onKeyDown(keyCode, event);
			} else {
				if (select_image_position.getVisibility() == View.VISIBLE) {
					select_image_position.setVisibility(View.GONE);
				}
				if(mFaceRoot.getVisibility() == View.VISIBLE){
					mFaceRoot.setVisibility(View.GONE);
				}
				firstTime = System.currentTimeMillis();
				MyInfo.showToast(this,
						getResources().getString(R.string.press_again_backrun));
			}
		}
		return false;
	}

	/**
	 * Takes the partner from the 'userId' extra. If the service is connected and authenticated, it
	 * then replays messages waiting with upload '4'. A null extra leaves the screen in no-partner
	 * mode.
	 */
	private BroadcastReceiver receiverUserId = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			userId = intent.getStringExtra("userId");
			if (messageService != null && messageService.isAuthenticated()) {
				reNoUserSendMessage();
			}
		}
	};
	/**
	 * Lets other components close this chat.
	 */
	private BroadcastReceiver receiverClose = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	/**
	 * Location manager; stopLocation clears it so the one-shot request is released only once.
	 */
	private LocationManagerProxy aMapLocManager = null;
	private AMapLocation aMapLocation;
	private Handler locationHandler = new Handler();
	String desc;

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Accepts a fix only when its extras carry a non-empty 'desc'. The coordinates then replace
	 * the seeded ones in lat_lon, are sent to the server, and updates stop, so at most one fix is
	 * used per screen.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			aMapLocation = location;
			Bundle locBundle = location.getExtras();
			desc = locBundle.getString("desc");
			if (!"".equals(desc) && desc != null) {
				lat_lon.edit()
						.putString("lat", String.valueOf(location.getLatitude()))
						.commit();
				lat_lon.edit()
						.putString("lon", String.valueOf(location.getLongitude()))
						.commit();
				updateUserInfo(location.getLatitude(), location.getLongitude());
				stopLocation();
			}
		}
	}

	/**
	 * Signed version check at startup. For a new version, the remark's '<br/>' markers become line
	 * breaks: 'a<br/>b' turns into 'a', a newline, 'b' and a trailing newline. upgrade 1 shows the
	 * non-cancellable dialog and 0 the optional one; other values and failures show nothing.
	 */
	private void checkVersionUpdate() {
		AsyncHttpClient client = new AsyncHttpClient();

		String url = PreferenceUtils.getPrefString(this, "chat_api_url", "http://203.0.113.1:8081/") + "okws/api/checkVer/V1?";

		RequestParams params = new RequestParams();
		params.put("userNo", MyInfo.getNo(this));
		params.put("ver", 1);
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		String nonce = RandomStringGenerator.getRandomStringByLength(32);
		params.put("nonce", nonce);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userNo", MyInfo.getNo(this));
		map.put("ver", 1);
		map.put("platVer", Tool.getVersionCode(this));
		map.put("plat", 1);
		map.put("nonce", nonce);
		String sign = Signature.getSign(map,
				Tool.getKey(getApplicationContext()));
		params.put("sign", sign);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					VersionInfo versionInfo = api.checkAppUpdate(
							ChatActivity.this, new String(responseBody));
					if (versionInfo != null && versionInfo.geteCode() == 0
							&& versionInfo.getCode() == 0
							&& versionInfo.isNewVersion()) {

						String message = versionInfo.getRemark();

						String versionMessage = "";
						if (message != null && message.contains("<br/>")) {
							String[] messages = message.split("<br/>");

							for (int i = 0; i < messages.length; i++) {
								versionMessage = versionMessage + messages[i]
										+ "\n";
							}
						} else {
							versionMessage = message;
						}

						if (versionInfo.getUpgrade() == 1) {
							setWindowOnlyAlert(versionMessage,
									versionInfo.getDownLoadUrl());
						} else if (versionInfo.getUpgrade() == 0) {
							setWindowAlert(versionMessage,
									versionInfo.getDownLoadUrl());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				
			}
		});
	}

	/**
	 * Shows an optional update dialog. show() runs first because AlertDialog builds its own
	 * content when shown; setting the window's content afterwards replaces that with the custom
	 * layout. OK dismisses and starts the download, and cancel only dismisses.
	 */
	public void setWindowAlert(String description, final String path) {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.app_update_alert_dialog);
		TextView textView = (TextView) window.findViewById(R.id.description);
		textView.setText(description);
		TextView ok = (TextView) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				downloadUpdatedApp(path);

			}
		});
		TextView cancel = (TextView) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();

			}
		});
	}
	
	/**
	 * Mandatory update dialog: it cannot be cancelled and no cancel handler is attached. OK starts
	 * the download once when a URL is given, then labels itself as downloading and swaps in a
	 * no-op listener so repeated taps start nothing.
	 */
	public void setWindowOnlyAlert(String description, final String path) {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setCancelable(false);
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.app_only_update_alert_dialog);
		TextView textView = (TextView) window.findViewById(R.id.description);
		textView.setText(description);
		final TextView ok = (TextView) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(path != null && !"".equals(path) ){
					downloadUpdatedApp(path);
					ok.setText("正在下载...");
					ok.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
						}
					});
				}
			}
		});
	}

	/**
	 * Hands the URL to UpdateVersionService only when FileDeskAllocator reports a storage card;
	 * otherwise it shows a toast.
	 */
	public void downloadUpdatedApp(String url) {
		if (FileDeskAllocator.isCardExist()) {
			Intent updateIntent = new Intent(this,
					UpdateVersionService.class);
			updateIntent.putExtra("update_url", url);
			startService(updateIntent);
		} else {
			Toast.makeText(this, "sd card faild", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void run() {
	}

	/**
	 * Removes updates and destroys the manager, then clears the field so a later call from
	 * onDestroy does nothing.
	 */
	private void stopLocation() {
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}

	/**
	 * Asks the server for a customer-service account. A reply with both codes 0 and typeCode 1
	 * makes userId that account with a fixed domain suffix, then replays messages waiting with
	 * upload '4' if the service is authenticated. Other replies and failures leave userId unset.
	 */
	private void getCustomerService() {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = PreferenceUtils.getPrefString(this, "chat_api_url", "http://203.0.113.1:8081/") + Constants.CUSTOM_SERVICE;
		RequestParams params = new RequestParams();
		params.put("ver", 1);
		params.put("userNo", MyInfo.getNo(this));
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		params.put("uid", MyInfo.getNo(this));
		String nonce = RandomStringGenerator.getRandomStringByLength(32);
		params.put("nonce", nonce);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ver", 1);
		map.put("platVer", Tool.getVersionCode(this));
		map.put("userNo", MyInfo.getNo(this));
		map.put("plat", 1);
		map.put("uid", MyInfo.getNo(this));
		map.put("nonce", nonce);
		String sign = Signature.getSign(map,
				Tool.getKey(getApplicationContext()));
		params.put("sign", sign);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					JsonValues jsonValues = api.getPublic(new String(
							responseBody));

					if (jsonValues.getCode() == 0
							&& jsonValues.geteCode() == 0
							&& jsonValues.getTypeCode() == 1) {
						userId = jsonValues.getCustomService() + "@im.example";
						if(messageService != null && messageService.isAuthenticated()){
							reNoUserSendMessage();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			}
		});

	}

	/**
	 * Reports the location fix, app channel and phone brand in a signed request; the response is
	 * not read.
	 */
	private void updateUserInfo(double lat, double lon) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = PreferenceUtils.getPrefString(this, "chat_api_url", "http://203.0.113.1:8081/") + "okws/client/clientSync/V1?";
		RequestParams params = new RequestParams();
		params.put("lon", lon);
		params.put("lat", lat);
		params.put("getChannel", MyInfo.getAppMetaData(this));
		params.put("brand", MyInfo.getPhoneType(this));
		params.put("userNo", MyInfo.getNo(this));
		params.put("ver", 1);
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		String nonce = RandomStringGenerator.getRandomStringByLength(32);
		params.put("nonce", nonce);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("lon", lon);
		map.put("lat", lat);
		map.put("getChannel", MyInfo.getAppMetaData(this));
		map.put("brand", MyInfo.getPhoneType(this));
		map.put("userNo", MyInfo.getNo(this));
		map.put("ver", 1);
		map.put("platVer", Tool.getVersionCode(this));
		map.put("plat", 1);
		map.put("nonce", nonce);

		String sign = Signature.getSign(map,
				Tool.getKey(getApplicationContext()));
		params.put("sign", sign);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			}

		});
	}
	
	/**
	 * Resends messages stored while no partner was known to the current userId, oldest first. Text
	 * is sent directly; images and location images are uploaded again with reUploadPhotoFile, and
	 * voice with reUploadVoiceFile. It runs the same time-header pass as initAdapter, so it also
	 * updates 'timeid'.
	 */
	public void reNoUserSendMessage(){
		// Selects only those messages which match given JID and still wait for a chat partner
		String selection = "jid='"
				+ MyInfo.getClientJid() + "' and upload='4'";
		Cursor cursor = mContentResolver.query(
				ChatProvider.CONTENT_URI,
				PROJECTION_FROM,
				selection,
				null,
				"date desc");
		try {
			if (cursor.getCount() <= 0) {
				return;
			}

			// Rows are sorted newest first, so walking back from the last row resends them in
			// chronological order.
			cursor.moveToLast();
			while (!cursor.isBeforeFirst()) {
				Message message = new Message();
				long dateMilliseconds = cursor.getLong(cursor
						.getColumnIndex("date"));
				int _id = cursor.getInt(cursor
						.getColumnIndex("_id"));
				String date = TimeUtil.getChatTime(dateMilliseconds);
				String messages = cursor.getString(cursor
						.getColumnIndex("message"));
				int come = cursor.getInt(cursor
						.getColumnIndex("from_me"));
				String jid = cursor.getString(cursor
						.getColumnIndex("jid"));
				int delivery_status = cursor.getInt(cursor
						.getColumnIndex("read"));
				String type = cursor.getString(cursor
						.getColumnIndex("send_type"));
				String upload = cursor
						.getString(cursor
								.getColumnIndex("upload"));
				String duration = cursor
						.getString(cursor
								.getColumnIndex("duration"));
				String pid = cursor.getString(cursor
						.getColumnIndex("pid"));
				String title = cursor.getString(cursor
						.getColumnIndex("location_title"));
				double lat = cursor
						.getDouble(cursor
								.getColumnIndex("location_lat"));
				double lon = cursor
						.getDouble(cursor
								.getColumnIndex("location_lon"));

				int msgBusinessType = cursor
						.getInt(cursor
								.getColumnIndex("business_type"));
				String accounts = cursor
						.getString(cursor
								.getColumnIndex("business_accounts"));
				String order_no = cursor
						.getString(cursor
								.getColumnIndex("order_no"));

				long lastTime = preferences.getLong("timeid", 0);
				if (lastTime != 0
						&& dateMilliseconds - lastTime != 0
						&& !cursor.isLast()) {
					if (dateMilliseconds - lastTime < 5 * 60 * 1000
							&& (dateMilliseconds - lastTime) > 0) {
						message.setShowTime(false);
					} else if (dateMilliseconds - lastTime > 5 * 60 * 1000) {
						preferences.edit()
								.putLong("timeid", dateMilliseconds).commit();
						message.setShowTime(true);
					}
				} else {
					preferences.edit()
							.putLong("timeid", dateMilliseconds).commit();
				}
				message.setTime(date);
				message.set_id(_id);
				message.setCome(come);
				message.setJid(jid);
				message.setDelivery_status(delivery_status);
				message.setType(type);
				message.setUpload(upload);
				message.setDuration(duration);
				message.setPid(pid);
				message.setLocation_title(title);
				message.setLat(lat);
				message.setLon(lon);
				message.setBusinessType(msgBusinessType);
				message.setMessage(messages);
				message.setAccount(accounts);
				message.setOrder_no(order_no);
				// setImgPath changes only the Message object; the uploads below read the raw
				// stored path held in messages.
				setImgPath(message);
				if("0".equals(type)){
					if(messageService != null){
						messageService.sendMessage(userId,
								messages, "0", pid, "0", "", 0.0, 0.0);
					}
				}else if("1".equals(type)){
					// Types '1' and '3' share reUploadPhotoFile, which picks imgType from the
					// type.
					reUploadPhotoFile(new File(messages), pid, lat, lon, title, type);
				}else if("2".equals(type)){
					reUploadVoiceFile(new File(messages), pid, String.valueOf(duration));
				}else if("3".equals(type)){
					reUploadPhotoFile(new File(messages), pid, lat, lon, title, type);
					
				}
				cursor.moveToPrevious();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
	
	}
}

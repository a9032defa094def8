/*
 * Runs the user's profile screen: it shows the nickname, up to three recent orders and a share
 * panel, checks for app updates, and logs out. onCreate finds the views and builds the WeChat and
 * QQ clients, binds MessageService, and fills the nickname. Each onResume fetches the first page
 * of orders with a signed POST, and loadView puts them into three fixed rows. All clicks go
 * through onClick, which lets only the share icons through while the share panel is open. The
 * update check ends in an optional or forced dialog that starts UpdateVersionService. The service
 * binding made in onCreate is released in onDestroy.
 */
package com.vellavel.ok.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.utils.L;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.vellavel.ok.R;
import com.vellavel.ok.entity.OrderDetail;
import com.vellavel.ok.entity.Orders;
import com.vellavel.ok.entity.UserInfo;
import com.vellavel.ok.entity.VersionInfo;
import com.vellavel.ok.service.MessageService;
import com.vellavel.ok.service.UpdateVersionService;
import com.vellavel.ok.tool.FileDeskAllocator;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.tool.NetUtil;
import com.vellavel.ok.tool.PreferenceUtils;
import com.vellavel.ok.tool.RandomStringGenerator;
import com.vellavel.ok.tool.Signature;
import com.vellavel.ok.tool.Tool;
import com.vellavel.ok.view.MyProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;

public class MyInfoActivity extends BaseActivity implements View.OnClickListener {
	View more_line;
	LinearLayout order_linear_1;
	LinearLayout order_linear_2;
	LinearLayout order_linear_3;
	LinearLayout order_linear;
	TextView order_title_1;
	TextView order_title_2;
	TextView order_title_3;
	TextView order_amount_1;
	TextView order_amount_2;
	TextView order_amount_3;
	TextView order_pay_status_1;
	TextView order_pay_status_2;
	TextView order_pay_status_3;
	RelativeLayout about_relat;
	RelativeLayout to_share_relat;
	RelativeLayout share_layout;
	RelativeLayout check_update_relat;
	RelativeLayout nick_name_relat;
	TextView more_order;
	TextView version_name;
	TextView login_out;
	TextView close_text;
	ProgressDialog progressDialog;
	ProgressDialog checkDialog;
	TextView nickNameTextView;

	private ImageView qq;
	private ImageView qq_qzone;
	private ImageView sina;
	private ImageView weixin_friend;
	private ImageView weixin_friend_qzone;
	private LinearLayout main_layout;

	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Created during construction, before onCreate runs, with no app id; initViews later registers
	 * it under APP_ID. The share clicks send through wxapi instead.
	 */
	final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
	/**
	 * True while the share panel is visible; onClick reads it to decide whether a tap acts
	 * normally or only closes the panel.
	 */
	private boolean share_isshow;
	public static String QQ_APP_ID = "YOUR_QQ_APP_ID";

	/**
	 * The static SDK clients are rebuilt by every initViews call, so they belong to the most
	 * recently created instance. The static doShareToQQ and doShareToQzone read them and assume
	 * initViews has run.
	 */
	private static IWXAPI wxapi;
	private static QQShare mQQShare = null;

	public static QQAuth mQQAuth;

	static Tencent tencent;

	public static final String TITLE = "O啦，你的超能管家";
	public static final String DESC = "专人管家服务实在是太神奇了！需要什么只要说一声，翘起二郎腿等着就行了！";
	static String app_sina_key = "YOUR_WEIBO_APP_KEY";
	private MessageService messageService;

	/**
	 * Created on every Weibo tap in initSina, not in initViews.
	 */
	private static IWeiboShareAPI mWeiboShareAPI; // 微博分享 API

	/**
	 * Null until the first order response arrives; each response replaces it, even when the
	 * response codes are nonzero. onClick reads it to pick the order opened by each row.
	 */
	List<OrderDetail> orderDetailList;
	/**
	 * Read once in initData and may be null; onActivityResult keeps its nickname in step with the
	 * label.
	 */
	UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_info);

		// initViews must run before initData, because initData writes into nickNameTextView.
		initViews();

		bindXMPPService();

		initData();
	}

	/**
	 * Looks up every view and makes this activity the click listener for all tappable ones. It
	 * also registers the WeChat clients and creates the QQ clients that the share handlers use.
	 */
	private void initViews() {
		more_line = findViewById(R.id.more_line);
		order_linear_1 = (LinearLayout) findViewById(R.id.order_linear_1);
		order_linear_2 = (LinearLayout) findViewById(R.id.order_linear_2);
		order_linear_3 = (LinearLayout) findViewById(R.id.order_linear_3);
		order_linear = (LinearLayout) findViewById(R.id.order_linear);
		order_title_1 = (TextView) findViewById(R.id.order_title_1);
		order_title_2 = (TextView) findViewById(R.id.order_title_2);
		order_title_3 = (TextView) findViewById(R.id.order_title_3);
		order_amount_1 = (TextView) findViewById(R.id.order_amount_1);
		order_amount_2 = (TextView) findViewById(R.id.order_amount_2);
		order_amount_3 = (TextView) findViewById(R.id.order_amount_3);
		order_pay_status_1 = (TextView) findViewById(R.id.order_pay_status_1);
		order_pay_status_2 = (TextView) findViewById(R.id.order_pay_status_2);
		order_pay_status_3 = (TextView) findViewById(R.id.order_pay_status_3);
		about_relat = (RelativeLayout) findViewById(R.id.about_relat);
		to_share_relat = (RelativeLayout) findViewById(R.id.to_share_relat);
		share_layout = (RelativeLayout) findViewById(R.id.share_layout);
		main_layout = (LinearLayout) findViewById(R.id.main_layout);
		check_update_relat = (RelativeLayout) findViewById(R.id.check_update_relat);
		nick_name_relat = (RelativeLayout) findViewById(R.id.nick_name_relat);
		more_order = (TextView) findViewById(R.id.more_order);
		nickNameTextView = (TextView) findViewById(R.id.nick_name);
		version_name = (TextView) findViewById(R.id.version_name);
		login_out = (TextView) findViewById(R.id.login_out);
		close_text = (TextView) findViewById(R.id.close_text);
		version_name.setText(MyInfo.getVersionName(this));
		weixin_friend = (ImageView) findViewById(R.id.weixin_friends);
		weixin_friend_qzone = (ImageView) findViewById(R.id.weixin_qzone);
		sina = (ImageView) findViewById(R.id.sina_weibo);
		qq = (ImageView) findViewById(R.id.qq);
		qq_qzone = (ImageView) findViewById(R.id.qq_qzone);
		weixin_friend.setOnClickListener(this);
		weixin_friend_qzone.setOnClickListener(this);
		sina.setOnClickListener(this);
		qq.setOnClickListener(this);
		qq_qzone.setOnClickListener(this);
		msgApi.registerApp(APP_ID);
		// This client, registered under APP_ID, is the one both WeChat share cases send through.
		wxapi = WXAPIFactory.createWXAPI(this, APP_ID, true);
		wxapi.registerApp(APP_ID);

		mQQAuth = QQAuth.createInstance(QQ_APP_ID, this);
		tencent = Tencent.createInstance(QQ_APP_ID, this);
		// QQShare is built from mQQAuth's token, so mQQAuth must be created first.
		mQQShare = new QQShare(MyInfoActivity.this, mQQAuth.getQQToken());

		close_text.setText("个人中心");
		login_out.setOnClickListener(this);
		about_relat.setOnClickListener(this);
		to_share_relat.setOnClickListener(this);
		check_update_relat.setOnClickListener(this);
		nick_name_relat.setOnClickListener(this);
		more_order.setOnClickListener(this);
		order_linear_1.setOnClickListener(this);
		order_linear_2.setOnClickListener(this);
		order_linear_3.setOnClickListener(this);
		// Tapping the dimmed main layout is how an open share panel gets closed.
		main_layout.setOnClickListener(this);
	}

	/**
	 * Fills the three order rows from the start of orderDetailList and ignores later entries. With
	 * 2 orders, rows 1 and 2 are shown, row 3 is hidden and more_line is hidden. With 5 orders,
	 * all three rows are filled and more_line is shown. An empty or null list hides the whole
	 * order_linear block.
	 */
	public void loadView() {
		if (orderDetailList != null && orderDetailList.size() > 0) {
			order_linear.setVisibility(View.VISIBLE);
			if (orderDetailList.size() == 1) {
				order_linear_1.setVisibility(View.VISIBLE);
				order_linear_2.setVisibility(View.GONE);
				order_linear_3.setVisibility(View.GONE);
				OrderDetail orderDetail = orderDetailList.get(0);
				order_title_1.setText(orderDetail.getTheme());
				order_amount_1.setText(String.valueOf(orderDetail.getOrderPrice()));
				setOrderStatus(order_pay_status_1, orderDetail);
				more_line.setVisibility(View.GONE);
			} else if (orderDetailList.size() == 2) {
				order_linear_1.setVisibility(View.VISIBLE);
				order_linear_2.setVisibility(View.VISIBLE);
				order_linear_3.setVisibility(View.GONE);
				OrderDetail orderDetail = orderDetailList.get(0);
				order_title_1.setText(orderDetail.getTheme());
				order_amount_1.setText(String.valueOf(orderDetail.getOrderPrice()));
				setOrderStatus(order_pay_status_1, orderDetail);
				OrderDetail secondOrderDetail = orderDetailList.get(1);
				order_title_2.setText(secondOrderDetail.getTheme());
				order_amount_2.setText(String.valueOf(secondOrderDetail.getOrderPrice()));
				setOrderStatus(order_pay_status_2, secondOrderDetail);
				more_line.setVisibility(View.GONE);
			} else {
				// Always true here, since size is above 0 and is neither 1 nor 2.
				if (orderDetailList.size() >= 3) {
					order_linear_1.setVisibility(View.VISIBLE);
					order_linear_2.setVisibility(View.VISIBLE);
					order_linear_3.setVisibility(View.VISIBLE);
					OrderDetail orderDetail = orderDetailList.get(0);
					order_title_1.setText(orderDetail.getTheme());
					order_amount_1.setText(String.valueOf(orderDetail.getOrderPrice()));
					setOrderStatus(order_pay_status_1, orderDetail);
					OrderDetail secondOrderDetail = orderDetailList.get(1);
					order_title_2.setText(secondOrderDetail.getTheme());
					order_amount_2.setText(String.valueOf(secondOrderDetail.getOrderPrice()));
					setOrderStatus(order_pay_status_2, secondOrderDetail);
					OrderDetail thirdOrderDetail = orderDetailList.get(2);
					order_title_3.setText(thirdOrderDetail.getTheme());
					order_amount_3.setText(String.valueOf(thirdOrderDetail.getOrderPrice()));
					setOrderStatus(order_pay_status_3, thirdOrderDetail);
					more_line.setVisibility(View.VISIBLE);
				}
			}
		} else {
			order_linear.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks the label by payStatus first. Any payStatus other than 7 gets a payment label in the
	 * login_out_text color, where 4 has its own text and all other values share the text used for
	 * 1. When payStatus is 7, the label comes from orderStatus in the order_finish_status color.
	 * An orderStatus outside 1, 4, 7, 10, 13 and 16 leaves the view's text and color as they were.
	 */
	public void setOrderStatus(TextView textView, OrderDetail orderDetail) {
		if (orderDetail.getPayStatus() != 7) {
			if (orderDetail.getPayStatus() == 1) {
				textView.setText("待支付");
			} else if (orderDetail.getPayStatus() == 4) {
				textView.setText("支付失败");
			} else {
				textView.setText("待支付");
			}
			textView.setTextColor(getResources().getColor(R.color.login_out_text));
		} else {
			if (orderDetail.getOrderStatus() == 1) {
				textView.setText("等待执行");
				textView.setTextColor(getResources().getColor(R.color.order_finish_status));
			} else if (orderDetail.getOrderStatus() == 4) {
				textView.setText("执行中");
				textView.setTextColor(getResources().getColor(R.color.order_finish_status));
			} else if (orderDetail.getOrderStatus() == 7) {
				textView.setText("过期");
				textView.setTextColor(getResources().getColor(R.color.order_finish_status));
			} else if (orderDetail.getOrderStatus() == 10) {
				textView.setText("取消");
				textView.setTextColor(getResources().getColor(R.color.order_finish_status));
			} else if (orderDetail.getOrderStatus() == 13) {
				textView.setText("异常");
				textView.setTextColor(getResources().getColor(R.color.order_finish_status));
			} else if (orderDetail.getOrderStatus() == 16) {
				textView.setText("完成");
				textView.setTextColor(getResources().getColor(R.color.order_finish_status));
			}
		}
	}

	/**
	 * Reloads the orders every time the screen returns to the foreground, for example after the
	 * order detail screen closes. A network state of 0 shows the no-network toast instead.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		int networks = NetUtil.getNetworkState(this);
		if (networks != 0) {
			// A fresh dialog is kept in progressDialog so that the request callbacks can cancel
			// it.
			progressDialog = MyProgressDialog.getProgressDialog(this);
			getMyOrderList();
		} else {
			MyInfo.showToast(this, this.getResources().getString(R.string.no_network));
		}
	}

	/**
	 * Routes every click. When share_isshow is false, all views are handled. When it is true, only
	 * the five share icons pass, and any other tap, such as the nickname row, just closes the
	 * panel without opening anything. Handled clicks go to BaseActivity's onClick before the
	 * switch.
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.weixin_friends || view.getId() == R.id.weixin_qzone || view.getId() == R.id.sina_weibo
				|| view.getId() == R.id.qq || view.getId() == R.id.qq_qzone || (!share_isshow)) {
			super.onClick(view);
			switch (view.getId()) {
			case R.id.main_layout:
				share_layout.setVisibility(View.GONE);
				main_layout.setAlpha(1);
				share_isshow = false;
				break;
			case R.id.nick_name_relat:
				Intent intentNickName = new Intent(this, UpdateNickNameActivity.class);
				intentNickName.putExtra("nick_name", userInfo.getNickName());
				// Opens the nickname editor with request code 11. onActivityResult checks only the
				// result code, 40.
				startActivityForResult(intentNickName, 11);
				break;
			case R.id.order_linear_1:
				// The guard skips a row tap if the list is missing or too short, for example
				// before the first response arrives.
				if (orderDetailList != null && orderDetailList.size() > 0) {
					Intent intentOrder1 = new Intent(this, OrderDetailActivity.class);
					intentOrder1.putExtra("orderNo", orderDetailList.get(0).getOrderId());
					startActivity(intentOrder1);
				}
				break;
			case R.id.order_linear_2:
				if (orderDetailList != null && orderDetailList.size() > 1) {
					Intent intentOrder2 = new Intent(this, OrderDetailActivity.class);
					intentOrder2.putExtra("orderNo", orderDetailList.get(1).getOrderId());
					startActivity(intentOrder2);
				}
				break;
			case R.id.order_linear_3:
				if (orderDetailList != null && orderDetailList.size() > 2) {
					Intent intentOrder3 = new Intent(this, OrderDetailActivity.class);
					intentOrder3.putExtra("orderNo", orderDetailList.get(2).getOrderId());
					startActivity(intentOrder3);
				}
				break;
			case R.id.more_order:
				Intent intentOrderList = new Intent(this, OrderListActivity.class);
				startActivity(intentOrderList);
				break;
			case R.id.to_share_relat:
				share_layout.setVisibility(View.VISIBLE);
				// Dims the main layout to half alpha while the panel is open; main_layout,
				// panel-closing taps and the share-panel branch restore it to 1.
				main_layout.setAlpha(0.5f);
				share_isshow = true;
				break;
			case R.id.check_update_relat:
				int network = NetUtil.getNetworkState(this);
				if (network != 0) {
					checkDialog = MyProgressDialog.getProgressDialog(this);
					checkVersionUpdate();
				} else {
					MyInfo.showToast(this, this.getResources().getString(R.string.no_network));
				}
				break;
			case R.id.about_relat:
				Intent intentUs = new Intent(this, AboutUsActivity.class);
				startActivity(intentUs);
				break;
			case R.id.login_out:
				// Nothing happens if the service is not yet bound. The logout steps run on a new
				// thread so that messageService.logout does not block the UI.
				if (messageService != null) {
					new Thread(new Runnable() {
						public void run() {
							try {
								messageService.logout();
								messageService.stopSelf();
								Intent intents = new Intent(MyInfoActivity.this, LoginActivity.class);
								SharedPreferences handOutSp = getSharedPreferences("hand_out",
										Context.MODE_PRIVATE);
								// Sets the set_hand_out flag in the hand_out preferences file
								// before LoginActivity is started.
								handOutSp.edit().putBoolean("set_hand_out", true).commit();
								startActivity(intents);
								SharedPreferences out = getSharedPreferences("out", Context.MODE_PRIVATE);
								out.edit().putBoolean("login_out", true).commit();
								Intent intentPush = new Intent();
								intentPush.setAction("close.chat");
								// The close.chat broadcast is sent before finish() so that its
								// receivers can close too.
								sendBroadcast(intentPush);
								finish();
							} catch (Exception e) {
								// On any failure the login_out flag is still written, but the
								// screen stays open and no login screen is started.
								SharedPreferences out = getSharedPreferences("out", Context.MODE_PRIVATE);
								out.edit().putBoolean("login_out", true).commit();
							}
						}
					}).start();
				}
				break;
			case R.id.weixin_friends:
				WXWebpageObject pa = new WXWebpageObject();
				pa.webpageUrl = "http://www.app-home.example/";
				WXMediaMessage msg = new WXMediaMessage(pa);
				msg.title = TITLE;
				msg.description = DESC;
				// The thumbnail comes from the ola_logo drawable, and the cast requires that
				// resource to be a bitmap.
				msg.setThumbImage(((BitmapDrawable) getResources().getDrawable(R.drawable.ola_logo)).getBitmap());
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				// This case and the weixin_qzone case build the same message and differ only in
				// the scene: WXSceneSession here and WXSceneTimeline there.
				req.scene = SendMessageToWX.Req.WXSceneSession;
				wxapi.sendReq(req);
				break;
			case R.id.weixin_qzone:
				WXWebpageObject pa1 = new WXWebpageObject();
				pa1.webpageUrl = "http://www.app-home.example/";
				WXMediaMessage msg1 = new WXMediaMessage(pa1);
				msg1.title = TITLE;
				msg1.description = DESC;
				msg1.setThumbImage(((BitmapDrawable) getResources().getDrawable(R.drawable.ola_logo)).getBitmap());
				SendMessageToWX.Req req1 = new SendMessageToWX.Req();
				req1.transaction = buildTransaction("webpage");
				req1.message = msg1;
				req1.scene = SendMessageToWX.Req.WXSceneTimeline;
				wxapi.sendReq(req1);
				break;
			case R.id.sina_weibo:
				initSina();
				break;
			case R.id.qq:
				// The QQ share takes a single imageUrl string, while the Qzone case below takes a
				// list under the same key. req_type and cflag are passed exactly as given.
				final Bundle params = new Bundle();
				params.putString("title", TITLE);
				params.putString("targetUrl", "http://www.app-home.example/");
				params.putString("imageUrl", "http://files.app-home.example/files/app/logo.png");
				params.putString("summary", DESC);
				params.putInt("req_type", 1);
				params.putInt("cflag", 0);
				doShareToQQ(MyInfoActivity.this, params);
				break;
			case R.id.qq_qzone:
				final Bundle params1 = new Bundle();
				params1.putInt("req_type", 1);
				params1.putString("title", TITLE);
				params1.putString("summary", DESC);
				params1.putString("targetUrl", "http://www.app-home.example/");
				// Qzone reads imageUrl as an ArrayList, so the one logo address is wrapped in a
				// list.
				ArrayList<String> imageUrls = new ArrayList<String>();
				imageUrls.add("http://files.app-home.example/files/app/logo.png");
				params1.putStringArrayList("imageUrl", imageUrls);
				doShareToQzone(this, params1);
				break;
			default:
				break;
			}
		} else {
			share_layout.setVisibility(View.GONE);
			main_layout.setAlpha(1);
			share_isshow = false;
		}
	}

	/**
	 * Runs the share call on a new thread with no result listener, so the outcome is never
	 * reported back. It depends on mQQShare having been set by initViews.
	 */
	public static void doShareToQQ(final Activity c, final Bundle params) {
		new Thread(new Runnable() {
			public void run() {
				mQQShare.shareToQQ(c, params, null);
			}
		}).start();
	}

	/**
	 * Runs the Qzone share on a new thread. Each listener callback hops back to the activity's UI
	 * thread, and only onError shows anything, a long toast.
	 */
	private static void doShareToQzone(final Activity c, final Bundle params) {
		new Thread(new Runnable() {
			public void run() {
				tencent.shareToQzone(c, params, new IUiListener() {
					public void onCancel() {
						c.runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
					}

					public void onError(final UiError e) {
						c.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(c, "错误", Toast.LENGTH_LONG).show();
							}
						});
					}

					@Override
					public void onComplete(final Object response) {
						c.runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				});
			}
		}).start();
	}

	/**
	 * Makes a transaction id for a WeChat request: "webpage" followed by the current millisecond
	 * time, or only the millisecond digits when type is null. Two requests in the same millisecond
	 * get the same id.
	 */
	private static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Shows the stored nickname. When no user info is stored, the label keeps its layout text.
	 */
	private void initData() {
		userInfo = MyInfo.getUserInfo(this);
		if (userInfo != null) {
			nickNameTextView.setText(userInfo.getNickName());
		}
	}

	/**
	 * Receives the binder after bindXMPPService. If the service reports that it is not
	 * authenticated, it logs in again with the stored user id and password.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			messageService = ((MessageService.MessageBinder) binder).getService();
			if (!messageService.isAuthenticated()) {
				UserInfo userInfo = MyInfo.getUserInfo(MyInfoActivity.this);
				messageService.Login(userInfo.getId(), userInfo.getPassword());
			}
		}

		// Android calls this only when the service's process is lost, not on unbindService. It
		// clears the reference, so logout taps do nothing until the service reconnects.
		public void onServiceDisconnected(ComponentName className) {
			messageService.unRegisterConnectionStatusCallback();
			messageService = null;
		}
	};

	/**
	 * Creates and registers a new Weibo API on every tap. When the Weibo app is missing, it adds a
	 * download listener that shows a toast if the download is cancelled. The message is sent
	 * either way.
	 */
	public void initSina() {
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, app_sina_key);
		mWeiboShareAPI.registerApp();

		final boolean isInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();

		mWeiboShareAPI.getWeiboAppSupportAPI();
		if (!isInstalledWeibo) {
			final MyInfoActivity activity = MyInfoActivity.this;
			mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {
				public void onCancel() {
					Toast.makeText(activity, "取消为我下载", Toast.LENGTH_SHORT).show();
				}
			});
		}

		sendSingleMessage();
	}

	/**
	 * Builds one Weibo message that pairs the text from getTextObj with the x001 drawable as its
	 * image. It uses the current millisecond time as the transaction id.
	 */
	private void sendSingleMessage() {

		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

		BitmapDrawable bmpDraw = (BitmapDrawable) getResources().getDrawable(R.drawable.x001);

		weiboMessage.textObject = getTextObj();
		weiboMessage.imageObject = getImageObj(bmpDraw.getBitmap());

		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();

		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		mWeiboShareAPI.sendRequest(request);
	}

	private TextObject getTextObj() {
		TextObject textObject = new TextObject();
		textObject.text = "有私人管家的感觉真好！有什么需要，给“O啦”说一声就好！你也来这找你的私人管家吧：www.app-home.example";
		textObject.title = TITLE;
		return textObject;
	}

	private ImageObject getImageObj(Bitmap bitmap) {
		ImageObject imageObject = new ImageObject();
		imageObject.setImageObject(bitmap);
		return imageObject;
	}

	/**
	 * Asks for page 1, ten orders, with a 32-character random nonce. The base address comes from
	 * the api_url preference, with a built-in fallback. The same values are copied into map, and
	 * Signature.getSign signs only map's entries with the key from Tool.getKey. The sign then goes
	 * into params but not into map, so any new request field must be added to both.
	 */
	private void getMyOrderList() {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + "okws/order/list/V1?";
		RequestParams params = new RequestParams();
		params.put("ver", 1);
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		params.put("userNo", MyInfo.getNo(this));
		params.put("ver", 1);
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		params.put("pageNum", 1);
		params.put("pageSize", 10);
		String nonce = RandomStringGenerator.getRandomStringByLength(32);
		params.put("nonce", nonce);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ver", 1);
		map.put("platVer", Tool.getVersionCode(this));
		map.put("plat", 1);
		map.put("userNo", MyInfo.getNo(this));
		map.put("ver", 1);
		map.put("platVer", Tool.getVersionCode(this));
		map.put("plat", 1);
		map.put("pageNum", 1);
		map.put("pageSize", 10);
		map.put("nonce", nonce);
		String sign = Signature.getSign(map, Tool.getKey(getApplicationContext()));
		params.put("sign", sign);
		// AsyncHttpClient runs these callbacks on the thread that created the handler, here the
		// main thread, which is why they can touch views directly.
		client.post(url, params, new AsyncHttpResponseHandler() {
			// 响应成功时调用
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					// The body is parsed by the api parser inherited from BaseActivity. The list
					// is stored before the codes are checked, so the row taps read it even when
					// loadView is skipped.
					Orders orders = api.getMyOrderList(new String(responseBody));
					orderDetailList = orders.getOrderList();
					if (orders.getCode() == 0 && orders.geteCode() == 0) {
						loadView();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
				}
			}

			// 响应失败时调用
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			}
		});
	}

	/**
	 * Accepts a nickname only when the result code is 40 and data is present. It updates the label
	 * and the cached userInfo, not the stored copy.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 40 && data != null) {
			String nickname = data.getStringExtra("nickname");
			nickNameTextView.setText(nickname);
			userInfo.setNickName(nickname);
		}
	}

	/**
	 * Sends the package name and the installed versionCode with the same nonce-and-sign pattern as
	 * the order request. From the answer it shows a forced dialog when upgrade is 1, an optional
	 * one when it is 0, and nothing for any other value. It shows an up-to-date toast when no new
	 * version exists or the codes are nonzero.
	 */
	private void checkVersionUpdate() {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + "okws/api/checkVer/V1?";
		RequestParams params = new RequestParams();
		params.put("userNo", MyInfo.getNo(this));
		params.put("ver", 1);
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		String packageName = getPackageName();
		PackageManager pm = getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		int versionCode = packageInfo.versionCode;
		params.put("packageName", packageName);
		params.put("versionNo", versionCode);
		String nonce = RandomStringGenerator.getRandomStringByLength(32);
		params.put("nonce", nonce);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ver", 1);
		map.put("platVer", Tool.getVersionCode(this));
		map.put("plat", 1);
		map.put("userNo", MyInfo.getNo(this));
		map.put("packageName", packageName);
		map.put("versionNo", versionCode);
		map.put("nonce", nonce);
		String sign = Signature.getSign(map, Tool.getKey(getApplicationContext()));
		params.put("sign", sign);
		client.post(url, params, new AsyncHttpResponseHandler() {
			// 响应成功时调用
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// The dialog is dismissed before parsing, so a parse failure still leaves no
					// spinner on screen.
					if (null != checkDialog) {
						checkDialog.dismiss();
					}
					try {
						VersionInfo versionInfo = api.checkAppUpdate(MyInfoActivity.this, new String(responseBody));
						if (versionInfo.getCode() == 0 && versionInfo.geteCode() == 0) {
							if (versionInfo.isNewVersion()) {
								String message = versionInfo.getRemark();
								String versionMessage = "";
								// Turns each "<br/>" separator into a line break, so "a<br/>b"
								// becomes "a", a newline, "b", a newline. A remark without the
								// separator, or a null remark, is used unchanged.
								if (message != null && message.contains("<br/>")) {
									String[] messages = message.split("<br/>");
									for (int i = 0; i < messages.length; i++) {
										versionMessage = versionMessage + messages[i] + "\n";
									}
								} else {
									versionMessage = message;
								}
								if (versionInfo.getUpgrade() == 1) {
									setWindowOnlyAlert(versionMessage, versionInfo.getDownLoadUrl());
								} else if (versionInfo.getUpgrade() == 0) {
									setWindowAlert(versionMessage, versionInfo.getDownLoadUrl());
								}
							} else {
								Toast.makeText(MyInfoActivity.this, "你已经是最新版本了", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(MyInfoActivity.this, "你已经是最新版本了", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (checkDialog != null && checkDialog.isShowing()) {
							checkDialog.dismiss();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (checkDialog != null && checkDialog.isShowing()) {
						checkDialog.dismiss();
					}
				}
			}

			// 响应失败时调用
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (checkDialog != null && checkDialog.isShowing()) {
					checkDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Shows an optional update prompt. show() comes first so that the dialog window exists before
	 * its content is replaced with the custom layout. OK dismisses the dialog and starts the
	 * download of path, and Cancel only dismisses it.
	 */
	public void setWindowAlert(String description, final String path) {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面
		window.setContentView(R.layout.app_update_alert_dialog);
		TextView textView = (TextView) window.findViewById(R.id.description);
		textView.setText(description);
		TextView ok = (TextView) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				downloadUpdatedApp(path);
			}
		});

		TextView cancel = (TextView) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
	}

	/**
	 * The forced variant has no cancel button and setCancelable(false), so back presses and
	 * outside taps cannot close it. OK is the only way out, and it starts the download.
	 */
	public void setWindowOnlyAlert(String description, final String path) {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setCancelable(false);
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面
		window.setContentView(R.layout.app_only_update_alert_dialog);
		TextView textView = (TextView) window.findViewById(R.id.description);
		textView.setText(description);
		TextView ok = (TextView) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				downloadUpdatedApp(path);
			}
		});
	}

	/**
	 * Starts UpdateVersionService with the address under the update_url extra, but only when
	 * FileDeskAllocator reports a storage card. Otherwise it shows a short toast.
	 */
	public void downloadUpdatedApp(String url) {

		if (FileDeskAllocator.isCardExist()) {
			Intent updateIntent = new Intent(this, UpdateVersionService.class);
			updateIntent.putExtra("update_url", url);
			startService(updateIntent);
		} else {
			Toast.makeText(this, "sd card faild", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Catches the IllegalArgumentException that unbindService throws when this connection is not
	 * bound, and logs it instead.
	 */
	private void unbindXMPPService() {
		try {
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			L.e("Service wasn't bound!");
		}
	}

	/**
	 * BIND_AUTO_CREATE starts MessageService if it is not already running, and the connection's
	 * callbacks then supply messageService.
	 */
	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, MessageService.class);
		bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindXMPPService();
	}
}

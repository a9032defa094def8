/*
 * Shows one order, named by the orderNo extra. When the device is online, onCreate opens a
 * progress dialog and sends one signed request for the order's detail. A good answer fills theme,
 * price, status, remark, time and id; any other outcome leaves the fields empty and shows
 * load_failure. The status words come from OrderDetailAdapter.setOrderStatus, so the list and the
 * detail show the same text and colour.
 */
package com.vellavel.ok.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vellavel.ok.R;
import com.vellavel.ok.adapter.OrderDetailAdapter;
import com.vellavel.ok.entity.OrderDetail;
import com.vellavel.ok.entity.OrderDetails;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.tool.NetUtil;
import com.vellavel.ok.tool.PreferenceUtils;
import com.vellavel.ok.tool.RandomStringGenerator;
import com.vellavel.ok.tool.Signature;
import com.vellavel.ok.tool.Tool;
import com.vellavel.ok.view.MyProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 订单详情
 */
public class OrderDetailActivity extends BaseActivity {
	TextView close_text;
	TextView order_theme, order_price, order_status, order_detail, order_time, order_no;
	/**
	 * Created only when the request is sent; the handlers check it for null before dismissing.
	 */
	ProgressDialog progressDialog;
	/**
	 * Read from the orderNo extra before the request uses it.
	 */
	String orderNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		orderNo = getIntent().getStringExtra("orderNo");
		close_text = (TextView) findViewById(R.id.close_text);
		close_text.setText("订单详情");
		order_theme = (TextView) findViewById(R.id.order_theme);
		order_price = (TextView) findViewById(R.id.order_price);
		order_status = (TextView) findViewById(R.id.order_status);
		order_detail = (TextView) findViewById(R.id.order_detail);
		order_time = (TextView) findViewById(R.id.order_time);
		order_no = (TextView) findViewById(R.id.order_no);
		// With no network nothing is requested, and the screen stays empty apart from the toast.
		if (NetUtil.getNetworkState(this) != 0) {
			progressDialog = MyProgressDialog.getProgressDialog(this);
			initData();
		} else {
			MyInfo.showToast(this, getResources().getString(R.string.no_network));
		}
	}

	private void initData() {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + "okws/order/detail/V1?";
		RequestParams params = new RequestParams();
		params.put("userNo", MyInfo.getNo(this));
		params.put("orderNo", orderNo);
		params.put("ver", 1);
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		// The nonce and every field go both into params and into the map the sign is computed
		// from, so the two must list the same fields.
		String nonce = RandomStringGenerator.getRandomStringByLength(32);
		params.put("nonce", nonce);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userNo", MyInfo.getNo(this));
		map.put("orderNo", orderNo);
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
				// The dialog closes first, so every outcome below ends with it gone.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				try {
					OrderDetails orderDetails = api.getMyOrderDetail(new String(response));
					OrderDetail orderDetail = orderDetails.getOrderDetail();
					// Success needs code 0, eCode 0 and a detail object; zero codes with no detail
					// still count as a failure.
					if (orderDetails.getCode() == 0 && orderDetails.geteCode() == 0
							&& orderDetail != null) {
						order_theme.setText(orderDetail.getTheme());
						// The price is shown as String.valueOf renders it, with no formatting.
						order_price.setText(String.valueOf(orderDetail.getOrderPrice()));
						OrderDetailAdapter.setOrderStatus(order_status, orderDetail);
						order_detail.setText(orderDetail.getRemark());
						order_time.setText(orderDetail.getTime());
						order_no.setText(orderDetail.getOrderId());
					} else {
						MyInfo.showToast(OrderDetailActivity.this,
								getResources().getString(R.string.load_failure));
					}
				} catch (Exception e) {
					// Parse errors and missing fields land here and show the same load_failure
					// toast as a server error.
					e.printStackTrace();
					MyInfo.showToast(OrderDetailActivity.this,
							getResources().getString(R.string.load_failure));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				MyInfo.showToast(OrderDetailActivity.this,
						getResources().getString(R.string.load_failure));
			}
		});
	}
}

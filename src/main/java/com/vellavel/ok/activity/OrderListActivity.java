/*
 * Shows the signed-in user's orders in a paged list that loads more on scroll. onResume resets
 * page to 1 and, with a network, calls initData(0); that response replaces orderList and rebuilds
 * the list, footer and adapter through initDataViews. When scrolling comes to rest on the footer
 * row, initData(2) is called, which appends the next page through the adapter and advances page.
 * page, loadingPage and pageSize tie each request to its response, and tapping a row opens
 * OrderDetailActivity for that order's number.
 */
package com.vellavel.ok.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.vellavel.ok.R;
import com.vellavel.ok.adapter.OrderDetailAdapter;
import com.vellavel.ok.entity.OrderDetail;
import com.vellavel.ok.entity.Orders;
import com.vellavel.ok.record.Api;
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

public class OrderListActivity extends BaseActivity implements AbsListView.OnScrollListener {
    OrderDetailAdapter orderDetailAdapter;
    private Api api;
    ListView listview;
    /**
     * Rows per request; a page shorter than this is treated as the last, and the footer is hidden.
     */
    int pageSize = 10;
    /**
     * Next page number to request; starts at 1 and is advanced only after a type-2 response that
     * matches loadingPage.
     */
    int page = 1;
    List<OrderDetail> orderList = new ArrayList<OrderDetail>();
    private TextView btMore;
    private ProgressBar pg;
    /**
     * Adapter position of the last visible row, footer included, updated in onScroll.
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount;
    TextView close_text;
    ProgressDialog progressDialog;
    LinearLayout layoutFooter;
    boolean isDelete = false;
    /**
     * Page number sent by the most recent request.
     */
    int loadingPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        api = Api.newInstance();
        setContentView(R.layout.order_list);
        initViews();
    }

    /**
     * Rebuilds the list around the current orderList whenever a first page arrives. An old footer
     * is removed before a new one is inflated and added, so footers do not pile up, and adding it
     * as not selectable keeps it out of item clicks. Fewer rows than pageSize (for example 7 of
     * 10) hides the spinner and the more text at once.
     */
    public void initDataViews() {
        listview = (ListView) findViewById(R.id.order_list);
        if (orderList == null)
            orderList = new ArrayList<OrderDetail>();
        if (layoutFooter != null)
            listview.removeFooterView(layoutFooter);
        layoutFooter = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.footer, null);
        pg = (ProgressBar) layoutFooter.findViewById(R.id.pg);
        btMore = (TextView) layoutFooter.findViewById(R.id.btMore);
        listview.addFooterView(layoutFooter, null, false);
        listview.setOnScrollListener(this);
        orderDetailAdapter = new OrderDetailAdapter(this, orderList);
        listview.setAdapter(orderDetailAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(OrderListActivity.this, OrderDetailActivity.class);
                // The position indexes orderList directly, because the footer comes after the data
                // rows and cannot be clicked.
                intent.putExtra("orderNo", orderList.get(position).getOrderId());
                startActivityForResult(intent, 11);
            }
        });
        if (orderList.size() < pageSize) {
            pg.setVisibility(View.GONE);
            btMore.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            System.out.println(requestCode);
        }
    }

    private void initViews() {
        close_text = (TextView) findViewById(R.id.close_text);
        close_text.setText("全部订单");
    }

    /**
     * Type 0 loads the first page and rebuilds the views; type 2 loads the next page. Example:
     * after the first load page is still 1, so a type-2 call bumps it to 2 before sending; after
     * that, page already names the next page.
     */
    private void initData(final int type) {

        AsyncHttpClient client = new AsyncHttpClient();
        String url = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + "okws/order/list/V1?";
        RequestParams params = new RequestParams();
        if (type == 1) {
            page = 1;
        }
        if (type == 2 && page == 1) {

            page = page + 1;
        }
        params.put("userNo", MyInfo.getNo(this));
        params.put("ver", 1);
        params.put("platVer", Tool.getVersionCode(this));
        params.put("plat", 1);
        params.put("pageNum", page);
        params.put("pageSize", pageSize);
        String nonce = RandomStringGenerator.getRandomStringByLength(32);
        params.put("nonce", nonce);
        //生成sign的集合map
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ver", 1);
        map.put("platVer", Tool.getVersionCode(this));
        map.put("plat", 1);
        map.put("userNo", MyInfo.getNo(this));
        map.put("ver", 1);
        map.put("platVer", Tool.getVersionCode(this));
        map.put("plat", 1);
        map.put("pageNum", page);
        map.put("pageSize", pageSize);
        map.put("nonce", nonce);
        //生成sign的签名
        String sign = Signature.getSign(map, Tool.getKey(getApplicationContext()));
        params.put("sign", sign);
        // Records which page this request asked for, so the response can tell whether it is still
        // current.
        loadingPage = page;
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] response) {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Orders orders = api.getMyOrderList(new String(response));
                    if (orders.getCode() == 0 && orders.geteCode() == 0) {
                        if (type == 0) {
                            OrderListActivity.this.orderList = orders.getOrderList();
                            initDataViews();
                        } else if (type == 2) {
                            if (orders != null && orders.getOrderList() != null && orders.getOrderList().size() > 0) {
                                // Appends only while page still equals the requested page.
                                // Example: two scroll stops before any reply both request page 2;
                                // the first reply appends and moves page to 3, and the second sees
                                // 3 ≠ 2 and is dropped.
                                if (page == loadingPage) {
                                    page++;
                                    orderDetailAdapter.setDataView(orders.getOrderList());
                                    if (orders.getOrderList().size() < pageSize) {
                                        pg.setVisibility(View.GONE);
                                        btMore.setVisibility(View.GONE);
                                    }
                                }

                            } else {
                                // An empty or missing page ends paging by hiding the footer
                                // contents.
                                pg.setVisibility(View.GONE);
                                btMore.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        MyInfo.showToast(OrderListActivity.this, orders.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MyInfo.showToast(OrderListActivity.this, getResources().getString(R.string.load_failure));
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                // On HTTP failure a load-failure toast is shown and the dialog closed; page is
                // left unchanged, so the next scroll retries the same page.
                MyInfo.showToast(OrderListActivity.this, getResources().getString(R.string.load_failure));
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 滑动翻页
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The last data index plus one is the footer's position, so loading fires only when the
        // scroll rests with the footer as the last visible row. Example: 10 orders occupy 0–9, the
        // footer is 10, and visibleLastIndex must be 10.
        int itemsLastIndex = orderDetailAdapter.getCount() - 1;    //数据集最后一项的索引
        int lastIndex = itemsLastIndex + 1;
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
            initData(2);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        // Example: first visible 3 and 8 rows visible gives last index 10.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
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
        // Reset so every resume, including the return from OrderDetailActivity, reloads from the
        // first page.
        page = 1;
        int network = NetUtil.getNetworkState(OrderListActivity.this);
        if (network != 0) {
            progressDialog = MyProgressDialog.getProgressDialog(OrderListActivity.this);
            initData(0);
        } else {
            MyInfo.showToast(OrderListActivity.this, "网络连接失败,请检查网络");
        }
    }
}

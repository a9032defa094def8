/*
 * Order list adapter: each row shows the theme, the price and the status given by setOrderStatus.
 * setDataView appends the next page to the list passed at construction and refreshes the view, so
 * pages build up in that one list.
 */
package com.vellavel.ok.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellavel.ok.R;
import com.vellavel.ok.entity.OrderDetail;

import java.util.List;

/**
 *	@function 订单列表：主题、金额和订单状态(与MyInfoActivity.setOrderStatus相同的文字)
 *	@package com.vellavel.ok.adapter
 */
public class OrderDetailAdapter extends BaseAdapter {

	private Context context;
	private List<OrderDetail> list;

	public OrderDetailAdapter(Context context, List<OrderDetail> list) {
		this.context = context;
		this.list = list;
	}

	/** 加入下一页的订单 */
	public void setDataView(List<OrderDetail> orderList) {
		// Changes the constructor's list in place, so that list must not be null here.
		list.addAll(orderList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.order_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.order_title);
			holder.amount = (TextView) convertView.findViewById(R.id.order_amount);
			holder.status = (TextView) convertView.findViewById(R.id.order_pay_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		OrderDetail orderDetail = list.get(position);
		holder.title.setText(orderDetail.getTheme());
		holder.amount.setText(String.valueOf(orderDetail.getOrderPrice()));
		setOrderStatus(holder.status, orderDetail);
		return convertView;
	}

	/** The status words and colours of MyInfoActivity.setOrderStatus, also for OrderDetailActivity. */
	public static void setOrderStatus(TextView textView, OrderDetail orderDetail) {
		// Payment status decides first. Any value but 7 shows payment text in the login_out_text
		// colour: payStatus 4 gives 支付失败, and every other value, e.g. 0, gives 待支付. Only with
		// payStatus 7 does the order status count.
		if (orderDetail.getPayStatus() != 7) {
			textView.setText(orderDetail.getPayStatus() == 4 ? "支付失败" : "待支付");
			textView.setTextColor(textView.getResources().getColor(R.color.login_out_text));
			return;
		}
		String status = "";
		// With payStatus 7, orderStatus 4 shows 执行中 and 16 shows 完成; a value outside the six cases
		// leaves the text empty, still in the order_finish_status colour.
		switch (orderDetail.getOrderStatus()) {
		case 1:
			status = "等待执行";
			break;
		case 4:
			status = "执行中";
			break;
		case 7:
			status = "过期";
			break;
		case 10:
			status = "取消";
			break;
		case 13:
			status = "异常";
			break;
		case 16:
			status = "完成";
			break;
		}
		textView.setText(status);
		textView.setTextColor(textView.getResources().getColor(R.color.order_finish_status));
	}

	static class ViewHolder {
		TextView title;
		TextView amount;
		TextView status;
	}
}

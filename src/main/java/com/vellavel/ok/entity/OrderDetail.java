/*
 * Plain data holder for one order as shown to the user: identifiers, summary text, price, two
 * integer statuses and a creation time kept as text. It has no logic; each getter returns what its
 * setter last stored, and unset fields stay null, 0 or 0.0f.
 */
package com.vellavel.ok.entity;

public class OrderDetail {
	// orderNo
	private String orderId;
	// summary
	private String theme;
	private float orderPrice;
	/**
	 * Both status codes are plain ints; no allowed values are defined or checked here.
	 */
	private int orderStatus;
	private int payStatus;
	// detail
	private String remark;
	// createTime
	private String time;
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getTheme() {
		return theme;
	}
	public void setTheme(String theme) {
		this.theme = theme;
	}
	public float getOrderPrice() {
		return orderPrice;
	}
	public void setOrderPrice(float orderPrice) {
		this.orderPrice = orderPrice;
	}
	public int getOrderStatus() {
		return orderStatus;
	}
	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}
	public int getPayStatus() {
		return payStatus;
	}
	public void setPayStatus(int payStatus) {
		this.payStatus = payStatus;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
}

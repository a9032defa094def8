/*
 * Api.getMyOrderDetail fills this with code and eCode, and with an OrderDetail only when both are
 * 0 and the reply carries data.
 */
package com.vellavel.ok.entity;

public class OrderDetails {
	private int code;
    private int eCode;
    private OrderDetail orderDetail;
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public int geteCode() {
		return eCode;
	}
	public void seteCode(int eCode) {
		this.eCode = eCode;
	}
	public OrderDetail getOrderDetail() {
		return orderDetail;
	}
	public void setOrderDetail(OrderDetail orderDetail) {
		this.orderDetail = orderDetail;
	}
}

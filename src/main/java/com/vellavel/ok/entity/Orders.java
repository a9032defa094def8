/*
 * Response wrapper for an order-list request, holding two result codes, a message and the orders.
 * Every field is a plain value set from outside; orderList stays null until setOrderList runs, so
 * callers must check it.
 */
package com.vellavel.ok.entity;

import java.util.List;

public class Orders {
	private int code;
	private int eCode;
	private String msg;
	private List<OrderDetail> orderList;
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
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public List<OrderDetail> getOrderList() {
		return orderList;
	}
	public void setOrderList(List<OrderDetail> orderList) {
		this.orderList = orderList;
	}
}

/*
 * Holds one locally saved user's id, mobile, password and nick name exactly as they were set.
 * MyInfo returns instances of it read from the local database; fields that were never set remain
 * null.
 */
package com.vellavel.ok.entity;

public class UserInfo {
	// userNo, also the XMPP user name
	private String id;
	private String mobile;
	private String password;
	private String nickName;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}

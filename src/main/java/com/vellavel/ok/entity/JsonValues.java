/*
 * Api fills this holder from a server reply. Every reply sets code, eCode and msg, plus whichever
 * payload the call carries: userNo, fname, customService with typeCode, or a UserInfo. Fields a
 * parser does not touch keep Java defaults: 0 for ints and null for references.
 */
package com.vellavel.ok.entity;

public class JsonValues {
	private int code;
    private int eCode;
	private String msg;
	private String userNo;
	private String fname;
	private String customService;
	/**
	 * Holds the nested data.code read by Api.getPublic, which is separate from the top-level code.
	 */
	private int typeCode;
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public int getTypeCode() {
		return typeCode;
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
	public String getUserNo() {
		return userNo;
	}
	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}
	public UserInfo getUserInfo() {
		return userInfo;
	}
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	private UserInfo userInfo;
	public String getFname() {
		return fname;
	}
	public void setFname(String fname) {
		this.fname = fname;
	}
	public String getCustomService() {
		return customService;
	}
	public void setCustomService(String customService) {
		this.customService = customService;
	}
	public void setTypeCode(int typeCode) {
		this.typeCode = typeCode;
	}
}

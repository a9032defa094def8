/*
 * Holds the answer to a version check: result codes, whether a newer version exists, where to
 * download it, release notes and how the upgrade must be applied. All fields are plain values with
 * no checks, so an upgrade value other than 1 or 0 passes through unchanged.
 */
package com.vellavel.ok.entity;

public class VersionInfo {
	private int code;
	private int eCode;
	private boolean newVersion;
	private String downLoadUrl;
	private String remark;
	// 1: 强制更新, 0: 可选更新
	private int upgrade;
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
	public boolean isNewVersion() {
		return newVersion;
	}
	public void setNewVersion(boolean newVersion) {
		this.newVersion = newVersion;
	}
	public String getDownLoadUrl() {
		return downLoadUrl;
	}
	public void setDownLoadUrl(String downLoadUrl) {
		this.downLoadUrl = downLoadUrl;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public int getUpgrade() {
		return upgrade;
	}
	public void setUpgrade(int upgrade) {
		this.upgrade = upgrade;
	}
}

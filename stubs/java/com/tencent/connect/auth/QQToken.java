// Stand-in for the QQ SDK's QQToken, which no registry serves: the app's QQ credentials.
package com.tencent.connect.auth;

public class QQToken {

	private final String appId;

	public QQToken(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}
}

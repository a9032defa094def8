package com.vellavel.ok.xmpp;

/**
 * 连接状态回调：MessageService 在连接中、连接成功和连接失败时通知界面
 */
public interface IConnectionStatusCallback {

	/**
	 * @param connectedState MessageService.CONNECTED, CONNECTING 或 DISCONNECTED
	 * @param reason 失败原因，成功时为空
	 */
	void connectionStatusChanged(int connectedState, String reason);
}

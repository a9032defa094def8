// Stand-in for the Weibo SDK's IWeiboShareAPI, which no registry serves: the link to the Weibo app.
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {

	boolean registerApp();

	boolean isWeiboAppInstalled();

	/** The share API level the installed Weibo app supports; -1 without one. */
	int getWeiboAppSupportAPI();

	void registerWeiboDownloadListener(IWeiboDownloadListener listener);

	/** Hands the request to Weibo; false when it could not be sent. */
	boolean sendRequest(SendMultiMessageToWeiboRequest request);
}

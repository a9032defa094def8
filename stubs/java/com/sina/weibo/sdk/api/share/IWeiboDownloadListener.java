// Stand-in for the Weibo SDK's IWeiboDownloadListener, which no registry serves:
// told when the offer to download the missing Weibo app is declined.
package com.sina.weibo.sdk.api.share;

public interface IWeiboDownloadListener {

	void onCancel();
}

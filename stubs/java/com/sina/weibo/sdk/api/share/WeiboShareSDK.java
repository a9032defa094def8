// Stand-in for the Weibo SDK's WeiboShareSDK, which no registry serves.
// There is no Weibo app on this device, and the API says so: a request is kept in lastRequest,
// where a run can read it, and since no download of the app can be offered, a registered
// download listener is told the offer was declined.
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {

	/** The last request any IWeiboShareAPI was given. */
	public static volatile SendMultiMessageToWeiboRequest lastRequest;

	private WeiboShareSDK() {
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			private IWeiboDownloadListener downloadListener;

			@Override
			public boolean registerApp() {
				return false;
			}

			@Override
			public boolean isWeiboAppInstalled() {
				return false;
			}

			@Override
			public int getWeiboAppSupportAPI() {
				return -1;
			}

			@Override
			public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
				downloadListener = listener;
			}

			@Override
			public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
				lastRequest = request;
				if (downloadListener != null) {
					downloadListener.onCancel();
				}
				return false;
			}
		};
	}
}

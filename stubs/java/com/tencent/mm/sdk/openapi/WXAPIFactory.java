// Stand-in for the WeChat SDK's WXAPIFactory, which no registry serves.
// There is no WeChat app on this device: registering and sending answer false, and the last
// request handed over is kept in lastReq, where a run can read it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

	/** The last request any IWXAPI was given. */
	public static volatile SendMessageToWX.Req lastReq;

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return false;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				lastReq = req;
				return false;
			}
		};
	}
}

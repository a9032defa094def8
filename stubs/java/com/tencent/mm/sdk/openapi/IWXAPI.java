// Stand-in for the WeChat SDK's IWXAPI, which no registry serves: the link to the WeChat app.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {

	/** Registers the app with WeChat; false when there is no WeChat app to register with. */
	boolean registerApp(String appId);

	/** Hands the request to WeChat; false when it could not be sent. */
	boolean sendReq(SendMessageToWX.Req req);
}

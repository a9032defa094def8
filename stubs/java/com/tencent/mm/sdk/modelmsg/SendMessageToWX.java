// Stand-in for the WeChat SDK's SendMessageToWX, which no registry serves:
// the request to share a message with a chat (WXSceneSession) or the timeline (WXSceneTimeline).
package com.tencent.mm.sdk.modelmsg;

public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}

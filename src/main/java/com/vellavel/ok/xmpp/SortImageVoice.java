/*
 * Message parameter giving the kind of message; BaseService.notifyClient uses the same codes to
 * choose a placeholder text. getId returns the raw code.
 */
package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 消息类型，0 文字，1 图片，2 语音，3 位置，4 订单: <param xmlns="messageType">…</param>
 */
public class SortImageVoice extends ParamExtension {

	public SortImageVoice(String value) {
		super("messageType", value);
	}

	public String getId() {
		return value;
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new SortImageVoice(parser.nextText());
		}
	}
}

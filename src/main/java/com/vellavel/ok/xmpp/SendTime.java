/*
 * Message parameter for the send time; TimeUtil.getTimesIM produces text in this format, and getId
 * returns it unparsed.
 */
package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 发送时间，yyyy-MM-dd HH:mm:ss: <param xmlns="time">…</param>
 */
public class SendTime extends ParamExtension {

	public SendTime(String value) {
		super("time", value);
	}

	public String getId() {
		return value;
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new SendTime(parser.nextText());
		}
	}
}

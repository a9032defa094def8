/*
 * Message parameter carrying the voice length. getId returns the raw text, and the Provider
 * rebuilds an instance from the element text while parsing.
 */
package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 语音时长（秒）: <param xmlns="duration">…</param>
 */
public class Duration extends ParamExtension {

	public Duration(String value) {
		super("duration", value);
	}

	public String getId() {
		return value;
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new Duration(parser.nextText());
		}
	}
}

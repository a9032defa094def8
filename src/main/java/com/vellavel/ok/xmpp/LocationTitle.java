/*
 * Message parameter holding a location's address text, which getId returns as it is; the Provider
 * rebuilds it from the parsed element text.
 */
package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 位置的地址: <param xmlns="place">…</param>
 */
public class LocationTitle extends ParamExtension {

	public LocationTitle(String value) {
		super("place", value);
	}

	public String getId() {
		return value;
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new LocationTitle(parser.nextText());
		}
	}
}

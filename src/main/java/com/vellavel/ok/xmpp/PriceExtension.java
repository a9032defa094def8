/*
 * Message parameter carrying a price as text; nothing parses it as a number, and like
 * OrderNoExtension it has no getter beyond the protected value.
 */
package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 价格: <param xmlns="price">…</param>
 */
public class PriceExtension extends ParamExtension {

	public PriceExtension(String value) {
		super("price", value);
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new PriceExtension(parser.nextText());
		}
	}
}

/*
 * Message parameter carrying an order number. It has no getter of its own, so the value is
 * reachable only through the protected value field or toXML.
 */
package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 订单号: <param xmlns="orderNo">…</param>
 */
public class OrderNoExtension extends ParamExtension {

	public OrderNoExtension(String value) {
		super("orderNo", value);
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new OrderNoExtension(parser.nextText());
		}
	}
}

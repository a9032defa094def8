package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * 价格: <param xmlns="price">…</param>
 */
public class PriceExtension implements PacketExtension {

	private String price;

	public PriceExtension(String price) {
		this.price = price;
	}

	@Override
	public String getElementName() {
		return "param";
	}

	@Override
	public String getNamespace() {
		return "price";
	}

	@Override
	public CharSequence toXML() {
		return new XmlStringBuilder(this).rightAngelBracket().optAppend(StringUtils.escapeForXML(price)).closeElement(this);
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new PriceExtension(parser.nextText());
		}
	}
}

package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * 位置的地址: <param xmlns="place">…</param>
 */
public class LocationTitle implements PacketExtension {

	private String id;

	public LocationTitle(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public String getElementName() {
		return "param";
	}

	@Override
	public String getNamespace() {
		return "place";
	}

	@Override
	public CharSequence toXML() {
		return new XmlStringBuilder(this).rightAngelBracket().optAppend(StringUtils.escapeForXML(id)).closeElement(this);
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new LocationTitle(parser.nextText());
		}
	}
}

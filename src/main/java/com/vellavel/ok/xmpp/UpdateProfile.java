/*
 * Models an empty notify extension with a fixed element name and namespace; the Provider skips
 * everything inside the element and answers a new instance, so the notice carries no data beyond
 * its arrival.
 */
package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 个人信息变更通知: <notify xmlns="com:yc8:notify"/>
 */
public class UpdateProfile implements PacketExtension {

	@Override
	public String getElementName() {
		return "notify";
	}

	@Override
	public String getNamespace() {
		return "com:yc8:notify";
	}

	@Override
	public CharSequence toXML() {
		return "<notify xmlns=\"com:yc8:notify\"/>";
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			int depth = parser.getDepth();
			// Reads up to the end tag at the starting depth, leaving the parser on the element's
			// own closing tag.
			while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			}
			return new UpdateProfile();
		}
	}
}

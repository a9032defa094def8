/*
 * Parses a pushed extension into a SystemMessage by walking its child elements: each child's tag
 * name becomes a key, and its text becomes the value.
 */
package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 解析系统推送 <push xmlns="com:okapp:push">，每个子元素是一个字段
 */
public class SystemMessageProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		SystemMessage message = new SystemMessage();
		int depth = parser.getDepth();
		int event = parser.next();
		// The loop ends only at the end tag at the starting depth, so the parser is left on the
		// extension's own closing tag; nextText already moves past each child's end tag.
		while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (event == XmlPullParser.START_TAG) {
				message.setValue(parser.getName(), parser.nextText());
			}
			event = parser.next();
		}
		return message;
	}
}

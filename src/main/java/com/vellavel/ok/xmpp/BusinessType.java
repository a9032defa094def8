/*
 * Message parameter carrying the business type in a param element; its Provider reads the element
 * text back into one. nextText reads the text and leaves the parser on the end tag.
 */
package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 业务类型，0 普通会话: <param xmlns="businessType">…</param>
 */
public class BusinessType extends ParamExtension {

	public BusinessType(String value) {
		super("businessType", value);
	}

	public String getBusinessType() {
		return value;
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new BusinessType(parser.nextText());
		}
	}
}

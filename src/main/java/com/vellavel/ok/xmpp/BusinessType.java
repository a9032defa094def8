package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * 业务类型，0 普通会话: <param xmlns="businessType">…</param>
 */
public class BusinessType implements PacketExtension {

	private String businessType;

	public BusinessType(String businessType) {
		this.businessType = businessType;
	}

	public String getBusinessType() {
		return businessType;
	}

	@Override
	public String getElementName() {
		return "param";
	}

	@Override
	public String getNamespace() {
		return "businessType";
	}

	@Override
	public CharSequence toXML() {
		return new XmlStringBuilder(this).rightAngelBracket().optAppend(StringUtils.escapeForXML(businessType)).closeElement(this);
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new BusinessType(parser.nextText());
		}
	}
}

package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * 消息类型，0 文字，1 图片，2 语音，3 位置，4 订单: <param xmlns="messageType">…</param>
 */
public class SortImageVoice implements PacketExtension {

	private String id;

	public SortImageVoice(String id) {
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
		return "messageType";
	}

	@Override
	public CharSequence toXML() {
		return new XmlStringBuilder(this).rightAngelBracket().optAppend(StringUtils.escapeForXML(id)).closeElement(this);
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new SortImageVoice(parser.nextText());
		}
	}
}

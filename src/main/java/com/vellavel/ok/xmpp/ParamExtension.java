/*
 * Shared base for the single-value message parameters: each subclass fixes a namespace and holds
 * the value, and all of them serialize as a param element.
 */
package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 消息里的一项参数: <param xmlns="命名空间">值</param>
 */
public abstract class ParamExtension implements PacketExtension {

	private final String namespace;

	protected final String value;

	protected ParamExtension(String namespace, String value) {
		this.namespace = namespace;
		this.value = value;
	}

	@Override
	public String getElementName() {
		return "param";
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	@Override
	public CharSequence toXML() {
		// The value is XML-escaped, so "a<b" is written as "a&lt;b" and cannot break the stanza.
		return new XmlStringBuilder(this).rightAngelBracket().optAppend(StringUtils.escapeForXML(value)).closeElement(this);
	}
}

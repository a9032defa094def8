/*
 * Push extension from the server holding a type code plus optional fields. Code in this package
 * fills it through setValue, readers then use the getters, and toXML writes only the fields that
 * are set.
 */
package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 系统推送: <push xmlns="com:okapp:push"><type>…</type><context>…</context>…</push>
 * type 1001 指定管家（context 为管家账号），1002 取消管家，2001 订单消息（time、theme、detail、price、orderNo）
 */
public class SystemMessage implements PacketExtension {

	private String type;
	private String context;
	private String time;
	private String theme;
	private String detail;
	private String price;
	private String orderNo;

	/**
	 * Package-private, so only code in this package fills the fields; unknown names are ignored,
	 * and a repeated name overwrites the earlier value.
	 */
	void setValue(String name, String value) {
		if ("type".equals(name)) {
			type = value;
		} else if ("context".equals(name)) {
			context = value;
		} else if ("time".equals(name)) {
			time = value;
		} else if ("theme".equals(name)) {
			theme = value;
		} else if ("detail".equals(name)) {
			detail = value;
		} else if ("price".equals(name)) {
			price = value;
		} else if ("orderNo".equals(name)) {
			orderNo = value;
		}
	}

	public String getType() {
		return type;
	}

	public String getContext() {
		return context;
	}

	public String getTime() {
		return time;
	}

	public String getTheme() {
		return theme;
	}

	public String getDetail() {
		return detail;
	}

	public String getPrice() {
		return price;
	}

	public String getOrderNo() {
		return orderNo;
	}

	@Override
	public String getElementName() {
		return "push";
	}

	@Override
	public String getNamespace() {
		return "com:okapp:push";
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this).rightAngelBracket();
		// optElement skips null fields, and the elements always appear in this fixed order,
		// whatever order they were set in.
		xml.optElement("type", type).optElement("context", context).optElement("time", time);
		xml.optElement("theme", theme).optElement("detail", detail).optElement("price", price).optElement("orderNo", orderNo);
		return xml.closeElement(this);
	}
}

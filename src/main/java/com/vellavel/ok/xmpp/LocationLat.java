package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * 位置的经纬度，"纬度,经度": <param xmlns="coord">…</param>
 */
public class LocationLat implements PacketExtension {

	private String lat_lon;

	public LocationLat(String lat_lon) {
		this.lat_lon = lat_lon;
	}

	public String getLat_lon() {
		return lat_lon;
	}

	@Override
	public String getElementName() {
		return "param";
	}

	@Override
	public String getNamespace() {
		return "coord";
	}

	@Override
	public CharSequence toXML() {
		return new XmlStringBuilder(this).rightAngelBracket().optAppend(StringUtils.escapeForXML(lat_lon)).closeElement(this);
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new LocationLat(parser.nextText());
		}
	}
}

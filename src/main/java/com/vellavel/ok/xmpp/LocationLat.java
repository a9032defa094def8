/*
 * Message parameter holding a location's coordinates as a single string. getLat_lon returns the
 * text unparsed, and the Provider builds an instance from the element text.
 */
package com.vellavel.ok.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 位置的经纬度，"纬度,经度": <param xmlns="coord">…</param>
 */
public class LocationLat extends ParamExtension {

	public LocationLat(String value) {
		super("coord", value);
	}

	public String getLat_lon() {
		return value;
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new LocationLat(parser.nextText());
		}
	}
}

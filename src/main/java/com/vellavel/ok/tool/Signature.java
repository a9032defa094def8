/*
 * Signs request parameters with a shared key; the same map and key always give the same
 * 32-character uppercase hex string.
 */
package com.vellavel.ok.tool;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Signature {

	/**
	 * 请求签名：参数按名排序，去掉空值，拼成 "a=1&b=2&key=<key>"，取 MD5 的大写十六进制
	 */
	public static String getSign(Map<String, Object> map, String key) {
		List<String> names = new ArrayList<String>(map.keySet());
		Collections.sort(names);
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			Object value = map.get(name);
			// Null values and values whose text is empty are left out: {b=2, a=1, c=""} gives
			// "a=1&b=2&key=" followed by the key.
			if (value != null && !"".equals(value.toString())) {
				sb.append(name).append('=').append(value).append('&');
			}
		}
		sb.append("key=").append(key);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02X", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Checked exceptions from the digest and the encoding are rethrown as unchecked.
			throw new RuntimeException(e);
		}
	}
}

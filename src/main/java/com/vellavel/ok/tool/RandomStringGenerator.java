/*
 * Builds random strings from 36 characters, the lowercase letters and the digits.
 */
package com.vellavel.ok.tool;

import java.util.Random;

public class RandomStringGenerator {

	private static final String BASE = "abcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * 指定长度的随机字符串（小写字母和数字），用作请求的 nonce
	 */
	public static String getRandomStringByLength(int length) {
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		// A length of 0 or less returns ""; a new Random is created on each call.
		for (int i = 0; i < length; i++) {
			sb.append(BASE.charAt(random.nextInt(BASE.length())));
		}
		return sb.toString();
	}
}

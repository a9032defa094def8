/*
 * Format checks for user input; both return false on null.
 */
package com.vellavel.ok.tool;

public class RegularVerifier {

	/**
	 * 11 位手机号，以 1 开头，第二位 3~9
	 */
	public static boolean checkMobilePhone(String mobile) {
		// matches requires the whole string to fit: "13812345678" passes, while "12812345678"
		// fails on its second digit.
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

	/**
	 * 只含英文字母和数字
	 */
	public static boolean checkPassword(String password) {
		return password != null && password.matches("[A-Za-z0-9]+");
	}
}

/*
 * Relative request paths; each ends in "?" so query parameters can be appended directly.
 */
package com.vellavel.ok.record;

public class Constants {
	// 图片、语音的访问路径
	public static final String SYSTEMPATH = "okws/im/systemPath/V1?";
	// 获取专属管家
	public static final String CUSTOM_SERVICE = "okws/im/customService/V1?";
}

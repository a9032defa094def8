/*
 * Builds display names from jids and the image-processing query suffixes appended to image URLs.
 */
package com.vellavel.ok.tool;

public class CommonUtil {

	/**
	 * 通知里显示的发送者名字：jid 的用户名部分
	 */
	public static String systemUserConfig(String from) {
		if (from == null) {
			return "";
		}
		// Everything before the first '@' is kept: "alice@host/res" gives "alice", and with no '@'
		// the input is returned whole.
		int at = from.indexOf('@');
		return at < 0 ? from : from.substring(0, at);
	}

	/**
	 * 头像缩略图参数，宽高均为 size（同 Tool.HEADER_PHOTO）
	 */
	public static String getAvatarProc(int size) {
		return "?imageView2/1/w/" + size + "/h/" + size;
	}

	/**
	 * 按宽度等比缩放的图片参数
	 */
	public static String getImageProcByWidth(int width) {
		return "?imageView2/2/w/" + width;
	}
}

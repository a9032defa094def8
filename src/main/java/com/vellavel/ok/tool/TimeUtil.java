/*
 * Formats millisecond timestamps for message stamps and chat display, using the device's default
 * time zone and locale.
 */
package com.vellavel.ok.tool;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	/**
	 * 消息发送时间，接收方按 "yyyy-MM-dd HH:mm:ss" 解析
	 */
	public static String getTimesIM(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	/**
	 * 聊天界面显示的时间：当天只显示时分，否则显示日期和时分
	 */
	public static String getChatTime(long time) {
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
		// Today is decided by comparing formatted date strings, so a message sent a minute before
		// midnight shows its full date once midnight has passed.
		if (day.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
			return new SimpleDateFormat("HH:mm").format(new Date(time));
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}
}

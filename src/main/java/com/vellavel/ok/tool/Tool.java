/*
 * Static helpers shared across the app: broadcast action strings and image-size suffixes,
 * conversions between dp and pixels, reads of stored location, login token and settings from
 * SharedPreferences, and text formatting for elapsed time, distance, age, zodiac sign and plate
 * numbers. No method writes to any field, so each result depends only on its arguments, the clock
 * and the Context passed in. getConstellation builds on getMonth and getDay, which both return 0
 * when the birthday cannot be parsed. getTimeOut takes its window length from getValidTime.
 */
package com.vellavel.ok.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Tool {

	public static final String CLOSE_DIALOG = "com.vellavel.datecar.close.dialog";
	public static final String CLOSE_REGISTER = "com.vellavel.ok.register.close";
	public static final String CLOSE_FORGET_PASSWORD = "com.vellavel.ok.forget.close";
	public static final String LOAD_PHOTO = "com.vellavel.datecar_load_photo";
	public static final String WEIXIN_LOGIN = "com.vellavel.datecar.weixin.login";
	public static final String WEIXIN_REF = "com.vellavel.datecar.weixin.ref";
	public static final String MYINFO = "com.vellavel.my";
	public static final String UPDATE_TOGETHER = "com.vellavel.update.together";
	public static final String UPDATE_INFO = "com.vellavel.datecar.info";
	// 地图页面消息
	public static final String NEW_MAP_MESSAGE = "com.vellavel.map.message";
	// 取消接单地图消息
	public static final String CANCEL_MAP_MESSAGE = "com.vellavel.map.cancel.message";
	// 地图界面更新
	public static final String NEW_MAP_UPDATE_UI = "com.vellavel.map.update.ui";
	// 地图界面数据更新
	public static final String MAP_UPDATE = "com.vellavel.map.update";
	// 关闭界面
	public static final String CLOSE_ACTIVITY = "com.vellavel.close";
	// 聊天界面
	public static final String CHAT_LIST = "com.vellavel.chat_list";
	// 登录
	public static final String ACTION_LOGIN = "com.vellavel.login";
	// 取消登录
	public static final String ACTION_LOGIN_CANCEL = "com.vellavel.login.cancel";
	public static final String LOGIN_ACTION = "com.datecar.datecarim.action.LOGIN";
	// 消息webSocket 变刷新更新
	public static final String UPDATE_OPEN = "com.vellavel.update.open";

	// 车信息发送变化更新
	public static final String UPDATE_CAR_BRAND = "com.vellavel.update.carbrand";

	// 图像大小
	public static final String HEADER_PHOTO = "?imageView2/1/w/200/h/200";
	public static final String VAGUE_PHOTO = "?imageView2/1/w/20/h/20";

	private static final long minute = 60 * 1000;
	private static final long hour = 60 * minute;
	private static final long day = 24 * hour;
	/**
	 * Month is fixed at 31 days and year at 12 such months (372 days), so the counts in
	 * getTimeFormatText are approximate; for example, 30 days ago is not more than a month and
	 * reads "30天前".
	 */
	private static final long month = 31 * day;
	private static final long year = 12 * month;
	// 毫秒数的单位：分钟
	private static long outMinute = 60 * 1000;

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel for non-negative input; for
	 * example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Inverse of dip2px with the same rounding; for example, 5 px at density 1.5 gives 3.33 + 0.5
	 * = 3.83, so 3.
	 */
	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static double getLat(Context mcontext) {
		SharedPreferences prefs = mcontext.getSharedPreferences("lat_lon", Context.MODE_PRIVATE);
		String lat = prefs.getString("lat", "0.0");
		// Coordinates are stored as strings in "lat_lon"; a missing key yields 0.0, and a stored
		// non-numeric string makes Double.valueOf throw NumberFormatException.
		return Double.valueOf(lat);
	}

	public static double getLon(Context mcontext) {
		SharedPreferences prefs = mcontext.getSharedPreferences("lat_lon", Context.MODE_PRIVATE);
		String lon = prefs.getString("lon", "0.0");
		return Double.valueOf(lon);
	}

	/**
	 * Returns null for a null date. Units truncate and every comparison is strictly greater-than,
	 * so exactly 60 s ago still reads "刚刚", and 119 minutes reads "1小时前". A future date gives a
	 * negative diff and also "刚刚".
	 */
	public static String getTimeFormatText(Date date) {
		if (date == null) {
			return null;
		}
		String timeFormatText = null;
		long diff = new Date().getTime() - date.getTime();
		long r = 0;
		if (diff > year) {
			r = (diff / year);
			timeFormatText = r + "年前";
		} else if (diff > month) {
			r = (diff / month);
			timeFormatText = r + "个月前";
		} else if (diff > day) {
			r = (diff / day);
			timeFormatText = r + "天前";
		} else if (diff > hour) {
			r = (diff / hour);
			timeFormatText = r + "小时前";
		} else if (diff > minute) {
			r = (diff / minute);
			timeFormatText = r + "分钟前";
		} else {
			timeFormatText = "刚刚";
		}
		return timeFormatText;
	}

	public static Date strToDateLong(String strDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ParsePosition pos = new ParsePosition(0);
		// The ParsePosition overload returns null instead of throwing when the text does not
		// match, and it ignores any text after the matched pattern.
		return formatter.parse(strDate, pos);
	}

	/**
	 * 通过传进来 t 计算与现在时间的差值，超过有效时间则返回 0
	 * 
	 * @param t
	 */
	public static long getTimeOut(Context context, long t) {
		long mils = System.currentTimeMillis();
		// The window is outMinute (one minute in ms) times valid_time minutes; with the default
		// 30, an age over 1,800,000 ms returns 0. An age exactly at the limit is still returned,
		// and a future t gives a negative value.
		if (mils - t > outMinute * getValidTime(context)) {
			return 0;
		}
		return (mils - t);
	}

	public static int getSeconds(long s) {
		Date date = new Date(s);
		// Reads the seconds field (0–59) of s, taken as an epoch timestamp in the default time
		// zone.
		return date.getSeconds();
	}

	public static int getMinutes(long s) {
		Date date = new Date(s);
		return date.getMinutes();
	}

	public static int getValidTime(Context context) {
		int validTime = 30;
		try {
			// Any exception while reading the preference leaves the default of 30 minutes.
			validTime = PreferenceUtils.getPrefInt(context, "valid_time", 30);
		} catch (Exception e) {
		}
		return validTime;
	}

	/**
	 * 获得分钟 默认50公里 一个小时
	 * 
	 * @param distance
	 * @return
	 */
	public static int getRestMin(int distance) {
		// distance / 1000 is integer division, so meters are cut to whole km before the 50 km/h
		// conversion; for example, 75,900 m becomes 75 km, 1.5 h and 90 minutes, and anything
		// under 1000 m gives 0.
		return (int) ((((distance / 1000) / 50f) * 60));
	}

	public static String getMeterToKM(int m) {
		DecimalFormat decimalFormat = new DecimalFormat(".0");// 保留一位小数
		String KMS = null;
		// Only values strictly above 1000 switch to km with one decimal; for example, 2345 gives
		// "2.3km", while 1000 stays "1000m".
		if (m > 1000) {
			KMS = decimalFormat.format(m / 1000f);
			KMS += "km";
		} else {
			KMS = m + "m";
		}
		return KMS;
	}

	public static List<String> getHorseList(String horseSequence) {
		List<String> list = new ArrayList<String>();
		if (horseSequence == null || "".equals(horseSequence)) {
			return list;
		}
		if (horseSequence.contains(",")) {
			// String.split drops trailing empty pieces, so "a,b," gives [a, b], but "a,,b" keeps
			// an empty middle entry.
			String[] horseSequences = horseSequence.split(",");
			for (int i = 0; i < horseSequences.length; i++) {
				list.add(horseSequences[i]);
			}

			return list;
		} else {
			list.add(horseSequence);

			return list;
		}

	}

	/**
	 * Age is the current year minus the text before the first '-', ignoring month and day, so a
	 * birthday of 1990-12-31 already counts the full year on January 1. Input without '-' returns
	 * 0, and a non-numeric year throws NumberFormatException.
	 */
	public static int getAge(String birthday) {

		int finalAge = 0;

		if (birthday == null || "".equals(birthday)) {
			return 0;
		}

		if (birthday.contains("-")) {

			String[] birthdays = birthday.split("-");

			finalAge = Integer.valueOf(birthdays[0]);

			Calendar date = Calendar.getInstance();
			int year = date.get(Calendar.YEAR);

			finalAge = year - finalAge;
		}

		return finalAge;

	}

	/**
	 * month must be 1–12. astro has 13 entries with Capricorn at both ends, so index month or
	 * month-1 stays in range. arr holds the day each month's later sign begins. For example,
	 * January 10 is below 20, giving index 0 (摩羯座), and December 25 is at least 22, giving index
	 * 12 (摩羯座).
	 */
	private static String getAstro(int month, int day) {
		String[] astro = new String[] { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
				"巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座" };

		int[] arr = new int[] { 20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22, 22 };

		int index = month;
		// 日期早于当月的星座分界日时，属于上一个星座
		if (day < arr[month - 1]) {
			index = index - 1;
		}
		return astro[index];
	}

	public static String getConstellation(String birthday) {
		int month = Tool.getMonth(birthday);
		// A parse failure gives month 0, which maps to an empty string before getAstro could index
		// arr[-1].
		return month == 0 ? "" : getAstro(month, Tool.getDay(birthday));
	}

	public static int getMonth(String birthday) {
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
		int m = 0;
		try {
			// SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
			// rolls over into the next year instead of failing.
			Date date = s.parse(birthday);
			m = date.getMonth() + 1;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return m;

	}

	public static int getDay(String birthday) {

		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");

		int d = 0;
		try {
			Date date = s.parse(birthday);
			// Day of month is 1–31; a parse failure leaves 0.
			d = date.getDate();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;

	}

	public static String getToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("login_token", Context.MODE_PRIVATE);
		// The token and the key share the "login_token" preferences file; each is an empty string
		// when absent.
		return prefs.getString("login_token_key", "");
	}

	public static String getKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("login_token", Context.MODE_PRIVATE);
		return prefs.getString("login_key", "");
	}

	public static int getVersionCode(Context context) {
		int versionCode = 1;
		try {
			String pkName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(
					pkName, PackageManager.GET_ACTIVITIES);
			// Falls back to 1 if the package lookup throws.
			versionCode = info.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

	/**
	 * Removes spaces and then puts one space between every character; for example, "AB 12" becomes
	 * "AB12" and then "A B 1 2". Only ' ' is removed, not other whitespace, and null or empty
	 * input returns "".
	 */
	public static String getNewCarNumber(String carNumber) {

		String finalCarNumber = "";

		if (carNumber == null || "".equals(carNumber)) {

			return finalCarNumber;
		}

		carNumber = carNumber.replace(" ", "");

		char[] carNumberArray = carNumber.toCharArray();

		for (int i = 0; i < carNumberArray.length; i++) {
			if ("".equals(finalCarNumber)) {
				finalCarNumber = String.valueOf(carNumberArray[i]);

			} else {
				finalCarNumber += " " + String.valueOf(carNumberArray[i]);

			}

		}
		
		return finalCarNumber;
	}

}

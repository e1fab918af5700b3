package com.welnonor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateTime {
	/**
	 * 현재 날짜를 구해서 yyyyMMdd 형식으로 반환한다.
	 * 
	 * @return String yyyyMMdd 형식의 현재의 날자
	 */
	public static String getShortDateString() {
		return getShortDateString(new Date());
	}

	/**
	 * 날짜를 받아 yyyyMMdd형식으로 변경한다.
	 * 
	 * @param dtDate
	 *            변경할 java.util.Date
	 * @return String (yyyyMMdd) 형식의 문자열로 만들어진 날짜
	 */
	public static String getShortDateString(Date dtDate) {
		// A new formatter is built per call because SimpleDateFormat is not thread-safe. It uses
		// the default time zone, and a null date throws NullPointerException.
		SimpleDateFormat oFormatter = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
		return oFormatter.format(dtDate);
	}

	/**
	 * 현재 시간을 구해서 HHmmss 형식으로 반환한다.
	 * 
	 * @return String HHmmss 형식의 현재의 시간
	 */
	public static String getShortTimeString() {
		return getShortTimeString(new Date());
	}

	/**
	 * 날짜를 받아 HHmmss형식으로 변경한다.
	 * 
	 * @param dtDate
	 *            변경할 java.util.Date
	 * @return String (HHmmss) 형식의 문자열로 만들어진 시간
	 */
	public static String getShortTimeString(Date dtDate) {
		// HH is the 24-hour clock, so 2:05:09 PM yields "140509".
		SimpleDateFormat oFormatter = new SimpleDateFormat("HHmmss", Locale.KOREA);
		return oFormatter.format(dtDate);
	}

	/**
	 * 날짜 문자열에서 구분자('-', '/')를 제거한다. null이면 빈 문자열을 반환한다.
	 */
	public static String getDelDateSep(String inDate) {
		String retDate = null;
		if (inDate == null) {
			retDate = "";
		} else {
			// replaceAll takes a regex, but both characters match literally here, so "12-34/56"
			// becomes "123456".
			retDate = inDate.replaceAll("-", "").replaceAll("/", "");
		}
		return retDate;
	}
}

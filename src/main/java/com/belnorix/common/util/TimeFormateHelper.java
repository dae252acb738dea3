/*
 * A stateless singleton of conversions. String times are split on the colon and parsed, then hour
 * and minute are wrapped into range and rendered with zero padding and an AM/PM prefix.
 */
package com.belnorix.common.util;

import com.belnorix.R;

/**
 * Time texts of the schedule screens. Times are "HH:MM" (24-hour); the texts are 12-hour with
 * AM/PM, as on the home clock.
 */
public class TimeFormateHelper {
	private static final TimeFormateHelper sInstance = new TimeFormateHelper();

	public static TimeFormateHelper instance() {
		return sInstance;
	}

	/**
	 * The weekday's name for a day bit of smtwtfs: 0x40 Sunday, 0x20 Monday ... 0x01 Saturday.
	 */
	public int getWeekdayTextRid(int dayType) {
		// Only single bits map to days; 0x01, a combined mask such as 0x41, or 0 all fall to
		// Saturday.
		switch (dayType) {
			case 0x40: return R.string.sunday;
			case 0x20: return R.string.monday;
			case 0x10: return R.string.tuesday;
			case 0x08: return R.string.wednesday;
			case 0x04: return R.string.thursday;
			case 0x02: return R.string.friday;
			default: return R.string.saturday;
		}
	}

	/**
	 * "07:30" gives 27000.
	 */
	public int timeTextToSec(String time) {
		// Parts are trimmed, so " 7 : 30" works. With no colon, hm has one element and hm[1]
		// throws; non-digits throw NumberFormatException.
		String[] hm = time.split(":");
		return Integer.parseInt(hm[0].trim()) * 3600 + Integer.parseInt(hm[1].trim()) * 60;
	}

	public String getTimeText(String time) {
		String[] hm = time.split(":");
		return getTimeText(Integer.parseInt(hm[0].trim()), Integer.parseInt(hm[1].trim()));
	}

	/**
	 * 13, 5 gives "PM 01:05".
	 */
	public String getTimeText(int hour, int min) {
		return getAmPmText(hour) + " " + getHourText(hour) + ":" + getMinText(min);
	}

	/** Wraps into 0..23, so 24 gives 0 and -1 gives 23. */
	public int getHour(int hour) {
		// Adding 24 before the second modulo turns Java's negative remainders positive: -25 % 24
		// is -1, then 23.
		return (hour % 24 + 24) % 24;
	}

	/** Wraps into 0..59. */
	public int getMin(int min) {
		return (min % 60 + 60) % 60;
	}

	public String getAmPmText(int hour) {
		// Hour 12 is PM and 0 is AM; 24 wraps to 0, so it is AM.
		return getHour(hour) < 12 ? "AM" : "PM";
	}

	/** 12-hour: 0 and 12 give "12", 13 gives "01". */
	public String getHourText(int hour) {
		int h = getHour(hour) % 12;
		// Always two digits, so 9 gives "09".
		return String.format("%02d", h == 0 ? 12 : h);
	}

	public String getMinText(int min) {
		return String.format("%02d", getMin(min));
	}
}

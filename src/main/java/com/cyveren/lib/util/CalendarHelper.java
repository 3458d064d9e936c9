package com.cyveren.lib.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date formatting.
 */
public class CalendarHelper {

	/**
	 * The time as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getCalendarFormatString(Calendar calendar) {
		// The same pattern Common.getRelativeTime parses; the device's default zone and locale
		// apply.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
	}
}

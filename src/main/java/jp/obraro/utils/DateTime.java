package jp.obraro.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time, formatted in a given time zone.
 */
public class DateTime {
	private long mTimeInMillis;

	public void setTimeInMillis(long timeInMillis) {
		mTimeInMillis = timeInMillis;
	}

	public String toString(SimpleDateFormat format, TimeZone timeZone) {
		format.setTimeZone(timeZone);
		return format.format(new Date(mTimeInMillis));
	}
}

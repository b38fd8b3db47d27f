/*
 * Contract for turning date strings into Date values, either from the whole string or from a
 * ParsePosition, and for reporting the pattern, time zone and locale used.
 */
package com.selravik.voucher.libs.sqlite.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DateParser {

	Date parse(String source) throws ParseException;

	Date parse(String source, ParsePosition pos);

	String getPattern();

	TimeZone getTimeZone();

	Locale getLocale();

	Object parseObject(String source) throws ParseException;
	
	Object parseObject(String source, ParsePosition pos);

}

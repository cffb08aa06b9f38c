package com.milerio.commons.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The DateUTC is a simple container to store date and time information.<br/>
 * This class only allows the retrieve (and modify) of date and time parts
 * but does not have any date based logic. 
 * <br/><br/>
 * The class has a very simple parser and supports a very limited number of date formats.
 * The most popular UTC date/time are supported and some reduced ones.<br/>
 * <br/>
 * The lexical formats allowed are as follows:
 * <pre>
 * - YYYY (reduced - only year)
 * - YYYY-MM (reduced - only year and month)
 * - YYYY-MM-DD (full - date)
 * - YYYY-MM-DDThh:mm:ss (full - date and time)
 * - YYYY-MM-DDThh:mm:ssZ (full - date, time and timezone)
 * - YYYY-MM-DDThh:mm:ss+hh:mm (full - date, time and timezone)
 * - YYYY-MM-DDThh:mm:ss.xxx (full - date, and time plus milliseconds)
 * - YYYY-MM-DDThh:mm:ss.xxxZ (full - date, time plus milliseconds and timezone)
 * - YYYY-MM-DDThh:mm:ss.xxx+hh:mm (full - date, time plus milliseconds and timezone)
 * </pre>
 * Examples: <code>"2012-10-01"</code>, 
 * <code>"2012-10-01T21:22:27Z"</code>,  
 * <code>"2012-10-01T21:22:27+01:00"</code>  
 */
public class DateUTC 
{
	/**
	 * Levels of detail, ordered from coarse to fine. toString compares them with >=, so the values
	 * must keep rising in this order.
	 */
	private static final int ELEMENTS_YEAR     = 1;
	private static final int ELEMENTS_MONTH    = 2;
	private static final int ELEMENTS_DATE     = 3;
	private static final int ELEMENTS_DATETIME = 4;
	
	private Calendar calendar;
	private int elements;
	
	/**
	 * Demo main program and some simple tests of the class.
	 * @param args strings to parse; if empty, a built-in set of test cases is used
	 */
	public static void main(String[] args) 
	{
		try
		{
			String[] cases = args;
			if (args.length==0)
				cases = new String[]{	"2012-10-16T12:10:30", 
										"2012-10-16T12:10:30Z",
										"2012-10-16T12:10:30+01:00",
										"2012-10-16T12:10:30-04:10", 
										"2012-10-16T12:10:30.500-04:10", 
										"aa",
										"2012/10/10", 
										"1977-40-10", 
										"1977-20-20", 
										"1977-02-31", 
										"1977-10-16T",
										"1977", 
										"1977-10", 
										"1977-10-16"
									};
			
			for (String aCase : cases)
			{
				// A ConverterException only ends the current case; any other exception stops the
				// whole run through the outer handler.
				try {
					System.out.print(aCase);
					DateUTC test = parse(aCase);
					System.out.println(" -> "+test);
				} catch (ConverterException ex) {
					System.out.println(" failed caused by "+ex.getMessage());
				}
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Construct a DateUTC with the date and time contained in the specified <code>time</code>. 
	 * @param time date and time in milliseconds
	 */
	public DateUTC(long time)
	{
		// clear() creates the calendar, so it must run before the time is set.
		clear();
		calendar.setTimeInMillis(time);
	}
	
	/**
	 * Construct a DateUTC with the date and time contained in the specified <code>date</code>.
	 * @param date date object
	 */
	public DateUTC(Date date)
	{
		clear();
		calendar.setTime(date);
	}

	/**
	 * Default constructor - it should normally not be called directly, it
	 * serves as base contructor for the specialized ones. Still it creates
	 * a DateUTC with the current date and time set.
	 */
	public DateUTC()
	{
		clear();
	}
	
	/**
	 * Retrieve the date and time in milliseconds. 
	 * @return milliseconds since 1.1.1970 UTC,
	 * not taking into account the leap seconds
	 */
	public long getTimeInMillis()
	{
		return calendar.getTimeInMillis();
	}

	/**
	 * Retrieve the date and time as <code>Date</code> object.
	 * @return the date object (UTC, without leap seconds)
	 */
	public Date getTime()
	{
		return calendar.getTime();
	}

	/**
	 * Reset all the data to the current date and time, with all elements (date and time) set.
	 * 
	 * The current system time zone is used.
	 */
	public void clear()
	{
		// The calendar uses the default time zone and starts at the current time, so any field a
		// parse does not set keeps today's value. For example "1977" keeps the current month, day
		// and time.
		this.calendar = GregorianCalendar.getInstance();
		this.elements = ELEMENTS_DATETIME;
	}
	
	
	private void appendElement(int elementId, char separator, StringBuffer buff)
	{
		buff.append(separator);
		appendElement(elementId, buff);
	}

	private void appendElement(int elementId, StringBuffer buff)
	{
		// Calendar.MONTH counts from 0, so it is shifted to 1-12 for output. Only one leading zero
		// is added, so fields below 100 print as two digits.
		int value = calendar.get(elementId);
		if (elementId == Calendar.MONTH)
			value++;
		if (value<10)
			buff.append('0');
		buff.append(value);

	}
	/**
	 * Format the current date and time using the standard UTC yyyy-mm-ddThh:mm:ss format. 
	 * The time zone is shown as Z or as +/- hh:mm (hour and minutes)
	 * @return string containing the formatted date and time. If the instance was 
	 * constructed using a simple date, then the a date only string is generated
	 * (example: 2008-10-10). The same applies if someone changed the date and time
	 * using the {@link #parse(String)} method.
	 * @see #parse(String)
	 */
	@Override
	public String toString()
	{
		StringBuffer res = new StringBuffer();
		appendElement(Calendar.YEAR, res);
		if (elements>=ELEMENTS_MONTH)
		{
			appendElement(Calendar.MONTH, '-', res);
			if (elements>=ELEMENTS_DATE)
			{
				appendElement(Calendar.DAY_OF_MONTH, '-', res);
				if (elements==ELEMENTS_DATETIME)
				{
					appendElement(Calendar.HOUR_OF_DAY, 'T', res);
					appendElement(Calendar.MINUTE, ':', res);
					appendElement(Calendar.SECOND, ':', res);
					int value = calendar.get(Calendar.MILLISECOND);
					if (value>0)
						res.append(value<10?".00":value<100?".0":".").append(value);

					// Offset of the default zone at this instant, including daylight saving. For
					// example -15000000 ms is 250 minutes, written as "-04:10".
					int milliseconds = calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
					if (milliseconds==0)
						res.append('Z');
					else 
					{
						if (milliseconds<0)
						{
							res.append('-');
							milliseconds = -milliseconds;
						}
						else res.append('+');
						int minutes = milliseconds / 60000;		
						int hours = minutes / 60;
						minutes = minutes - hours * 60;
						res.append(hours<10?"0":"").append(hours);
						res.append(minutes<10?":0":":").append(minutes);
					}
				}
			}
		}
		return res.toString();

	}

	/**
	 * Generate date/time strings in the UTC/ISO 8601 format. For details refer to the {@link #toString()} method.
	 * 
	 * @param date date object to format
	 * @return string containing the formatted date and time
	 * @see #toString()
	 */
	public static String format(Date date)
	{
		DateUTC dt = new DateUTC(date);
		return dt.toString();
	}
	
	/**
	 * Generate date/time strings in the UTC/ISO 8601 format. For details refer to the {@link #toString()} method.
	 * 
	 * @param date date milliseconds to format
	 * @return string containing the formatted date and time
	 * @see #toString()
	 */
	public static String format(long date)
	{
		DateUTC dt = new DateUTC(date);
		return dt.toString();
	}
	
	/**
	 * Parse a string containing a date and change the 
	 * DateUTC accordingly.<br/>
	 * <br/>
	 * The lexical formats allowed are as follows:
	 * <pre>
	 * - YYYY (reduced - only year)
	 * - YYYY-MM (reduced - only year and month)
	 * - YYYY-MM-DD (full - date)
	 * - YYYY-MM-DDThh:mm:ss (full - date and time)
	 * - YYYY-MM-DDThh:mm:ssZ (full - date, time and timezone)
	 * - YYYY-MM-DDThh:mm:ss+hh:mm (full - date, time and timezone)
 	 * - YYYY-MM-DDThh:mm:ss.xxx (full - date, and time plus milliseconds)
 	 * - YYYY-MM-DDThh:mm:ss.xxxZ (full - date, time plus milliseconds and timezone)
 	 * - YYYY-MM-DDThh:mm:ss.xxx+hh:mm (full - date, time plus milliseconds and timezone)
	 * </pre>
	 * Examples: <code>"2012-10-01"</code>,
	 * <code>"2012-10-01T21:22:27Z"</code>,
	 * <code>"2012-10-01T21:22:27+01:00"</code> 
	 * 
	 * @param text string containing the value to parse; if the value
	 * is null or an empty string, the method simply returns <code>null</code>. 
	 * The date and time is set as received and therefore adjusted with the timezone 
	 * to UTC. 
	 * @return the constructed DateUTC instance
	 * @throws ConverterException if the text is not a valid date and time
	 * value or the date is constructed is not a valid one (e.g. 2012-35-20)
	 */
	public static DateUTC parse(String text) throws ConverterException
	{
		DateUTC res;
		// Null or empty text gives null rather than an exception.
		if ((text==null) || (text.length()==0) )
			res = null;
		else {
			DateParser parser = new DateParser(text);
			res = new DateUTC();
			int milliseconds = 0;
			int year = parser.readElement(Calendar.YEAR, 4, '-');
			int month = parser.readElement(Calendar.MONTH, 2, '-');
			int day = parser.readElement(Calendar.DAY_OF_MONTH, 2, 'T');
			int hour = parser.readElement(Calendar.HOUR_OF_DAY, 2, ':');
			int minutes = parser.readElement(Calendar.MINUTE, 2, ':');
			int seconds = parser.readElement(Calendar.SECOND, 2);
			char timezone = parser.current();
			if (timezone=='.')
			{
				milliseconds = parser.readElement(Calendar.MILLISECOND, -1);
				timezone = parser.current();
			}
			// A '-' offset means local time is behind UTC, so it is added to reach UTC, and a '+'
			// offset is subtracted. For example 12:10:30-04:10 becomes 16:20:30 UTC. Hour and
			// minutes may leave their usual ranges here; the lenient calendar carries the excess
			// into the neighbouring unit.
			switch (timezone) {
				case '\0':	
				case 'Z':		
					break;
				case '-':
					hour += parser.readElement(9999990, 2, ':');
					minutes += parser.readElement(9999991, 2);
					break;
				case '+':
					hour -= parser.readElement(9999990, 2, ':');
					minutes -= parser.readElement(9999991, 2);
					break;
				default:
					throw new ConverterException("Invalid timezone", text);
			}

			res.calendar.set(Calendar.YEAR, year);
			res.elements = ELEMENTS_YEAR;
			
			// A month or day of 0 counts as absent and lowers the level of detail that toString
			// prints.
			if (month>0)
			{
				res.calendar.set(Calendar.DAY_OF_MONTH, 1);
				res.calendar.set(Calendar.MONTH, month-1);
				res.elements = ELEMENTS_MONTH;
			}
			if (day>0)
			{
				res.calendar.set(Calendar.DAY_OF_MONTH, day);
				res.elements = ELEMENTS_DATE;
				
				// The lenient calendar rolls an impossible day forward, so 1977-02-31 becomes
				// March 3, and reading the fields back detects this. The check runs before the
				// time is set, so a timezone shift across midnight is not taken for an invalid
				// date.
				if ((res.calendar.get(Calendar.MONTH)!=month-1) ||
					(res.calendar.get(Calendar.DAY_OF_MONTH)!=day))
					throw new ConverterException("Invalid date", text);
			}
			// Anything longer than the 10 characters of "YYYY-MM-DD" is taken to carry a time.
			if (text.length()>10)
			{
				res.calendar.set(Calendar.HOUR_OF_DAY, hour);
				res.calendar.set(Calendar.MINUTE, minutes);
				res.calendar.set(Calendar.SECOND, seconds);
				res.calendar.set(Calendar.MILLISECOND, milliseconds);
				res.elements = ELEMENTS_DATETIME;
				
				// The fields now hold UTC wall time, but the calendar reads them as default-zone
				// time. Adding the zone offset moves the instant so that its UTC reading matches.
				// With zone +01:00, "12:00Z" is first read as 11:00 UTC and becomes 12:00 UTC
				// after adding 3600000 ms. Without a zone letter or offset the time stays in the
				// default zone.
				if (timezone!='\0')
				{
					long localTimestamp = res.calendar.getTimeInMillis();
					int utcTimestamp = res.calendar.getTimeZone().getOffset(localTimestamp);
					res.calendar.add(Calendar.MILLISECOND, utcTimestamp);
				}
			}
		}
		return res;
		
	}

}

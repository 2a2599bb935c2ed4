/*
 * Static helpers that format, parse and shift java.util.Date values, plus an XML Schema style
 * date-time parser and printer built on Calendar. Every formatting method builds a new
 * SimpleDateFormat per call, so no formatter state is shared between calls or threads. The display
 * methods return a fixed placeholder string for a null Date instead of throwing.
 * parseDateHeureComplete and DspDateHeureComplete read and write the same UTC pattern, and
 * printDateTime hands its work to the nested CalendarFormatter, which expands %-codes one
 * character at a time.
 */
package com.fenvelin.libs.util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public class DateUtils {

	/**
	 * Added in daysBetween before the division so that a span one hour short of a whole day still
	 * counts as that day.
	 */
	final static long ONE_HOUR = 60*60*1000L;
	
	/**
	 * Two-digit year in the JVM default time zone; a null date gives the literal "Inconnu".
	 */
	public static String DspDate(Date _d)
	{
		if (_d!=null)
		{
			SimpleDateFormat f = new SimpleDateFormat("dd/MM/yy");
			return f.format(_d);
		}
		else
		{
			return "Inconnu";
		}
	}

	/**
	 * Reads the year in the default time zone through a fresh Calendar, so the result can differ
	 * from the UTC year near midnight on New Year's Eve.
	 */
	public static int getDateYear(Date _d){
		Calendar cal = Calendar.getInstance();
		cal.setTime(_d);
		int year = cal.get(Calendar.YEAR);
		return year;
	}

	
	public static String DspDateHeure(Date _d)
	{
		if (_d!=null)
		{
			SimpleDateFormat f = new SimpleDateFormat("dd/MM/yy HH:mm");
			return f.format(_d);
		}
		else
		{
			return "Inconnu";
		}
	}
	
	/**
	 * Null gives the all-zero "0000-00-00" string rather than null, so callers always get a string
	 * in this layout.
	 */
	public static String DspDateForm(Date _d)
	{
		if (_d!=null)
		{
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			return f.format(_d);
		}
		else
		{
			return "0000-00-00";
		}
	}
	
	
	/**
	 * Fractional result: 36 hours apart gives 1.5, and a date2 earlier than date1 gives a negative
	 * value.
	 */
	public static double daysBetweenDouble(Date date1, Date date2){
		return (date2.getTime() - date1.getTime()) / (1000d * 60 * 60 * 24);
	}
	

    /**
     * Integer division truncates toward zero: 23 hours plus the extra hour is exactly 24 hours,
     * giving 1, while 22 hours 59 minutes gives 0.
     */
    public static long daysBetween(Date date1, Date date2){
        return (date2.getTime() - date1.getTime() + DateUtils.ONE_HOUR) / (1000 * 60 * 60 * 24);  
    }
	
	/**
	 * Calendar.add on DATE rolls months and years over and follows local daylight-saving rules.
	 */
	public static Date addDays(Date _d, int _days){
		Calendar c = Calendar.getInstance();
		c.setTime(_d);
		c.add(Calendar.DATE, _days);
		return c.getTime();
	}

	
	// au-delà de la plage d'un int en secondes, on se rabat sur un nombre entier de jours
	public static Date addDays(Date _d, double _days) {
		// conversion des jours en secondes (24 * 60 * 60 secondes par journée)
		long differenceInSeconds = (long) (24d * _days * 60d  *60d);
		
		// Integer.MAX_VALUE seconds is about 24855 days; past that, the fraction is dropped and
		// whole days are added instead, so 30000.5 days adds 30000 days.
		if ((differenceInSeconds > Integer.MAX_VALUE) || (differenceInSeconds < Integer.MIN_VALUE)) {
			// la valeur est trés grande 
			return addDays(_d, (int) _days);
		}
		// Below the limit the fraction is kept to the second: 1.5 days is 129600 seconds.
		Calendar c = Calendar.getInstance();
		c.setTime(_d);
		c.add(Calendar.SECOND, (int) differenceInSeconds);
		return c.getTime();
	}

	// merge a date and a time (format : hh:mm)
	public static Date mergeDateAndTime(Date _d, String _time){
		// A null, colon-free or out-of-range time leaves _d untouched; the same instance is
		// returned either way.
		if (_time != null) {
			String time = _time.trim();
			if (time.contains(":")){
				String tab[] = time.split(":");
				// Non-numeric parts such as "ab:cd" throw NumberFormatException to the caller.
				int hours = Integer.parseInt(tab[0]);
				int minutes = Integer.parseInt(tab[1]);
				if (hours >= 0 && hours < 24 && minutes >= 0 && minutes < 60){
					// The deprecated setters change the caller's Date in place, in the default
					// time zone, and seconds are reset to zero.
					_d.setHours(hours);
					_d.setMinutes(minutes);
					_d.setSeconds(0);
				}
			}
		}
		
		return _d;
	}
	
	
	public static String DspTimeForm(Date _d)
	{
		if (_d!=null)
		{
			// A null date gives "--:--", which has the same width as the formatted value.
			SimpleDateFormat f = new SimpleDateFormat("HH:mm");
			return f.format(_d);
		}
		else
		{
			return "--:--";
		}
	}
	

	
	/**
	 * Hours and minutes are both two digits, with an 'h' between them: 9:05 becomes "09h05". A
	 * null date gives an empty string.
	 */
	public static String DspTime(Date _d)
	{
		String tTemp, mTemp;
		String Res="";

		if (_d!=null)
		{
			SimpleDateFormat fh = new SimpleDateFormat("HH");
			tTemp = fh.format(_d);
			SimpleDateFormat fm = new SimpleDateFormat("mm");
			mTemp = fm.format(_d);
			Res = ""+tTemp+"h";
			if (!mTemp.equals("0"))
			{
				Res = Res+mTemp;
			}
		}
		return Res;
	}
	
	/**
	 * The 'Z' is matched literally and the time is read as UTC. Returns
	 * null when parsing fails.
	 */
	public static Date parseDateHeureComplete(String _s)
	{
		Date dTemp;

		// The same pattern and zone as DspDateHeureComplete, so the output of one can be read back
		// by the other to the second.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			dTemp = f.parse(_s);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		return (dTemp);
	}

	// timestamp is in milliseconds !
	public static String DspDateHeureComplete(long timestamp)
	{
		// The long is taken as milliseconds since the epoch, as new Date(long) expects.
		return DspDateHeureComplete(new Date(timestamp));
	}
	
	public static String DspDateHeureComplete(Date _d)
	{
		// The 'Z' is literal text and the fields are formatted in UTC to match it.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.format(_d);
		} catch (Exception e) {
			e.printStackTrace();
			return "Inconnu";
		}
	}

	public static Date dateFrom(String pattern, String _date){
		// The raw input is logged at trace level through GLog before parsing.
		GLog.v("THE STRING ::" + _date);
		// The constructor is outside the try, so an invalid pattern throws
		// IllegalArgumentException; only parse failures, including a null string, return null.
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		try {
			return f.parse(_date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * No exception handling: a bad pattern or a null date reaches the caller.
	 */
	public static String dateTo(String pattern, Date _date){
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		return f.format(_date);
	}

	
	/**
	 * The tolerance is inclusive: dates 500 ms apart match with a tolerance of 500.
	 */
	public static boolean areDatesApproximatelyEqual(Date date1, Date date2, long toleranceMillis) {
        long diff = Math.abs(date1.getTime() - date2.getTime());
        return diff <= toleranceMillis;
    }

	/**
	 * Uses local time; each field but the year is zero-padded to two digits by
	 * DecimalFormat("00"), and h and m come after the hours and minutes.
	 */
	public static String getCurrentDateString(boolean spaceseparator) {
		String separator = "_";
		if (spaceseparator) separator =" "; 
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1; // Months are 0-indexed
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hh = cal.get(Calendar.HOUR_OF_DAY);
        int mm = cal.get(Calendar.MINUTE);
        int ss = cal.get(Calendar.SECOND);

        DecimalFormat df = new DecimalFormat("00");

        String monthStr = df.format(month);
        String dayStr = df.format(day);
        String hhStr = df.format(hh);
        String mmStr = df.format(mm);
        String ssStr = df.format(ss);

        return year + "-" + monthStr + "-" + dayStr + separator + hhStr + "h" + mmStr + "m" + ssStr;
    }

    public static Calendar parseDateTime(String literal)throws DatatypeConfigurationException {
        // The literal passes through WhiteSpaceProcessor.trim, then is parsed by the XML datatype
        // factory; text that is not a valid lexical date-time throws IllegalArgumentException.
        final String fixed = WhiteSpaceProcessor.trim(literal).toString();
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(fixed).toGregorianCalendar();
    }

    public static String printDateTime(final Calendar cal) {
        // Output is year-month-day, 'T', hours:minutes:seconds, optional milliseconds and the
        // zone, for example "Z" or "+01:00".
        return CalendarFormatter.doFormat("%Y-%M-%DT%h:%m:%s%z", cal);
    }

    private static final class CalendarFormatter {

        /**
         * A '%' must be followed by one of the seven code letters; any other letter throws
         * InternalError, and a '%' at the very end throws StringIndexOutOfBoundsException from
         * charAt.
         */
        public static String doFormat(String format, Calendar cal) throws IllegalArgumentException {
            int fidx = 0;
            int flen = format.length();
            StringBuilder sbuf = new StringBuilder();

            while (fidx < flen) {
                char fch = format.charAt(fidx++);
                if (fch != '%') {  // outside
                    sbuf.append(fch);
                } else {
                    switch (format.charAt(fidx++)) {
                        case 'Y':            // 'Y' CCYY yr w/ at least 4 digits
                            formatYear(cal, sbuf);
                            break;
                        case 'M':            // 'M' MM month in year (zero padded)
                            formatMonth(cal, sbuf);
                            break;
                        case 'D':            // 'D' DD day in month (zero padded)
                            formatDays(cal, sbuf);
                            break;
                        case 'h':            // 'h' hh hours in day (zero padded)
                            formatHours(cal, sbuf);
                            break;
                        case 'm':            // 'm' mm minutes in hour (zero padded)
                            formatMinutes(cal, sbuf);
                            break;
                        case 's':            // 's' ss.sss seconds in minute (zero padded)
                            formatSeconds(cal, sbuf);
                            break;
                        case 'z':            // 'z' [+/-]HH:MM time zone
                            formatTimeZone(cal, sbuf);
                            break;
                        default:
                            throw new InternalError();  // unsupported format character
                    }
                }
            }

            return sbuf.toString();
        }


        private static void formatYear(Calendar cal, StringBuilder buf) {
            int year = cal.get(Calendar.YEAR);
            String s;
            if (year <= 0) {
                // Negative values are one off. 
                // The year field must be *at least* 4 digits. 
                // When it is more than four digits, Calendar
                // will naturally print the sign, but if it is
                // four digits or less, we have to provide a sign.
                s = Integer.toString(1 - year);
            } else {
                s = Integer.toString(year);
            }
            // Pads to at least four digits, so 42 becomes "0042" while 12345 stays as it is.
            while (s.length() < 4) {
                s = "0" + s;
            }
            if (year <= 0) {
                s = "-" + s;
            }
            buf.append(s);
        }

        private static void formatMonth(Calendar cal, StringBuilder buf) {
            formatTwoDigits(cal.get(Calendar.MONTH) + 1, buf);
        }

        private static void formatDays(Calendar cal, StringBuilder buf) {
            formatTwoDigits(cal.get(Calendar.DAY_OF_MONTH), buf);
        }

        private static void formatHours(Calendar cal, StringBuilder buf) {
            formatTwoDigits(cal.get(Calendar.HOUR_OF_DAY), buf);
        }

        private static void formatMinutes(Calendar cal, StringBuilder buf) {
            formatTwoDigits(cal.get(Calendar.MINUTE), buf);
        }

        private static void formatSeconds(Calendar cal, StringBuilder buf) {
            formatTwoDigits(cal.get(Calendar.SECOND), buf);
            // Milliseconds are written only when set and not zero, padded to three digits: 5
            // becomes ".005".
            if (cal.isSet(Calendar.MILLISECOND)) {
                int n = cal.get(Calendar.MILLISECOND);
                if (n != 0) {
                    String ms = Integer.toString(n);
                    while (ms.length() < 3) {
                        ms = "0" + ms;
                    }
                    buf.append('.').append(ms);
                }
            }
        }

        private static void formatTimeZone(Calendar cal, StringBuilder buf) {
            TimeZone tz = cal.getTimeZone();
            if (tz == null) {
                return;
            }

            // otherwise, print it as 'Z' if the timezone is in GMT or in +HH:MM / -HH:MM format
            int offset = tz.getOffset(cal.getTime().getTime());
            if (offset == 0) {
                buf.append('Z');
                return;
            }
            if (offset >= 0) {
                buf.append('+');
            } else {
                buf.append('-');
                offset *= -1;
            }

            // After the sign is written, -5400000 ms becomes 90 minutes, which prints as "01:30".
            offset /= 60 * 1000;        // offset is in milli-seconds

            formatTwoDigits(offset / 60, buf);
            buf.append(':');
            formatTwoDigits(offset % 60, buf);
        }

        private static void formatTwoDigits(int n, StringBuilder buf) {
            // n is always non-negative.
            if (n < 10) {
                buf.append('0');
            }
            buf.append(n);
        }

    }
	
}

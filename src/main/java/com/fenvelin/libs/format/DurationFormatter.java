/*
 * Turns a duration given in seconds into localized text, in one of seven styles picked by the
 * format constant given to the constructor. The public format method branches on that style: the
 * time-ago and short styles choose one unit by magnitude, and the standard and long styles build
 * clock-like text with SimpleDateFormat. Both unit-based styles get their unit words from
 * translateCalendarElement, which picks a word from per-language tables using the locale set at
 * construction.
 */
package com.fenvelin.libs.format;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DurationFormatter {
	
	/** Will show only the most significant unit of the duration with an abbreviated unit, ex: 3 d, 5 h, 12 min */
	public final static int FORMAT_SHORT = 1;
	
	/** Will show hours and minutes, ex: 2h 5min, or only minutes under one hour, ex: 12min */
	public final static int FORMAT_STANDARD = 2;
	
	/** Will show hours and minutes, ex: 2:05 */
	public final static int FORMAT_LONG = 3;
	
	/** Will show hours, minutes and seconds, ex: 2:05:30 */
	public final static int FORMAT_LONG_SECONDS = 4;

	/** Same as FORMAT_SHORT without space and with one-letter units, ex: 3d, 12m */
	public final static int FORMAT_SHORT_COMPACTED = 5;
	
	/** Same as FORMAT_STANDARD but compacted, ex: 2h05, or only minutes under one hour, ex: 12m */
	public final static int FORMAT_STANDARD_COMPACTED = 6;
	
	/** Will show only the most significant part of the duration in the "time-ago" format like "1 year", "3 days", "13 minutes" ...*/
	public final static int FORMAT_AGO = 7;
	
	/**
	 * One of the FORMAT_ constants; it is not checked, and a value outside 1 to 7 makes format
	 * return an empty string.
	 */
	private int mFormat;
	/**
	 * Only its language code is read, to choose the unit-word table.
	 */
	private Locale mLocale;
	
	public DurationFormatter(int format,Locale locale){
		this.mFormat = format;
		this.mLocale = locale;
	}
	
	/**
	 * The input is in seconds, not milliseconds, and every branch multiplies or divides with that
	 * in mind.
	 */
	public String format(long duration){
		
		String output = "";
		
		if(mFormat == FORMAT_AGO){
			
			float nbSeconds = (float) duration;
			// Years are counted as 365 days and months as 30 days, so these are approximations.
			double nbYears = nbSeconds / (365*24*60*60);
			double nbMonths = nbSeconds / (30*24*60*60);
			
			// The seconds are turned into milliseconds with long arithmetic, then divided as
			// float, so the counts keep their fractional part.
			double nbDays = duration * 1000 / (float)(24*60*60*1000);
			double nbHours = duration * 1000 / (float)(60*60*1000);
			double nbMinutes = duration * 1000 / (float)(60*1000);
			
			// Each test is a strict "greater than 1", so the largest unit with more than one of it
			// wins. For example, 90000 s gives 1.04 days, which rounds to "1 day", while exactly
			// 86400 s falls through to "24 hours". Durations of 60 s or less match no branch and
			// return an empty string.
			if (nbYears > 1){
				int years = (int) Math.round(nbYears);
				output = years + " " + translateCalendarElement(Calendar.YEAR,years);
			}
			else if (nbMonths > 1){
				int months = (int) Math.round(nbMonths);
				output = months + " " + translateCalendarElement(Calendar.MONTH, months);
			}
			else if (nbDays > 1){
				int days = (int) Math.round(nbDays);
				output = days + " " + translateCalendarElement(Calendar.DAY_OF_MONTH, days);
			}
			else if (nbHours > 1){
				int hours = (int) Math.round(nbHours);
				output = hours + " " + translateCalendarElement(Calendar.HOUR, hours);
				
			}
			else if (nbMinutes > 1){
				int minutes = (int) Math.round(nbMinutes);
				output = minutes + " " + translateCalendarElement(Calendar.MINUTE, minutes);
			}
			
		}else{
			long durationMillis = duration * 1000;
			boolean compact = mFormat==FORMAT_SHORT_COMPACTED || mFormat==FORMAT_STANDARD_COMPACTED;
			float nbDays = durationMillis/(float)(24*60*60*1000);
			float nbHours = durationMillis/(float)(60*60*1000);
			float nbMinutes = durationMillis/(float)(60*1000);
			float nbSeconds = durationMillis/(float)(1000);
			String pattern;
			
			// Counts are truncated, not rounded. For example, 150 s gives 2.5 minutes, which
			// becomes "2 min", or "2m" when compacted. Exactly 3600 s is not more than one hour,
			// so it shows "60 min".
			if (mFormat==FORMAT_SHORT || mFormat==FORMAT_SHORT_COMPACTED){
				int nbTotal;
				
				String space = compact?"" : " ";
				// Days and hours always keep one letter of the unit word. Minutes and seconds keep
				// three letters, or one when compacted, so "minutes" becomes "min" or "m".
				int length1 = compact?1 : 3;
				
				if(nbDays > 1){
					nbTotal = (int)nbDays;
					output =  nbTotal + space + translateCalendarElement(Calendar.DAY_OF_MONTH, nbTotal).substring(0, 1);
					
				}else if (nbHours > 1){
					nbTotal = (int)nbHours;
					output = nbTotal + space + translateCalendarElement(Calendar.HOUR, nbTotal).substring(0, 1);
					
				}else if (nbMinutes > 1){
					nbTotal = (int)nbMinutes;
					output = nbTotal + space + translateCalendarElement(Calendar.MINUTE, nbTotal).substring(0, length1);
					
				}else{
					nbTotal = (int)nbSeconds;
					output = nbTotal + space + translateCalendarElement(Calendar.SECOND, nbTotal).substring(0, length1);
					
				}
				
			}else if (mFormat == FORMAT_STANDARD || mFormat == FORMAT_STANDARD_COMPACTED){
				// For example, 9000 s formats as "2h 30min", or "2h30" when compacted. Under one
				// hour, 720 s gives "12min".
				if ( nbHours >= 1) pattern = compact?"H'h'mm" : "H'h' m'min'";
				else pattern = compact?"m'm'" : "m'min'";
		        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		        // In UTC, the duration in milliseconds read as a date gives clock fields equal to
		        // the elapsed hours, minutes and seconds, but the hour field wraps at 24.
		        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		        String formmated = formatter.format(new Date(durationMillis));
		        // To undo the wrap, the formatted hour is replaced by the truncated total hours.
		        // For example, 90000 s formats as "1h 0min", and the text from "h" onward is
		        // appended to 25, giving "25h 0min".
		        if (nbHours >= 24){
		        	output = (int)nbHours + formmated.substring(formmated.indexOf("h"));
		        }else{
		        	output = formmated;
		        }
				
			}else if (mFormat == FORMAT_LONG){
				SimpleDateFormat formatter = new SimpleDateFormat("H:mm");
		        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		        String formmated = formatter.format(new Date(durationMillis));
		        if (nbHours >= 24){
		        	// The same wrap fix applies here, keyed on the colon. For example, 93900 s
		        	// formats as "2:05" and becomes "26:05".
		        	output = (int)nbHours + formmated.substring(formmated.indexOf(":"));
		        }else{
		        	output = formmated;
		        }
				
			}else if (mFormat == FORMAT_LONG_SECONDS){
				SimpleDateFormat formatter = new SimpleDateFormat("H:mm:ss");
		        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		        String formmated = formatter.format(new Date(durationMillis));
		        if (nbHours >= 24){
		        	output = (int)nbHours + formmated.substring(formmated.indexOf(":"));
		        }else{
		        	output = formmated;
		        }
				
			}else{
				output = "";
			}
		}


		return output;

	}
	
	
	/** Returns the localized name of the given Calendar field, in plural when nb is greater than 1 */
	@SuppressWarnings("deprecation")
	private String translateCalendarElement(int field, int nb){
		String result = "";
		
		int fieldId;
		// Each Calendar field maps to a column of the tables, from year at 0 to second at 6. Any
		// field not listed falls through the default label into the seconds case.
		switch(field){
		default:
		case Calendar.SECOND :
			fieldId = 6;
			break;
		case Calendar.MINUTE :
			fieldId = 5;
			break;
		case Calendar.HOUR :
		case Calendar.HOUR_OF_DAY :
			fieldId = 4;
			break;
		case Calendar.DAY_OF_MONTH:
		case Calendar.DAY_OF_YEAR:
		case Calendar.DAY_OF_WEEK:
		case Calendar.DAY_OF_WEEK_IN_MONTH:
			fieldId = 3;
			break;
		case Calendar.WEEK_OF_YEAR:
		case Calendar.WEEK_OF_MONTH:
			fieldId = 2;
			break;
		case Calendar.MONTH:
			fieldId = 1;
			break;
		case Calendar.YEAR:
			fieldId = 0;
			break;
		}
		
		// Only counts above 1 use the plural row, so 0 and 1 both get the singular word.
		int type = nb>1 ? 1 : 0;
		
		String[][] french_ago = {{"année","mois", "semaine", "jour","heure", "minute", "seconde"}, {"années","mois", "semaines", "jours","heures", "minutes", "secondes"}};
		String[][] dutch_ago = {{"jaar","maand", "week", "dag","uur", "minuut", "seconde"}, {"jaar","maanden", "weken", "dagen","uur", "minuten", "seconden"}};
		String[][] german_ago = {{"jahr","monat", "woche", "tag", "stunde", "minute", "sekunde"}, {"jahre","monaten", "wochen", "tage", "stunden", "minuten", "sekunden"}};
		String[][] spanish_ago = {{"año","mes", "semana", "día","hora", "minuto", "segundo"}, {"años","meses", "semanas", "dias","horas", "minutos", "segundos"}};
		String[][] italian_ago = {{"anno","mese", "settimana", "giorno", "ora", "minuto", "secondo"}, {"anni","mesi", "settimane", "giorni", "ore", "minuti", "secondi"}};
		String[][] english_ago = {{"year","month", "week", "day","hour", "minute", "second"}, {"years","months", "weeks", "days","hours", "minutes", "seconds"}};		
		
		
		// Only French, Dutch, German, Spanish and Italian are matched; every other language uses
		// the English words.
		if(mLocale.getLanguage().equals("fr")){
			result = french_ago[type][fieldId];
		}else if(mLocale.getLanguage().equals("nl")){
			result = dutch_ago[type][fieldId];
		}else if(mLocale.getLanguage().equals("de")){
			result = german_ago[type][fieldId];
		}else if(mLocale.getLanguage().equals("es")){
			result = spanish_ago[type][fieldId];
		}else if(mLocale.getLanguage().equals("it")){
			result = italian_ago[type][fieldId];
		}else{
			result = english_ago[type][fieldId];
		}
		return result;
	}

}

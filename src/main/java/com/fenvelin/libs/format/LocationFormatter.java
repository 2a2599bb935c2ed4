package com.fenvelin.libs.format;

import com.fenvelin.libs.maps.Location;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats a Location as latitude and longitude, in either decimal degrees or
 * degrees-minutes-seconds with localized cardinal letters.
 */
public class LocationFormatter {

	/** Use this constant to display locations in degrees, ex: 50.0100 ° ; -4.3500 °*/
	public final static int FORMAT_DEGREES = 0;
	
	/** Use this constant to display locations in degrees-minutes-seconds, ex: 5° 20' 40" N ; 2° 45' 0" W*/
	public final static int FORMAT_DEGREES_MINUTES_SECONDS = 1;
	
	private int mFormat;
	private Locale mLocale;
	/**
	 * Holds {north, south, east, west}. Latitude reads index 0 or 1, and longitude reads index 2
	 * or 3.
	 */
	private String[] mCardinalLocalizations;
	
	public LocationFormatter(int format,Locale locale){
		this.mFormat = format;
		this.mLocale = locale;
		setCardinalPointsLocalization(getCardinalPointsFromLocale(locale));
	}
	
	/**
	 * Use this method to override the default cardinal points localizations associated to the chosen locale. The default one are provided in the getCardinalPointsFromLocale method.
	 * @param localizations a String array with the following schema: new String[]{"North", "South", "East", "West"} or new String[]{"N", "S", "E", "W"}
	 */
	public void setCardinalPointsLocalization(String[] localizations){
		this.mCardinalLocalizations = localizations;
	}
	
	/**
	 * This method returns the cardinal points localization provided by the given locale, supported ones are EN, DE, NL, FR, IT, ES.
	 * If the locale is unsupported the default values returned are en, actually : new String[]{"N", "S", "E", "W"} .
	 * 
	 * @param locale the Locale Java object of the desired localization
	 * @return a String array with the following schema: new String[]{"North", "South", "East", "West"} or new String[]{"N", "S", "E", "W"}
	 */
	private static String[] getCardinalPointsFromLocale(Locale locale){
		String[] localizations;
		if (locale.getLanguage().equals("en")){
			localizations = new String[]{"N", "S", "E", "W"};
		}else	if (locale.getLanguage().equals("fr")){
			localizations = new String[]{"N", "S", "E", "O"};
		}else	if (locale.getLanguage().equals("de")){
			localizations = new String[]{"N", "S", "O", "W"};
		}else	if (locale.getLanguage().equals("nl")){
			localizations = new String[]{"N", "Z", "O", "W"};
		}else	if (locale.getLanguage().equals("es")){
			localizations = new String[]{"N", "S", "E", "O"};
		}else	if (locale.getLanguage().equals("it")){
			localizations = new String[]{"N", "S", "E", "O"};
		}else {
			localizations = new String[]{"N", "S", "E", "W"};
		}
		return localizations;
	}
	
	
	public String format(Location l){
		// Both branches give the same output, because the per-axis methods choose the style
		// themselves.
		if (this.mFormat == FORMAT_DEGREES) return formatLatitude(l)+ " ; " + formatLongitude(l);
		else return formatLatitude(l)+ " ; " + formatLongitude(l);
		
	}
	
	public  String formatLatitude(Location l){
		if (this.mFormat == FORMAT_DEGREES) {
			DecimalFormat f = (DecimalFormat) NumberFormat.getInstance(mLocale);
			f.setMinimumFractionDigits(4);
			f.setMaximumFractionDigits(4);
			return f.format(l.getLatitude())+ " °";
		}
		else {
			String ll = convertDecimalToDegreesMinuteSeconds(l.getLatitude());
			// Zero and positive latitudes are labeled north.
			int index = l.getLatitude() < 0.0 ? 1:0;
			return ll + " " + mCardinalLocalizations[index];
		}
	}
	
	public  String formatLongitude(Location l){
		if (this.mFormat == FORMAT_DEGREES) {
			DecimalFormat f = (DecimalFormat) NumberFormat.getInstance(mLocale);
			f.setMinimumFractionDigits(4);
			f.setMaximumFractionDigits(4);
			return f.format(l.getLongitude())+ " °";
		}
		else {
			String ll = convertDecimalToDegreesMinuteSeconds(l.getLongitude());
			int index = l.getLongitude() < 0.0 ? 3:2;
			return ll + " " + mCardinalLocalizations[index];
		}
	}

  private String convertDecimalToDegreesMinuteSeconds(double number) {
    // Casting to int truncates toward zero, so the sign stays on the degrees while minutes and
    // seconds use the absolute value. For example, -4.35 gives -4° 21' 0", followed by the west
    // letter. A value between 0 and -1 prints degrees as 0, so only the cardinal letter shows the
    // sign.
    int degrees = (int) number;
    double remainder = Math.abs(number - degrees) * 60.0;
    int minutes = (int) remainder;
    double seconds = (remainder - minutes) * 60.0;
    remainder = seconds;
    // Seconds are truncated, not rounded. A value such as 59.9 prints as 59.
    seconds = (int) remainder;

    return String.format("%d%s %d' %d\"", degrees, "°", minutes, (int) seconds);

  }
	
}

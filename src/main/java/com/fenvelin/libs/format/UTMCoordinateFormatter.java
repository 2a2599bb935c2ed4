package com.fenvelin.libs.format;

import com.fenvelin.libs.maps.UTMCoordinate;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats a UTMCoordinate as easting ; northing followed by the zone and band, and optionally the
 * hemisphere letter.
 */
public class UTMCoordinateFormatter {

	/** Use this constant to display only UTM meters and zone number and letter, ex: 346542 ; 6832923 (32U)*/
	public final static int FORMAT_SHORT = 0;
	
	/** Use this constant to display UTM meters and zone number and letter plus hemisphere, ex: 346542 ; 6832923 (32U) N.*/
	public final static int FORMAT_LONG = 1;
	
	private int mFormat;
	private Locale mLocale;
	/**
	 * Holds {north, south, east, west}. Only index 0 or 1 is read, depending on the hemisphere.
	 */
	private String[] mCardinalLocalizations;
	
	public UTMCoordinateFormatter(int format,Locale locale){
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
	

	public String format(UTMCoordinate coordinate){
		// The coordinates are rounded to whole meters without grouping. For example, 346542.6
		// becomes 346543.
		DecimalFormat f = (DecimalFormat) NumberFormat.getInstance(mLocale);
		f.setMinimumFractionDigits(0);
		f.setMaximumFractionDigits(0);
		f.setGroupingUsed(false);
		String result = f.format(coordinate.x)+" ; "+f.format(coordinate.y)+" ("+coordinate.zone+coordinate.band+")";
		
		if (this.mFormat==FORMAT_LONG){
			// The hemisphere comes from inSouth, not from the band letter.
			int index = coordinate.inSouth ? 1 : 0;
			result +=  " " + this.mCardinalLocalizations[index]+".";
		}
		return result;
		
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
	
}

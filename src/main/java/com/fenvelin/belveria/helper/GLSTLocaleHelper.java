/*
 * Picks one text out of six per-language variants (French, English, Dutch, German, Spanish,
 * Italian), or the locale that goes with the chosen text. translateToLocale does the choice for a
 * given locale. translate applies it to the JVM default locale, and findLocale runs translate and
 * then maps the winning text back to a language plus a country. Everything is static and reads no
 * state other than Locale.getDefault().
 */
package com.fenvelin.belveria.helper;

import java.util.Locale;

public class GLSTLocaleHelper {

	public static String translate(String frText, String enText, String nlText, String deText, String esText, String itText) {
		return translateToLocale(Locale.getDefault(), frText, enText, nlText, deText, esText, itText);
	}

	// Returns the first non-blank text following the language preference order of the locale
	public static String translateToLocale(Locale locale, String frText, String enText, String nlText, String deText, String esText, String itText) {
		String[] preferedOrder;
		
		// Only the language part is compared, so fr_CA and fr_FR share the French order; any
		// language outside the six falls through to the English-first order.
		if (locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
			preferedOrder = new String[]{"fr", "en", "nl", "de", "es", "it"};
		} else if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			preferedOrder = new String[]{"en", "fr", "nl", "de", "es", "it"};
		} else if (locale.getLanguage().equals(new Locale("nl").getLanguage())) {
			preferedOrder = new String[]{"nl", "en", "fr", "de", "es", "it"};
		} else if (locale.getLanguage().equals(new Locale("de").getLanguage())) {
			preferedOrder = new String[]{"de", "en", "nl", "fr", "es", "it"};
		} else if (locale.getLanguage().equals(new Locale("es").getLanguage())) {
			preferedOrder = new String[]{"es", "en", "fr", "it", "de", "nl"};
		} else if (locale.getLanguage().equals(new Locale("it").getLanguage())) {
			preferedOrder = new String[]{"it", "en", "de", "fr", "es", "nl"};
		} else {
			preferedOrder = new String[]{"en", "fr", "nl", "de", "es", "it"};
		}
		
		
		// Returns the first candidate that is non-null and not all whitespace, returned as given
		// (untrimmed); e.g. locale de with deText " " and enText "Hi" returns "Hi".
		for (int i = 0 ; i < preferedOrder.length ; i++) {
			if (preferedOrder[i].equals("fr") && frText != null && !frText.trim().equals(""))
				return frText;			
			if (preferedOrder[i].equals("en") && enText != null && !enText.trim().equals(""))
				return enText;			
			if (preferedOrder[i].equals("nl") && nlText != null && !nlText.trim().equals(""))
				return nlText;			
			if (preferedOrder[i].equals("de") && deText != null && !deText.trim().equals(""))
				return deText;			
			if (preferedOrder[i].equals("es") && esText != null && !esText.trim().equals(""))
				return esText;			
			if (preferedOrder[i].equals("it") && itText != null && !itText.trim().equals(""))
				return itText;			
		}
		// Reached only when all six texts are null or blank.
		return "";
	}
	
	public static Locale findLocale(String frText, String enText, String nlText, String deText, String esText, String itText) {
		String translation = translate(frText, enText, nlText, deText, esText, itText);
		// Matching is by string value in the order fr, nl, de, es, it, so identical texts resolve
		// to the earliest; e.g. default en, frText "Bonjour", enText null gives "Bonjour" and
		// fr_FR.
		if (translation.equals(frText))
			return new Locale("fr", "FR");
		if (translation.equals(nlText)) {
			// The region comes from the default locale only for Dutch (BE versus NL) and English
			// (GB versus US); every other language gets a fixed country.
			if (Locale.getDefault().toString().equals("nl_BE"))
				return new Locale("nl", "BE");
			return new Locale("nl", "NL");
		}
		if (translation.equals(deText))
			return new Locale("de", "DE");
		if (translation.equals(esText))
			return new Locale("es", "ES");
		if (translation.equals(itText))
			return new Locale("it", "IT");
		
		// Reached when the text matched none of the five non-English values, which includes the
		// English text winning.
		if (Locale.getDefault().toString().equals("en_GB"))
			return new Locale("en", "GB");
		return new Locale("en", "US");
	}

}

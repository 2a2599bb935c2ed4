/*
 * Normalizes phone numbers. For "be" and "fr", it strips separators, prefixes and a leading 0,
 * prepends the country code chosen by the countryCode argument, and truncates to the expected
 * length. For any other country, it only removes separators.
 */
package com.fenvelin.libs.util;

public class PhoneUtils {
	public static String reformatPhoneNumber(String phoneNumber, String countryCode) {
		
		// Only phoneNumber is null-checked. countryCode must be non-null because equals is called
		// on it.
		if (phoneNumber == null) return null;
		
		if (countryCode.equals("be") || countryCode.equals("fr")) {
			String formattedPhoneNumber = phoneNumber;
			
			//first we'll remove all unwanted chars for this numbers:
			formattedPhoneNumber = formattedPhoneNumber.replace("/", "");
			formattedPhoneNumber = formattedPhoneNumber.replace(".", "");
			formattedPhoneNumber = formattedPhoneNumber.replace(" ", "");
			
			// The international forms 0032 and 0033 are removed only at the start, while the "+32"
			// and "+33" removals below act anywhere in the string.
			formattedPhoneNumber = formattedPhoneNumber.replaceFirst("^0032", "");
			formattedPhoneNumber = formattedPhoneNumber.replaceFirst("^0033", "");
			
			String countryCodeKey = "+32";
			//remove any country code already present in the phone number, e.g. +32485667766
			formattedPhoneNumber = formattedPhoneNumber.replace("+32", "");
			formattedPhoneNumber = formattedPhoneNumber.replace("+33", "");
			
			formattedPhoneNumber = formattedPhoneNumber.replace("(32)", "");
			formattedPhoneNumber = formattedPhoneNumber.replace("(33)", "");
			formattedPhoneNumber = formattedPhoneNumber.replace("(0)", "");
	
			formattedPhoneNumber = formattedPhoneNumber.replace("-", "");
			formattedPhoneNumber = formattedPhoneNumber.replaceAll("[^\\d.]", "");
			
			// A single leading trunk 0 is dropped, so "0485..." and "+32485..." reduce to the same
			// digits.
			if (formattedPhoneNumber.startsWith("0")) formattedPhoneNumber = formattedPhoneNumber.substring(1);
			
			// An input with no digits left returns null instead of a bare country code.
			if (formattedPhoneNumber.equals("")) return null;
	
			formattedPhoneNumber = formattedPhoneNumber.replaceAll("[^\\d]", "");
			
			// The prefix comes from countryCode, not from the number, so a number passed with "be"
			// always gets +32.
			if (countryCode.equals("be")) {
				countryCodeKey = "+32";
			} else {
				countryCodeKey = "+33";
			}
			
			formattedPhoneNumber = countryCodeKey + formattedPhoneNumber;
			
			// Example: "0485 66 77 66" with "be" becomes "+32485667766" (12 chars, mobile).
			// "02/123.45.67" becomes "+3221234567" (11 chars). "06 12 34 56 78" with "fr" becomes
			// "+33612345678" (12 chars).
			int cutNumberAfter = 11;
			
			if (formattedPhoneNumber.startsWith("+3247") || formattedPhoneNumber.startsWith("+3248") || formattedPhoneNumber.startsWith("+3249")) {
				//mobile
				cutNumberAfter = 12;
			} else if (formattedPhoneNumber.startsWith("+33")) {
				cutNumberAfter = 12;
			}
			
			//truncate anything beyond the expected length
			if (formattedPhoneNumber.length() > cutNumberAfter) {
				formattedPhoneNumber = formattedPhoneNumber.substring(0, cutNumberAfter);
			}
			
			return formattedPhoneNumber;
		} else {
			// This path keeps "+", parentheses and letters, removing only slashes, dots, spaces
			// and dashes.
			return phoneNumber.replace("/", "").replace(".", "").replace(" ", "").replace("-", "");
		}	
	}
	
}

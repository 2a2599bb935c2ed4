/*
 * Builds absolute shop page URLs by joining BASE_URL with a path and, where needed, a query
 * string. Arguments are appended unchanged, with no encoding. Desktop category pages start a query
 * only when the cart is disabled or a tag is given. Mobile pages always start their query with
 * a=0, so a tag is joined after it with an ampersand.
 */
package com.fenvelin.abo;

public class GLVAboUrls {

	
	public final static String BASE_URL = "https://shop.vendor.example/";
	
	public final static String MOBILE_URL = BASE_URL + "mobile_";
	
	
	
	public final static String URL_CONFIRM = BASE_URL + "checkout/ConfirmTransaction.html";
	
	public final static String URL_CANCEL = BASE_URL + "checkout/SelectPayOp.html";
	
	public final static String URL_PAYBOX_IPN = "https://capi.vendor.example/PayboxIPN";
	
	
	/**
	 * Keeps the cart enabled, so no query string is added.
	 */
	public static String getURLForCategory(String category)
	{
		return getURLForCategory(category, true);
	}
	
	
	/**
	 * For example, category "x" with enableCart false gives BASE_URL followed by
	 * category/x.html?nocart=true.
	 */
	public static String getURLForCategory(String category, boolean enableCart)
	{
		StringBuilder sb = new StringBuilder()
			.append(BASE_URL).append("category/").append(category).append(".html");
		
		// A question mark is used here because the path has no query yet.
		if (!enableCart) {
			sb.append("?nocart=true");
		}

		
		return sb.toString();
		
		
	}

	public static String getURLForCategoryAndTag(String category, String tag)
	{
		return getURLForCategoryAndTag(category, tag, true);
	}
	
	/**
	 * For example, category "x", tag "y" and enableCart false give BASE_URL followed by
	 * category/x.html?tag=y&nocart=true.
	 */
	public static String getURLForCategoryAndTag(String category, String tag, boolean enableCart)
	{
		StringBuilder sb = new StringBuilder()
			.append(BASE_URL).append("category/").append(category).append(".html?tag=").append(tag);
		if (!enableCart) {
			// An ampersand is used because the tag already opened the query.
			sb.append("&nocart=true");
		}
		
		return sb.toString();
	}

	public static String getURLForProduct(String productRef)
	{
		StringBuilder sb = new StringBuilder()
			.append(BASE_URL).append("products/").append(productRef).append(".html");
		return sb.toString();
	}
	public static String getURLForTrialActivation(String subscriptionRef)
	{
		StringBuilder sb = new StringBuilder()
			.append(BASE_URL).append("checkout/ActivateTrial.html?subscription_ref=").append(subscriptionRef);
		return sb.toString();
	}
	
	/**
	 * The path is built from BASE_URL plus a literal mobile_category/ segment.
	 */
	public static String getMobileURLForCategory(String category)
	{

		// The a=0 parameter is always present, so later parameters must begin with an ampersand.
		StringBuilder sb = new StringBuilder()
			.append(BASE_URL).append("mobile_category/").append(category).append(".html?a=0");

		
		return sb.toString();
	}

	public static String getMobileURLForCategoryAndTag(String category, String tag)
	{
		StringBuilder sb = new StringBuilder()
			.append(BASE_URL).append("mobile_category/").append(category).append(".html?a=0&tag=").append(tag);
		return sb.toString();
	}

	public static String getMobileURLForProduct(String productRef)
	{
		StringBuilder sb = new StringBuilder()
			.append(BASE_URL).append("mobile_products/").append(productRef).append(".html?a=0");
		return sb.toString();
	}
	
	/**
	 * Returns a fixed literal that does not use BASE_URL.
	 */
	public static String getURLForPriceChanges()
	{
		return "https://shop.vendor.example/mobile_pricechanges.html?a=0";
	}
}

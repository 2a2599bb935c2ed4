/*
 * Each helper parses the URL with a new OnlineVideo and returns one of its properties, so asking
 * for several properties parses the URL several times. Any failure, including an unsupported site,
 * is printed to standard error and returns null.
 */
package com.fenvelin.libs.util;

public class OnlineVideoUtils {
	
	/**
	 * See OnlineVideo constants for available domains
	 *
	 * @param url
	 * @return String
	 */
	public static String getVideoDomain(String url) {
		try {
			return new OnlineVideo(url).getDomain();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
		return null;
	}
	
	public static String normalizeUrl(String url) {
		try {
			return new OnlineVideo(url).getNormalizedURL();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
		return null;
	}
	
	public static String getVideoID(String url) {
		try {
			return new OnlineVideo(url).getVideoID();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
		return null;
	}
	
	public static String getVideoPreviewImage(String url) {
		try {
			return new OnlineVideo(url).getThumbnailURL();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
		return null;
	}
}

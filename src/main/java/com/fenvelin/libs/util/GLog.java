/*
 * Static logging facade over a single SLF4J logger: v logs at trace, d at debug, i at info, w at
 * warn and e at error. A string tag becomes an SLF4J Marker, created once and cached in MARKERS,
 * and untagged calls pass a null marker. The Object and Class overloads use the canonical class
 * name as the tag, so every path ends in one of the (tag, message) or (tag, message, exception)
 * methods.
 */
package com.fenvelin.libs.util;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class GLog {
	
	/**
	 * All output goes to one logger named after GLog; callers are told apart only by their
	 * markers.
	 */
	public static Logger LOGGER = LoggerFactory.getLogger(GLog.class);
	
	/**
	 * Markers are cached per tag; access to the HashMap is synchronised for concurrent logging.
	 */
	private static HashMap<String, Marker> MARKERS = new HashMap<>();
	
	/**
	 * A null tag gives a null marker. An anonymous or local class has no canonical name, so logs
	 * from it are untagged.
	 */
	private static synchronized Marker markerFromTag(String tag) {
		Marker marker = null;
		if (tag != null) {
			marker = MARKERS.get(tag);
			if (marker == null) {
				marker = MarkerFactory.getMarker(tag);
				MARKERS.put(tag,marker);
			}
		}
		return marker;
	}
	
	public static void v(String msg) {
		v((String) null,msg);
	}
	
	/**
	 * Logs object.toString(), so a null object throws NullPointerException.
	 */
	public static void v(Object object) {
		v(object.toString());
	}
	
	public static void v(String tag, String msg) {
		Marker marker = markerFromTag(tag);
		LOGGER.trace(marker,msg);
	}
	
	public static void v(Object object, String msg) {
		v(object.getClass().getCanonicalName(),msg);
	}
	
	public static void v(Class cl, String msg) {
		v(cl.getCanonicalName(),msg);
	}
	
	public static void i(String msg) {
		i((String) null,msg);
	}
	
	public static void i(String tag, String msg) {
		Marker marker = markerFromTag(tag);
		LOGGER.info(marker,msg);
	}
	
	public static void i(Object object, String msg) {
		i(object.getClass().getCanonicalName(),msg);
	}
	
	public static void i(Class cl, String msg) {
		i(cl.getCanonicalName(),msg);
	}
	
	public static void d(String msg) {
		d((String) null,msg);
	}
	
	public static void d(String tag, String msg) {
		Marker marker = markerFromTag(tag);
		LOGGER.debug(marker,msg);
	}
	
	public static void d(Object object, String msg) {
		d(object.getClass().getCanonicalName(),msg);
	}
	
	public static void d(Class cl, String msg) {
		d(cl.getCanonicalName(),msg);
	}
	
	public static void w(String msg) {
		w((String) null,msg);
	}
	
	/**
	 * The string passed as tag is logged as the message text with no marker, alongside the
	 * exception.
	 */
	public static void w(String tag, Throwable exception) {
		w((String) null, tag, exception);
	}
	
	public static void w(String tag,String msg) {
		Marker marker = markerFromTag(tag);
		LOGGER.warn(marker,msg);
	}
	
	public static void w(Object object, String msg) {
		w(object.getClass().getCanonicalName(),msg);
	}
	
	public static void w(Class cl, String msg) {
		w(cl.getCanonicalName(),msg);
	}
	
	public static void w(String tag,String msg, Throwable exception) {
		Marker marker = markerFromTag(tag);
		LOGGER.warn(marker,msg,exception);
	}
	
	public static void w(Object object, String msg,Throwable exception) {
		w(object.getClass().getCanonicalName(),msg,exception);
	}
	
	public static void w(Class cl, String msg,Throwable exception) {
		w(cl.getCanonicalName(),msg,exception);
	}

	public static void e(String msg) {
		e((String) null,msg);
	}
	
	/**
	 * Same as the warning form: the first argument becomes the message of an untagged error.
	 */
	public static void e(String tag, Throwable exception) {
		e((String) null, tag, exception);
	}
	
	public static void e(String tag,String msg) {
		Marker marker = markerFromTag(tag);
		LOGGER.error(marker,msg);
	}
	
	public static void e(Object object, String msg) {
		e(object.getClass().getCanonicalName(),msg);
	}
	
	public static void e(Class cl, String msg) {
		e(cl.getCanonicalName(),msg);
	}
	
	public static void e(String tag,String msg, Throwable exception) {
		Marker marker = markerFromTag(tag);
		LOGGER.error(marker,msg,exception);
	}
	
	public static void e(Object object, String msg,Throwable exception) {
		e(object.getClass().getCanonicalName(),msg,exception);
	}
	
	public static void e(Class cl, String msg,Throwable exception) {
		e(cl.getCanonicalName(),msg,exception);
	}
}

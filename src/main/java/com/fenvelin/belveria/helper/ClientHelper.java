package com.fenvelin.belveria.helper;

/**
 * The decision rests only on whether a Tomcat class is on the classpath, not on how the code is
 * called.
 */
public class ClientHelper {
	
	// Detects a Tomcat runtime by probing for one of its classes
	public static boolean isTomcatServerSide() {
		try {
			Class.forName("org.apache.tomcat.util.ExceptionUtils");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Any runtime without Tomcat, including a non-Tomcat server, counts as client side.
	 */
	public static boolean isClientSide() {
		return !isTomcatServerSide();
	}
}

/*
 * Reports a Wear build when the WearableActivity class can be loaded; ClassNotFoundException means
 * false.
 */
package com.fenvelin.libs.util.android;

public class ReflexionUtils {

	public static boolean isWear() {
		try {
			Class.forName("android.support.wearable.activity.WearableActivity");
			return true;
		}
		catch(ClassNotFoundException e) {
			return false;
		}
	}
	
}

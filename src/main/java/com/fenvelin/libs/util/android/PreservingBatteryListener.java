/*
 * Callback with a single onDismiss notification for a dismissal.
 */
package com.fenvelin.libs.util.android;

public interface PreservingBatteryListener {

	public void onDismiss();
	
}

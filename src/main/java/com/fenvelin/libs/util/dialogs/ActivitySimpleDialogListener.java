/*
 * Adds button clicks to the dismissal callback, reported by codes 35, 36 and 37 for positive,
 * negative and neutral.
 */
package com.fenvelin.libs.util.dialogs;

public interface ActivitySimpleDialogListener extends ActivityDialogListener{

	public static final int BUTTON_POSITIVE = 35;
	public static final int BUTTON_NEGATIVE = 36;
	public static final int BUTTON_NEUTRAL = 37;
	
	public void onDialogButtonClick(GLVDialog dialog, int buttonCode);
	
}

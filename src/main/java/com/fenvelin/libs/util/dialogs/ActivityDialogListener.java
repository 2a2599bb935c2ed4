/*
 * Callback an activity implements to learn that one of its GLVDialog dialogs was dismissed.
 */
package com.fenvelin.libs.util.dialogs;

public interface ActivityDialogListener {

	public void onDialogDismiss(GLVDialog dialog);
	
}

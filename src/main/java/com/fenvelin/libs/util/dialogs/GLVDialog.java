/*
 * Common view of a dialog: its tag, its Bundle and dismissal.
 */
package com.fenvelin.libs.util.dialogs;

import android.os.Bundle;

public interface GLVDialog {

	public int getDialogTag();
	public Bundle getBundle();
	public void dismiss();
	
}

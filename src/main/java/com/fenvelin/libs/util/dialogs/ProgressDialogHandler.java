/*
 * Receives integer progress updates and a final completion call.
 */
package com.fenvelin.libs.util.dialogs;

public interface ProgressDialogHandler {
	
	public void onProgress(int progress);
	
	public void onFinished();
	
}

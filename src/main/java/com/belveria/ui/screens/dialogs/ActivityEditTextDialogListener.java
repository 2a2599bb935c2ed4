/*
 * Callback contract for an activity that receives the text a user typed into a dialog, along with
 * that dialog.
 */
package com.belveria.ui.screens.dialogs;

import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;

public interface ActivityEditTextDialogListener extends ActivityDialogListener {
    void onTextEntered(GLVDialog dialog, String text);
}

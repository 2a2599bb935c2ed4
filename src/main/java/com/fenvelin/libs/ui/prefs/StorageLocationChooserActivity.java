/*
 * Lists the device storages and shows the chooser dialog once. A click either switches to a listed
 * storage or opens a second dialog for a typed-in folder, and the activity finishes whenever the
 * dialog that is showing goes away. Two flags track which dialog is up, so that the chooser's
 * dismissal and the return of window focus close the screen only when the custom folder dialog is
 * not showing. determineStorageOptions must succeed first, because both the dialog and
 * onDialogButtonClick depend on GLVStorageOptions.paths.
 */
package com.fenvelin.libs.ui.prefs;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.ui.R;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.FileUtils;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;

import java.io.File;

/**
 * Lets the user choose where the application stores its data (started by
 * StorageLocationPreference): one of the storages of the device, or a folder typed in. The screen
 * only holds the chooser dialog and closes with it.
 */
public class StorageLocationChooserActivity extends AppCompatActivity implements ActivitySimpleDialogListener {

    /**
     * Tag given to the chooser, so onDialogButtonClick can ignore clicks from any other dialog.
     */
    private static final int DIALOG_STORAGE_CHOOSER = 8541;

    /** The chooser dialog has been shown (it took the focus). */
    private boolean mChooserShown = false;
    /** The custom folder dialog replaces the chooser. */
    private boolean mCustomShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // On failure the activity closes at once, before any dialog is shown.
            GLVStorageOptions.determineStorageOptions();
        } catch (Exception e) {
            GLog.w("StorageLocationChooserActivity", "Cannot list the storages: " + e);
            finish();
            return;
        }
        // A recreated activity gets its dialog back from the fragment manager.
        if (savedInstanceState == null) {
            StorageLocationChooserDialog.newInstance(DIALOG_STORAGE_CHOOSER).show(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The window loses focus when the chooser opens over it; that moment is what mChooserShown
        // records.
        if (!hasFocus) {
            mChooserShown = true;
        } else if (mChooserShown && !mCustomShown) {
            // The screen gets the focus back once the chooser was cancelled.
            finish();
        }
    }

    @Override
    public void onDialogButtonClick(GLVDialog dialog, int buttonCode) {
        if (dialog.getDialogTag() != DIALOG_STORAGE_CHOOSER) return;
        String[] paths = GLVStorageOptions.paths;
        // The button code is an index into paths. For example, with two storages, codes 0 and 1
        // pick a storage, while 2, or any code outside the range, opens the custom folder dialog.
        if (buttonCode >= 0 && buttonCode < paths.length) {
            changeStoragePath(paths[buttonCode]);
            finish();
        } else {
            // The entry after the storages: a folder of the user's choice.
            showCustomLocationDialog();
        }
    }

    @Override
    public void onDialogDismiss(GLVDialog dialog) {
        // mCustomShown is set at the start of showCustomLocationDialog, so a chooser dismissed
        // after the custom entry was picked leaves the activity open.
        if (!mCustomShown) finish();
    }

    private void showCustomLocationDialog() {
        // Set first, so the chooser's dismissal and later focus changes do not finish the activity
        // under the new dialog.
        mCustomShown = true;
        final EditText edtPath = new EditText(this);
        edtPath.setSingleLine(true);
        // Pre-filled with the current path, so a small edit is enough.
        edtPath.setText(GLVStorageOptions.getCurrentStoragePath());
        new AlertDialog.Builder(this)
                .setTitle(R.string.word_custom_storage_location)
                .setView(edtPath)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    File folder = new File(edtPath.getText().toString().trim());
                    // The result of mkdirs is not checked; the checks that follow decide whether
                    // the folder can be used.
                    folder.mkdirs();
                    // The path is stored only if it names a directory that passes all three write
                    // checks; otherwise the user sees an error toast and the path stays as it was.
                    if (folder.isDirectory() && folder.canWrite() && FileUtils.isPathReallyWritable(folder)) {
                        changeStoragePath(folder.getAbsolutePath());
                    } else {
                        Toast.makeText(this, R.string.error_storage_dir_not_available, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(d -> finish())
                .show();
    }

    private void changeStoragePath(String path) {
        // The setter is called only when the path actually changes.
        if (!path.equals(GLVStorageOptions.getCurrentStoragePath())) {
            GLVStorageOptions.setCurrentStoragePath(path);
        }
    }
}

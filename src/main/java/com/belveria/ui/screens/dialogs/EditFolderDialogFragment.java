/*
 * Shows a one-field name-entry dialog with a fixed hint resource and a starting text taken from
 * the creation arguments. The typed text is kept in the fragment's arguments under "enteredText"
 * and rewritten on every edit, so it outlives a rebuild of the dialog and is what the OK button
 * reads. OK passes non-empty text to an ActivityEditTextDialogListener host and dismisses; Cancel
 * reports onDialogDismiss to an ActivityDialogListener host and dismisses. Every method reads
 * getArguments(), so instances must be made through newInstance.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;

/**
 * Same flow as EditTextDialogFragment in this package, except that the hint is fixed to
 * R.string.word_area_download_name instead of a caller-supplied placeholder.
 */
@Deprecated
public class EditFolderDialogFragment extends DialogFragment implements GLVDialog {

    /**
     * Copied from the arguments in onCreateDialog, so getDialogTag returns 0 until the dialog has
     * been built.
     */
    private int mTag;
    private String mDefaultText;

    public static EditFolderDialogFragment newInstance(int tag, String defaultText) {
        EditFolderDialogFragment frag = new EditFolderDialogFragment();
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        args.putString("defaultText", defaultText);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public int getDialogTag() {
        return mTag;
    }

    @Override
    public Bundle getBundle() {
        return null;
    }

    public void show(FragmentActivity activity) {
        if (!(activity instanceof ActivityDialogListener))
            throw new RuntimeException("The activity must implements ActivityDialogListener!");

        // The tag comes from the arguments rather than mTag because mTag is not filled until
        // onCreateDialog; tag 7 gives the fragment tag "dialog7".
        show(activity.getSupportFragmentManager(), "dialog" + getArguments().getInt("tag"));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTag = getArguments().getInt("tag");
        mDefaultText = getArguments().getString("defaultText");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
        // Set Dialog Title
        dialogBuilder.setTitle(R.string.word_enter_name);
        // Insets the field 20dp left and right, 5dp at the top and 0 at the bottom, each converted
        // to pixels.
        dialogBuilder.setView(getEditView(getActivity()), DPI.toPixels(20), DPI.toPixels(5), DPI.toPixels(20), DPI.toPixels(0));


        // Positive button
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int arg1) {
                // Bundle.getString with a default returns "" both when the key is absent and when
                // it holds null, so a null default text or a cleared field stops here without
                // notifying the host or calling dismiss().
                if (getArguments().getString("enteredText", "").equals(""))
                    return;
                if (getActivity() instanceof ActivityEditTextDialogListener) {
                    ActivityEditTextDialogListener activity = (ActivityEditTextDialogListener) getActivity();
                    activity.onTextEntered(EditFolderDialogFragment.this, getArguments().getString("enteredText", ""));
                }
                dismiss();
            }

        });

        // Negative Button
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() instanceof ActivityDialogListener) {
                    ActivityDialogListener activity = (ActivityDialogListener) getActivity();
                    activity.onDialogDismiss(EditFolderDialogFragment.this);
                }
                dismiss();
            }
        });

        // Create Alert Dialog
        AlertDialog dialog = dialogBuilder.create();

        // Return Dialog
        return dialog;
    }

    private View getEditView(Context context) {
        EditText editText = new EditText(context);
        editText.setHint(R.string.word_area_download_name);
        // A missing "enteredText" means this is the first build, so the default text seeds both
        // the field and the bundle; on a later build the last typed text is restored instead of
        // the default.
        if(getArguments().getString("enteredText", null) == null) {
            editText.setText(mDefaultText);
            getArguments().putString("enteredText", mDefaultText);
        } else {
            editText.setText(getArguments().getString("enteredText", ""));
        }
        editText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change overwrites the stored text, so the OK button reads what the field
                // currently shows.
                getArguments().putString("enteredText", s.toString());
            }

            public void afterTextChanged(Editable s) {}
        });
        return editText;
    }
}

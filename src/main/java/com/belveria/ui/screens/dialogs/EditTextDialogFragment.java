/*
 * Shows a one-field text-entry dialog with a caller-supplied starting text and hint. The typed
 * text is kept in the fragment's arguments under "enteredText" and updated on every edit, so it
 * survives a rebuild of the dialog and is what the OK button hands on. OK passes non-empty text to
 * an ActivityEditTextDialogListener host and dismisses; Cancel tells an ActivityDialogListener
 * host through onDialogDismiss and dismisses. Every method reads getArguments(), so instances must
 * be made with newInstance.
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

public class EditTextDialogFragment extends DialogFragment implements GLVDialog {
    /**
     * Set in onCreateDialog; getDialogTag returns 0 before the dialog is built.
     */
    private int mTag;
    private String mDefaultText;
    private String mPlaceholder;

    public static EditTextDialogFragment newInstance(int dialogTag, String defaultText, String placeholder) {
        EditTextDialogFragment frag = new EditTextDialogFragment();
        Bundle args = new Bundle();
        args.putInt("tag", dialogTag);
        args.putString("defaultText", defaultText);
        args.putString("placeholder", placeholder);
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

        // Reads the tag from the arguments because mTag is still unset here; tag 3 yields the
        // fragment tag "dialog3".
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
        mPlaceholder = getArguments().getString("placeholder");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
        // Set Dialog Title
        dialogBuilder.setTitle(R.string.word_enter_name);
        // The field is inset 20dp at the sides, 5dp at the top and 0 at the bottom, each converted
        // to pixels.
        dialogBuilder.setView(getEditView(getActivity()), DPI.toPixels(20), DPI.toPixels(5), DPI.toPixels(20), DPI.toPixels(0));


        // Positive button
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int arg1) {
                // getString returns the "" default for an absent or null value, so empty text,
                // including a null default that was never edited, ends here without a callback or
                // dismiss().
                if (getArguments().getString("enteredText", "").equals(""))
                    return;
                // Text is delivered only to hosts implementing ActivityEditTextDialogListener; for
                // other hosts the dialog is just dismissed.
                if (getActivity() instanceof ActivityEditTextDialogListener) {
                    ActivityEditTextDialogListener activity = (ActivityEditTextDialogListener) getActivity();
                    activity.onTextEntered(EditTextDialogFragment.this, getArguments().getString("enteredText", ""));
                }
                dismiss();
            }

        });

        // Negative Button
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() instanceof ActivityDialogListener) {
                    ActivityDialogListener activity = (ActivityDialogListener) getActivity();
                    activity.onDialogDismiss(EditTextDialogFragment.this);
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
        editText.setHint(mPlaceholder);
        // No stored text means this is the first creation, so the default seeds both the field and
        // the bundle; on a rebuild the stored text is used instead of the default.
        if(getArguments().getString("enteredText", null) == null) {
            editText.setText(mDefaultText);
            getArguments().putString("enteredText", mDefaultText);
        } else {
            editText.setText(getArguments().getString("enteredText", ""));
        }
        editText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Saved on every change, so a rebuild and the OK button both get the latest text.
                getArguments().putString("enteredText", s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        return editText;
    }
}

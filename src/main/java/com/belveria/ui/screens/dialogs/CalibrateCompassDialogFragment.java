/*
 * Shows a compass calibration layout in an alert dialog with a single close button. show requires
 * an ActivityDialogListener and adds the fragment under a tag built from its tag argument, so the
 * fragment must be created through newInstance. Pressing the close button calls onDialogDismiss on
 * the activity before dismissing. Back and outside taps also close the dialog, but they do not go
 * through that handler.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;

public class CalibrateCompassDialogFragment extends DialogFragment implements GLVDialog {

    private int mTag;

    @Override
    public int getDialogTag() {
        return mTag;
    }

    public static CalibrateCompassDialogFragment newInstance(int tag) {

        Bundle args = new Bundle();
        args.putInt("tag", tag);

        CalibrateCompassDialogFragment fragment = new CalibrateCompassDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public void show(FragmentActivity activity) {
        if(!(activity instanceof ActivityDialogListener)) {
            throw new RuntimeException("The activity must implements ActivityDialogListener!");
        }
        // Appending the tag gives each tag value its own fragment tag; for example, tag 7 becomes
        // "dialog7". getArguments is only set when the fragment is created through newInstance.
        show(activity.getSupportFragmentManager(), "dialog" + getArguments().getInt("tag"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTag = getArguments().getInt("tag");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
        alertDialogBuilder.setView(getImageView(getActivity()));
        alertDialogBuilder.setCancelable(true);
        // The button label is a literal string rather than a string resource.
        alertDialogBuilder.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(getActivity() instanceof ActivityDialogListener) {
                    ((ActivityDialogListener)getActivity()).onDialogDismiss((GLVDialog)CalibrateCompassDialogFragment.this);
                }
                dismiss();
            }
        });
        // Cancelling is enabled both on the fragment and on the dialog itself, and touching
        // outside the dialog closes it too.
        setCancelable(true);

        Dialog dialog = alertDialogBuilder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private View getImageView(Context context) {
        // Inflated without a parent because setView attaches the view to the AlertDialog.
        final View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_calibrate_compass_dialog, null);
        return rootView;
    }

    @Override
    public Bundle getBundle() {
        // This dialog carries no Bundle; callers get null.
        return null;
    }
}

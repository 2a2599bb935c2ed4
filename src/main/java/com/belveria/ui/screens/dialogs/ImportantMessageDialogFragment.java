/*
 * Shows a blocking information dialog with an HTML message supplied by the caller, a single OK
 * button and a "do not show again" checkbox. newInstance puts the tag and text in the arguments,
 * onCreate copies them to fields, and onCreateDialog builds the view and button from those fields.
 * The checkbox writes a preference at once on every change, whether or not OK is pressed
 * afterwards.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.support.v4.SimpleDialog;

public class ImportantMessageDialogFragment extends SimpleDialog {

	private String _text;

	private Bundle _bundle;

	private int _tag;

	TextView txtMessage;
	
	CheckBox chkDontShowAgain;
	
	LinearLayout btnSeeLicence;

	public static ImportantMessageDialogFragment newInstance(int tag, String text) {
		ImportantMessageDialogFragment f = new ImportantMessageDialogFragment();

		
		Bundle args = new Bundle();
		args.putInt("tag", tag);
		args.putString("text", text);
		f.setArguments(args);

		return f;
	}

	/**
	 * Constructeur
	 */
	public ImportantMessageDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments are read here, so onCreateDialog, which runs later, can rely on _tag and
		// _text being set.
		_tag = getArguments().getInt("tag");
		_text = getArguments().getString("text");
		// This is always an empty bundle, and getBundle returns this same instance.
		_bundle = new Bundle();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_important_information);
        
        // Cancelling is disabled on the fragment, on the dialog and for outside touches, so OK is
        // the only way to close it.
        setCancelable(false);
        
        builder.setView(onCreateInternalView());
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // OK assumes the activity implements ActivitySimpleDialogListener, otherwise the cast
            // throws; 35 is passed as the button code.
            public void onClick(DialogInterface dialog, int whichButton) {
            	((ActivitySimpleDialogListener) getActivity()).onDialogButtonClick(ImportantMessageDialogFragment.this, 35);
            	dismiss();
            }
        });
        
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
	}
	
	private View onCreateInternalView() {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_important_message, null);

		txtMessage = (TextView) v.findViewById(R.id.txtMessage);
		
		chkDontShowAgain = (AppCompatCheckBox) v.findViewById(R.id.chkDoNotShowAgain);
		
		Spanned message = Html.fromHtml(_text);
		txtMessage.setText(message);
		
		chkDontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores the inverse of the checkbox: checking it writes false and unchecking
				// writes true, so the flag says whether the message should still be displayed.
				App.getPreferences().putBoolean("app.logic.startInformation.display", !isChecked);
			}
		});
		
		return v;
	}

	@Override
	public int getDialogTag() {
		return _tag;
	}

	@Override
	public Bundle getBundle() {
		return _bundle;
	}
}

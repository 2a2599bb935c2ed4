/*
 * Shows a licence dialog that must be answered with accept or exit. It shows a warning rendered
 * from HTML and a row that opens the privacy policy in a browser. newInstance stores only the tag,
 * onCreate reads it and creates an empty bundle, and onCreateDialog builds the view and both
 * buttons. Each button reports its own code to the activity, which must implement
 * ActivitySimpleDialogListener, and then dismisses the dialog.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.sityapi.SityAPIKey;
import com.fenvelin.libs.util.android.IntentUtils;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.support.v4.SimpleDialog;

public class LicenceDialog extends SimpleDialog {

	private Bundle _bundle;

	private int _tag;

	TextView txtMessage;
	
	CheckBox chkDontShowAgain;
	
	LinearLayout btnSeeLicence;

	public static LicenceDialog newInstance(int tag) {
		LicenceDialog f = new LicenceDialog();

		
		Bundle args = new Bundle();
		args.putInt("tag", tag);
		f.setArguments(args);

		return f;
	}

	/**
	 * Constructeur
	 */
	public LicenceDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tag is read in onCreate, so getDialogTag is valid before the dialog is built.
		_tag = getArguments().getInt("tag");
		_bundle = new Bundle();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_licence);
        
        // Back, cancel and outside touches are all disabled, so only the two buttons close the
        // dialog.
        setCancelable(false);
        
        builder.setView(onCreateInternalView());
        builder.setPositiveButton(R.string.word_accept, new DialogInterface.OnClickListener() {
            // Accept sends code 35 to the activity; the cast throws if the activity is not an
            // ActivitySimpleDialogListener.
            public void onClick(DialogInterface dialog, int whichButton) {
            	((ActivitySimpleDialogListener) getActivity()).onDialogButtonClick(LicenceDialog.this, 35);
            	dismiss();
            }
        });
        builder.setNegativeButton(com.fenvelin.libs.ui.R.string.word_exit, new DialogInterface.OnClickListener() {
        	// Exit sends code 36 through the same callback, so the activity tells the two answers
        	// apart by that code alone.
        	@Override
        	public void onClick(DialogInterface dialogInterface, int i) {
        		((ActivitySimpleDialogListener) getActivity()).onDialogButtonClick(LicenceDialog.this, 36);
            	dismiss();
        	}
        });
        
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
	}
	
	private View onCreateInternalView() {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_licence, null);

		txtMessage = (TextView) v.findViewById(R.id.txtMessage);
		btnSeeLicence = (LinearLayout) v.findViewById(R.id.btnSeeLicence);

		// The warning is a string resource parsed as HTML, so its markup is rendered in the
		// TextView.
		Spanned message = Html.fromHtml(getString(R.string.fenvelin_warning));
		txtMessage.setText(message);
		
		btnSeeLicence.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// The address embeds the application key from SityAPIKey. Any exception while
					// building or launching the intent becomes a short toast, and the dialog stays
					// open.
					IntentUtils.sendBrowserIntent(getActivity(), "https://connect.example/" + SityAPIKey.getAppKey() + "/privacy_policy.html");
				} catch(Exception ex) {
					Toast.makeText(getActivity(), getString(R.string.error_unable_to_display_privacy_policy), Toast.LENGTH_SHORT).show();
				}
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

/*
 * Framework-fragment version of the alert dialog wrapper: an android.app.DialogFragment turns its
 * arguments Bundle into an AlertDialog with an optional theme, icon, title, plain or HTML caption,
 * item list and up to three buttons. Clicks reach the host activity through
 * ActivitySimpleDialogListener when the activity implements it, and each button click dismisses
 * the fragment. Arguments must be set on the instance from newInstance before show. Tag and bundle
 * are read only in onCreateDialog.
 */
package com.fenvelin.libs.util.dialogs.support.v7;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;

public class SimpleDialog extends DialogFragment implements GLVDialog {
	
	private Bundle _bundle;
	
	private int _style, _tag;
	private int _resIcon;
	
	private String _yesButton, _noButton, _cancelButton;
	
	private boolean _cancelable;
	
	public SimpleDialog() {
		
	}
	
	public static SimpleDialog newInstance(){
		SimpleDialog f = new SimpleDialog();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}
	
	public int getDialogTag(){ return _tag;	}
	
	public Bundle getBundle(){ return _bundle;	}
	
	/**
	 * Adds the fragment under "dialog" plus the current _tag and commits allowing state loss, so
	 * it can be shown after the activity has saved its state.
	 */
	public void show(Activity activity){
		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		ft.add(this, "dialog"+_tag);
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * Fills the yes, no and cancel labels in that order from the array. Three labels set all of
	 * them, one sets only yes, an empty array clears all, and four or more throw
	 * IllegalStateException.
	 */
	public void setButtons(String[] buttons){
		if (buttons.length == 0){
			_yesButton = null;
			_noButton = null;
			_cancelButton = null;
		}
		else if (buttons.length == 1){
			_yesButton = buttons[0];
			_noButton = null;
			_cancelButton = null;
		}
		else if (buttons.length == 2){
			_yesButton = buttons[0];
			_noButton = buttons[1];
			_cancelButton = null;
		}
		else if (buttons.length == 3){
			_yesButton = buttons[0];
			_noButton = buttons[1];
			_cancelButton = buttons[2];
		}
		else{
			throw new IllegalStateException("Only 3 buttons at maximum.");
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		_style = getArguments().getInt("style");
		_tag = getArguments().getInt("tag");
		_bundle = getArguments().getBundle("bundle");
		// A missing cancelable defaults to false, and a missing icon defaults to -1, which leaves
		// the dialog without an icon.
		_cancelable = getArguments().getBoolean("cancelable", false);
		_resIcon = getArguments().getInt("icon", -1);
		String[] buttons = getArguments().getStringArray("buttons");
		if (buttons == null) buttons = new String[]{};
		setButtons(buttons);
		String[] list = getArguments().getStringArray("list");
		
		AlertDialog.Builder builder;
		
		if (_style == -1)
			builder = new AlertDialog.Builder(getActivity());
		else
			builder = new AlertDialog.Builder(getActivity(), _style);
		
		if (_resIcon != -1) builder.setIcon(_resIcon);
		builder.setTitle(getArguments().getString("title"));
		// The HTML caption is used in place of the plain caption whenever it is present.
		if (getArguments().getString("captionHtml") != null)
			builder.setMessage(Html.fromHtml(getArguments().getString("captionHtml")));
		else
			builder.setMessage(getArguments().getString("caption"));
		
		if (list != null){
			// A list click reports the clicked item's zero-based position as its code, so the
			// third item reports 2.
			builder.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (getActivity() instanceof ActivitySimpleDialogListener)
						((ActivitySimpleDialogListener)getActivity()).onDialogButtonClick(SimpleDialog.this, which);
				}
			});
		}
		
		// Buttons report fixed codes to the listener: 35 yes, 36 no, 37 cancel
		if (_yesButton != null){
			builder.setPositiveButton(_yesButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Unlike list clicks, the button handlers dismiss the fragment whether or not
					// the activity implements the listener.
					if (getActivity() instanceof ActivitySimpleDialogListener)
						((ActivitySimpleDialogListener)getActivity()).onDialogButtonClick(SimpleDialog.this, ActivitySimpleDialogListener.BUTTON_POSITIVE);
					SimpleDialog.this.dismiss();
				}
			});
		}
		if (_noButton != null){
			builder.setNegativeButton(_noButton,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (getActivity() instanceof ActivitySimpleDialogListener)
						((ActivitySimpleDialogListener)getActivity()).onDialogButtonClick(SimpleDialog.this, ActivitySimpleDialogListener.BUTTON_NEGATIVE);
					SimpleDialog.this.dismiss();
				}
			});
		}
		if (_cancelButton != null){
			builder.setNeutralButton(_cancelButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (getActivity() instanceof ActivitySimpleDialogListener)
						((ActivitySimpleDialogListener)getActivity()).onDialogButtonClick(SimpleDialog.this, ActivitySimpleDialogListener.BUTTON_NEUTRAL);
					SimpleDialog.this.dismiss();
				}
			});
		}
		
		AlertDialog dialog = builder.create();
		dialog.setCancelable(_cancelable);
		dialog.setCanceledOnTouchOutside(_cancelable);
		// The fragment flag must match, because DialogFragment copies it onto the dialog after
		// creation.
		setCancelable(_cancelable);
		
		return dialog;
	}
	
	
}

/*
 * Framework-fragment counterpart that wraps a platform progress dialog in an
 * android.app.DialogFragment and acts as its own ProgressDialogHandler. The dialog is built from
 * its arguments Bundle only in onCreateDialog. Arguments from newInstance must hold style, tag,
 * title, caption and an optional nested bundle before show. Here the dialog can never be cancelled
 * by the user.
 */
package com.fenvelin.libs.util.dialogs.support.v7;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.fenvelin.libs.util.dialogs.ProgressDialogHandler;

public class ProgressDialog extends DialogFragment implements ProgressDialogHandler, GLVDialog{
	
	private int _style;
	private int _tag;
	private int mProgress = 0;
	private Bundle _bundle = null;
	private Fragment mFrag;
	
	public ProgressDialog() {
		
	}
	
	public static ProgressDialog newInstance(){
		ProgressDialog f = new ProgressDialog();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}
	
	public int getDialogTag(){ return _tag;	}
	
	public Bundle getBundle(){ return _bundle;	}
	
	/**
	 * Requires an ActivityDialogListener activity and shows through the framework fragment manager
	 * under the tag "dialog".
	 */
	public void show(Activity activity){
		if (! (activity instanceof ActivityDialogListener) )
			throw new RuntimeException("The activity must implements ActivityDialogListener!");
		show(activity.getFragmentManager(), "dialog");
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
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
		
		android.app.ProgressDialog d = null;
		
		if (_style == -1)
			d = new android.app.ProgressDialog(getActivity());
		else
			d = new android.app.ProgressDialog(getActivity(), _style);
		
		// Uses a spinner when the nested bundle sets indeterminate and a horizontal bar otherwise.
		// A missing bundle or key counts as false.
		boolean indeterminate = _bundle != null ? _bundle.getBoolean("indeterminate", false) : false;
		
		d.setTitle(getArguments().getString("title"));
		d.setMessage(getArguments().getString("caption"));
		if (indeterminate){
			d.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
		}
		else{
			d.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
		}
		d.setCancelable(false);
		d.setCanceledOnTouchOutside(false);
		// The fragment flag must match, or DialogFragment resets the dialog to cancelable after
		// creation.
		setCancelable(false);
		
		d.setMax(100);
		
		return d;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
	}
	
	/**
	 * Ignored before the dialog exists. Values use the 0 to 100 scale, so onProgress(75) fills
	 * three quarters of the bar.
	 */
	public void onProgress(int progress) {
		if (getDialog() == null) return;
		((android.app.ProgressDialog)getDialog()).setProgress(progress);
	}

	/**
	 * Allows state loss, so finishing works even after the activity has saved its state.
	 */
	public void onFinished() {
		dismissAllowingStateLoss();
	}
	
	public ProgressDialogHandler getHandler(){
		return this;
	}
	
	
}

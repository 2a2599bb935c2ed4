/*
 * Wraps a platform progress dialog in a support-library DialogFragment and acts as its own
 * ProgressDialogHandler, which callers use to move the bar and close the dialog. Callers fill the
 * arguments from newInstance with style, tag, title, caption and an optional nested bundle before
 * show, because onCreateDialog reads them only when the dialog is built. Until then getDialogTag
 * returns zero and getBundle returns null.
 */
package com.fenvelin.libs.util.dialogs.support.v4;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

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
	 * Throws before any transaction is made unless the activity implements ActivityDialogListener.
	 * The fragment tag is always "dialog".
	 */
	public void show(FragmentActivity activity){
		if (! (activity instanceof ActivityDialogListener) )
			throw new RuntimeException("The activity must implements ActivityDialogListener!");
		show(activity.getSupportFragmentManager(), "dialog");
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
		
		// Both flags default to false when the nested bundle or the key is missing, which gives a
		// horizontal bar that cannot be cancelled.
		boolean indeterminate = _bundle != null ? _bundle.getBoolean("indeterminate", false) : false;
		boolean cancelable = _bundle != null ? _bundle.getBoolean("cancelable", false) : false;
		
		d.setTitle(getArguments().getString("title"));
		d.setMessage(getArguments().getString("caption"));
		if (indeterminate){
			d.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
		}
		else{
			d.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
		}
		d.setCancelable(cancelable);
		d.setCanceledOnTouchOutside(cancelable);
		// The fragment flag is set too, because DialogFragment applies its own flag to the dialog
		// after it is created and would otherwise undo the two lines above.
		setCancelable(cancelable);
		
		d.setMax(100);
		
		return d;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
	}
	
	/**
	 * Ignored until the dialog exists. Values use the 0 to 100 scale set in onCreateDialog, so
	 * onProgress(40) fills 40 percent of the bar.
	 */
	public void onProgress(int progress) {
		if (getDialog() == null) return;
		((android.app.ProgressDialog)getDialog()).setProgress(progress);
	}

	public void onFinished() {
		dismiss();
	}
	
	public ProgressDialogHandler getHandler(){
		return this;
	}
	
	
}

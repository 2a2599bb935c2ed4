/*
 * Builds an AlertDialog inside a support-library DialogFragment from its arguments Bundle:
 * optional theme, icon, title, plain or HTML caption, an optional item list and up to three
 * buttons. Each click is reported to the host activity through ActivitySimpleDialogListener when
 * the activity implements it, and a button click then dismisses the fragment. Callers fill the
 * arguments from newInstance, including tag, before calling show, since show, onCreate and
 * onCreateDialog all read them. getBundle stays null until the dialog is built.
 */
package com.fenvelin.libs.util.dialogs.support.v4;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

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
	 * Reads the tag from the arguments so each dialog gets its own fragment tag, such as "dialog7"
	 * for tag 7. The commit allows state loss, so the dialog can be shown after the activity has
	 * saved its state.
	 */
	public void show(FragmentActivity activity){
		_tag = getArguments().getInt("tag");
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.add(this, "dialog"+_tag);
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * Maps array positions to buttons in the order yes, no, cancel. {"OK","Back"} sets yes and no
	 * and clears cancel, an empty array clears all three, and more than three entries throw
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
        // Read again here because a recreated fragment is rebuilt without show, and getDialogTag
        // must still return the right tag.
        _tag = getArguments().getInt("tag");
    }
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Missing keys fall back to -1 for style and icon, which means no theme and no icon below,
		// and to false for cancelable.
		_style = getArguments().getInt("style", -1);
		_bundle = getArguments().getBundle("bundle");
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
		// The HTML caption wins when both captions are given.
		if (getArguments().getString("captionHtml") != null)
			builder.setMessage(Html.fromHtml(getArguments().getString("captionHtml")));
		else
			builder.setMessage(getArguments().getString("caption"));
		
		if (list != null){
			// A list click reports the item index as its code, which can clash with the button
			// codes 35 to 37 once the list reaches 36 items. The callback is skipped unless the
			// activity implements ActivitySimpleDialogListener.
			builder.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list),
					new DialogInterface.OnClickListener() {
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
					// The listener call and the dismiss are both skipped when the fragment is no
					// longer attached to an activity.
					if (getActivity() != null){
						if (getActivity() instanceof ActivitySimpleDialogListener)
							((ActivitySimpleDialogListener)getActivity()).onDialogButtonClick(SimpleDialog.this, ActivitySimpleDialogListener.BUTTON_POSITIVE);
						SimpleDialog.this.dismiss();
					}
				}
			});
		}
		if (_noButton != null){
			builder.setNegativeButton(_noButton,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (getActivity() != null){
						if (getActivity() instanceof ActivitySimpleDialogListener)
							((ActivitySimpleDialogListener)getActivity()).onDialogButtonClick(SimpleDialog.this, ActivitySimpleDialogListener.BUTTON_NEGATIVE);
						SimpleDialog.this.dismiss();
					}
				}
			});
		}
		if (_cancelButton != null){
			builder.setNeutralButton(_cancelButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (getActivity() != null){
						if (getActivity() instanceof ActivitySimpleDialogListener)
							((ActivitySimpleDialogListener)getActivity()).onDialogButtonClick(SimpleDialog.this, ActivitySimpleDialogListener.BUTTON_NEUTRAL);
						SimpleDialog.this.dismiss();
					}
				}
			});
		}
		
		AlertDialog dialog = builder.create();
		dialog.setCancelable(_cancelable);
		dialog.setCanceledOnTouchOutside(_cancelable);
		// Set on the fragment too, since DialogFragment applies its own flag to the dialog after
		// creation.
		setCancelable(_cancelable);
		
		return dialog;
	}
	
	
}

/*
 * Shows a single-choice list of the storage location labels from GLVStorageOptions, followed by
 * one extra "custom location" row. The row for the current location is preselected. Tapping any
 * row passes this dialog and the row index to the host activity, then closes the dialog. The
 * integer tag given to newInstance is kept in the fragment arguments and returned by getDialogTag,
 * so the listener can tell which dialog answered.
 */
package com.fenvelin.libs.ui.prefs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.ui.R;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.support.v7.SimpleDialog;

import java.util.ArrayList;
import java.util.List;

public class StorageLocationChooserDialog extends SimpleDialog {

	LinearLayout btnSeeLicence;
	TextView txtMessage;

	private int _tag;

	/**
	 * The tag goes into the arguments bundle rather than a field, so it is restored when the
	 * fragment is recreated.
	 */
	public static StorageLocationChooserDialog newInstance(int tag) {
		final StorageLocationChooserDialog dialog = new StorageLocationChooserDialog();
		Bundle args = new Bundle();
		args.putInt("tag",tag);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle myArgs = getArguments();
		// Assumes the dialog was built through newInstance; otherwise getArguments returns null.
		_tag = myArgs.getInt("tag");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
		dlgBuilder.setTitle(R.string.dialog_title_move_storage_location);
		
		String[] labels = GLVStorageOptions.labels;
		List<String> mObjects = new ArrayList<>();
		for (int i = 0; i < labels.length; i++) {
			mObjects.add(labels[i]);
		}
		
		// The custom row is appended after every label, so its index equals labels.length.
		mObjects.add(getString(R.string.word_custom_storage_location));
		
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice,mObjects );
		int defaultChoice = GLVStorageOptions.getSelectedIndexOnLabels(labels);
		// -1 means the current location matches no label, so the custom row is preselected; with 3
		// labels that is index 3.
		if(defaultChoice == -1) defaultChoice = labels.length;
		
		dlgBuilder.setSingleChoiceItems(adapter, defaultChoice, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The host activity must implement ActivitySimpleDialogListener or this cast
				// throws; a which below labels.length is a label, and labels.length is the custom
				// row.
				ActivitySimpleDialogListener activity = (ActivitySimpleDialogListener) getActivity();
				activity.onDialogButtonClick(StorageLocationChooserDialog.this, which);
				dismiss();
			}
		});
		
		return dlgBuilder.create();

	}
	
	@Override
	public int getDialogTag() {
		return _tag;
	}	
	
}

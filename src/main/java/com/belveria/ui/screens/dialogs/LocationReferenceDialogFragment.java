/*
 * Lets the user pick a reference position, either the GPS position or the map position, from two
 * clickable rows in an alert dialog. newInstance stores the tag, show checks the activity type
 * before adding the fragment, and onCreateDialog reads the tag and builds the view. A row choice
 * is sent to the activity as button 0 for GPS or 1 for map, and then the dialog closes; the cancel
 * button only closes it.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;

public class LocationReferenceDialogFragment extends DialogFragment implements GLVDialog {

	private int mTag;

	/**
	 * Constructeur
	 */
	public LocationReferenceDialogFragment() {
	}
	
	public static LocationReferenceDialogFragment newInstance(int tag) {
		LocationReferenceDialogFragment dialog = new LocationReferenceDialogFragment();
		
		Bundle b = new Bundle();
		b.putInt("tag", tag);
		
		dialog.setArguments(b);
		
		return dialog;
	}

	/**
	 * Le tag de ce dialogue
	 * @return Le tag de ce dialogue
	 */
	public int getDialogTag() {
		// mTag is set in onCreateDialog, so this returns 0 before the dialog is built.
		return mTag;
	}

	/**
	 * Affiche ce dialog via le fragment manager de l'activité
	 * @param activity L'activité qui doit être listener. Doit être de type ActivityDialogListener
	 */
	public void show(FragmentActivity activity) {
		// show requires ActivityDialogListener, but the row callbacks need
		// ActivitySimpleDialogListener, so the activity receives choices only if it implements the
		// latter.
		if(!(activity instanceof ActivityDialogListener))
			throw new RuntimeException("The activity must implements ActivityDialogListener!");
		// The fragment tag is the fixed string "dialog", whatever the tag argument is.
		show(activity.getSupportFragmentManager(), "dialog");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mTag = getArguments().getInt("tag");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
        builder.setTitle(R.string.dialog_title_location_reference);
        
        // The positive button carries the system cancel label; it only dismisses and sends nothing
        // to the activity.
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dismiss();
            }
        });
        
        builder.setView(getContentView(getActivity()));
        
        return builder.create();
	}
	
	private View getContentView(Context context) {
		View rootLayout = LayoutInflater.from(context).inflate(R.layout.dialog_choose_location_reference, null);
		
		LinearLayout llGPSPosition = (LinearLayout) rootLayout.findViewById(R.id.llGPSPosition);
		LinearLayout llMapPosition = (LinearLayout) rootLayout.findViewById(R.id.llMapPosition);
		
		llGPSPosition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The GPS row sends 0; because of the instanceof check, a non-listener activity
				// gets no callback, but the dialog still closes.
				if(getActivity() instanceof ActivitySimpleDialogListener)
        			((ActivitySimpleDialogListener) getActivity()).onDialogButtonClick(LocationReferenceDialogFragment.this, 0);
        		dismiss();
			}
		});
		
		llMapPosition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map row sends 1, with the same guard.
				if(getActivity() instanceof ActivitySimpleDialogListener)
        			((ActivitySimpleDialogListener) getActivity()).onDialogButtonClick(LocationReferenceDialogFragment.this, 1);
        		dismiss();
			}
		});
		
		return rootLayout;
	}

	@Override
	public Bundle getBundle() {
		// Returns null rather than an empty bundle, so callers of getBundle must handle null.
		return null;
	}
}

/*
 * Shows a dialog listing the given sort choices and writes the user's pick and sort direction back
 * into the fragment's arguments. Because of that, the getters always read the latest values, and a
 * recreated dialog sees them too. Pressing the sort button reports button code 35 to the activity
 * through ActivitySimpleDialogListener, after which the activity can read getSelectedChoice and
 * isDescending; cancel only closes the dialog.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.data.adapters.SortListAdapter;

public class SortingDialogFragment extends DialogFragment implements GLVDialog{
	/**
	 * Set from the "tag" argument in onCreateDialog; getDialogTag returns 0 until then.
	 */
	private int mTag;
	
	public static SortingDialogFragment newInstance(int tag, String[] choices, int selectedChoice, boolean isDescending) {
		SortingDialogFragment f = new SortingDialogFragment();
		Bundle b = new Bundle();
		b.putInt("tag", tag);
		b.putStringArray("sortingChoices", choices);
		b.putInt("selectedChoice", selectedChoice);
		b.putBoolean("isDescending", isDescending);
		f.setArguments(b);
		return f;
	}


	@Override
	public int getDialogTag() {
		return mTag;
	}

	public void show(FragmentActivity activity) {
		// Fails fast with a RuntimeException unless the activity implements
		// ActivityDialogListener.
		if(activity instanceof ActivityDialogListener == false) throw new RuntimeException("The activity must implements ActivityDialogListener!");
		show(activity.getSupportFragmentManager(), "dialog");
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, 0);
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		mTag = getArguments().getInt("tag");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
		builder.setTitle(R.string.sort);
		builder.setPositiveButton(getString(R.string.word_sort), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The activity is told only if it implements ActivitySimpleDialogListener; the
				// dialog closes either way.
				if(getActivity() instanceof ActivitySimpleDialogListener){
					((ActivitySimpleDialogListener)getActivity()).onDialogButtonClick(SortingDialogFragment.this, 35);
				}
				dismiss();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		builder.setView(buildView(getActivity()));
		return builder.create();
	}
	
	private View buildView(final Context ctx){
		View v = LayoutInflater.from(ctx).inflate(R.layout.view_sorting, null);
		final ListView lvSorting = (ListView) v.findViewById(R.id.lvSorting);
		String[] choices = getArguments().getStringArray("sortingChoices");
		int selectedChoice = getArguments().getInt("selectedChoice");
		boolean isDescending = getArguments().getBoolean("isDescending");
		// We have to declare the adapter final if we wish to access it from within the onItemClick anonymous subclass
		final SortListAdapter adapter = new SortListAdapter(ctx, choices, selectedChoice, isDescending);
		lvSorting.setAdapter(adapter);
		lvSorting.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Choosing "quality" always switches to descending order; any other choice keeps
				// the adapter's current direction.
				String sortingCriteria = (String) adapter.getItem(position);
				adapter.setSelected(position);
				if(sortingCriteria.equals("quality")){
					adapter.setDescending(true);
				}
				
				// Written back into the arguments, so the getters and a recreated dialog see the
				// latest choice and direction.
				getArguments().putInt("selectedChoice", position);
				getArguments().putBoolean("isDescending", adapter.isDescending());
			}
		});
		return v;
	}


	public String[] getChoices() {
		return getArguments().getStringArray("sortingChoices");
	}


	public int getSelectedChoice() {
		return getArguments().getInt("selectedChoice");
	}


	public boolean isDescending() {
		return getArguments().getBoolean("isDescending");
	}
	
	@Override
	public Bundle getBundle() {
		// This dialog provides no extra data, so callers always get null.
		return null;
	}

}

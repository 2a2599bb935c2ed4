/*
 * Preference row that shows the current storage location and opens a chooser screen when clicked.
 * On construction it computes the storage options once, and only if the context is an Activity and
 * external storage is mounted; mAllowChoices records whether that worked. getSummary uses the flag
 * to show either a matching option label or the raw current path. When storage is not mounted, the
 * summary and the click both report that no drive is available instead.
 */
package com.fenvelin.libs.ui.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.ui.R;
import com.fenvelin.libs.util.dialogs.DialogBuilder;

public class StorageLocationPreference extends ActionPreference {

	private Activity mActivity;
	/**
	 * True only when storage was mounted at setup and determineStorageOptions did not throw; until
	 * then it stays false.
	 */
	private boolean mAllowChoices;

	
	/**
	 * Fixed tag for the information dialog shown when the location cannot be changed.
	 */
	private static final int DIALOG_DUMMY = -297856;
	
	public StorageLocationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setupPreference();
	}

	public StorageLocationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupPreference();
	}

	public StorageLocationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupPreference();
	}

	public StorageLocationPreference(Context context) {
		super(context);
		setupPreference();
	}
	
	/**
	 * Nothing is read or stored here; the shown value is computed live in getSummary.
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
	}
	
	@Override
	protected void onClick() {
		super.onClick();
		changeStorageLocation();
	}

	/**
	 * When the context is not an Activity, mActivity stays null and mAllowChoices stays false.
	 */
	public void setupPreference(){
		if(getContext() instanceof Activity){
			mActivity = (Activity) getContext();
			prepareStorageOptionsChoices();
		}
	}
	
	@Override
	public CharSequence getTitle(){
		return getContext().getString(R.string.pref_title_storage_location);
	}
	
	@Override
	public CharSequence getSummary() {
		
		// Mount state is read on every call, so the summary follows media changes whenever it is
		// redrawn.
		boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if(isExternalStorageAvailable){
			if(mAllowChoices){
				String[] labels = GLVStorageOptions.labels;
				int defaultChoice = GLVStorageOptions.getSelectedIndexOnLabels(labels);
				// -1 means the current path matches none of the labels, so the path itself is
				// shown.
				if(defaultChoice == -1){
					return GLVStorageOptions.getCurrentStoragePath();
				}else {
					return GLVStorageOptions.labels[defaultChoice];
				}
			} else {
				return GLVStorageOptions.getCurrentStoragePath();
			}
		} else {
			return getContext().getString(R.string.word_no_drive);
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		return super.onCreateView(parent);
	}
	
	
	
	
	private void changeStorageLocation() {
		// Mount state is checked again at click time, since it may have changed after setup ran.
		boolean isExternalStorageAvailable = Environment
				.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		if (isExternalStorageAvailable) {
			Intent intent = new Intent(mActivity,
					StorageLocationChooserActivity.class);
			mActivity.startActivity(intent);
		} else {
			new DialogBuilder(mActivity, DIALOG_DUMMY)
					.setTitle(R.string.dialog_title_storage_location)
					.setCaption(R.string.dialog_caption_unable_to_change)
					.setButtons(new int[] { android.R.string.ok }).build();
		}
	}
	
	
	private void prepareStorageOptionsChoices() {
		boolean isExternalStorageAvailable = Environment
				.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (isExternalStorageAvailable) {
			// If option discovery fails, choices are turned off and the summary falls back to the
			// plain current path.
			try {
				GLVStorageOptions.determineStorageOptions();
			} catch (Exception e) {
				mAllowChoices = false;
				return;
			}
			int firstTime = GLVStorageOptions.labels.length;
			mAllowChoices = true;

		} else {
			mAllowChoices = false;
		}
	}
	
	/**
	 * notifyChanged makes the list redraw this row, which calls getSummary again so a new location
	 * shows.
	 */
	public void refresh(){
		notifyChanged();
	}
	
}

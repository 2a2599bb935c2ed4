/*
 * Edits one trail activity's duration, difficulty and never-recompute flag in an alert dialog,
 * then hands the edited object back to the host activity. The fragment arguments carry the tag,
 * data and position, and they also hold the hours and minutes typed so far. Each text watcher
 * writes its own key there, and refreshTime rebuilds mData's duration in minutes from both keys.
 * The seek bar and the checkbox write straight into mData. The OK button's click handler is
 * replaced once the dialog shows, so a zero duration shows the error and keeps the dialog open;
 * any other duration sends mData and the position to the listener.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.data.TrailActivity;
import com.squareup.picasso.Picasso;

public class EditTrailActivityDialogFragment extends DialogFragment implements GLVDialog {

	/**
	 * Labels indexed by seek-bar progress: index 0 is the unknown label and index n stands for
	 * difficulty n - 1. They are resolved once, when the class loads, through the app's global
	 * resources.
	 */
	private static final String[] DIFFICULTIES = new String[]{App.getGlobalResources().getString(R.string.unknown),
			App.getGlobalResources().getString(R.string.veasy),
			App.getGlobalResources().getString(R.string.easy),
			App.getGlobalResources().getString(R.string.average),
			App.getGlobalResources().getString(R.string.hard),
			App.getGlobalResources().getString(R.string.vhard)};

	/**
	 * Read from the arguments in onCreateDialog and returned by getDialogTag so the host can tell
	 * its dialogs apart.
	 */
	private int mTag;

	/**
	 * Passed back unchanged to the listener so the host knows which entry was edited.
	 */
	private int mPosition;
	private TrailActivity mData;
	private int mHours;
	private int mMinutes;

	private TextView txtError;

	/**
	 * Everything goes into the arguments bundle, which the fragment framework keeps across
	 * recreation.
	 */
	public static EditTrailActivityDialogFragment newInstance(int tag, TrailActivity data, int position)
	{
		EditTrailActivityDialogFragment fragment = new EditTrailActivityDialogFragment();
		Bundle args = new Bundle();
		args.putInt("tag", tag);
		args.putParcelable("data", data);
		args.putInt("position", position);
		fragment.setArguments(args);

		return fragment;
	}

	public interface OnTrailActivityChosenListener extends ActivityDialogListener{
		void onTrailActivityChosen(GLVDialog dialog, TrailActivity chosenActivity, int position);
	}

	@Override
	public int getDialogTag() {
		return mTag;
	}

	/**
	 * Throws before any fragment transaction if the host cannot receive the result.
	 */
	public void show(FragmentActivity activity){
		if(!(activity instanceof OnTrailActivityChosenListener)){
			throw new RuntimeException("The activity must implements OnTrailActivityChosenListener!");
		}

		show(activity.getSupportFragmentManager(), "dialog");
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// DialogFragment.show commits a transaction, and a commit after state is saved throws
		// IllegalStateException, so the dialog is silently skipped in that case.
		if(!manager.isDestroyed() && !manager.isStateSaved()){
			super.show(manager, tag);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NORMAL, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		mTag = getArguments().getInt("tag");
		mData = getArguments().getParcelable("data");
		// Seeds the hour and minute keys from the stored duration; for example, 135 gives 2 hours
		// and 15 minutes.
		getArguments().putInt("hours", (int)(mData.getDuration() / 60));
		getArguments().putInt("minutes", (int)(mData.getDuration() % 60));
		mPosition = getArguments().getInt("position");

		// With no data passed, a blank activity is built with no category, difficulty 0 and
		// duration 0. It is stored back into the arguments.
		if(mData == null) {
			mData = new TrailActivity();
			mData.setCategory(null);
			mData.setDifficulty(0);
			mData.setDuration(0);
			mData.setNeverRecomputeValues(false);
			getArguments().putParcelable("data", mData);

		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
		// Left empty because AlertDialog dismisses after any built-in button handler; the real OK
		// handling is attached in onShow below.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});


		builder.setView(getContentView(getActivity()));
		AlertDialog dialog = builder.create();
		// The positive button is fetched here, after the dialog is shown. Replacing its click
		// listener bypasses the automatic dismiss, so validation can keep the dialog open.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button positive = ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
				positive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A total of zero minutes blocks confirmation, and the error text stays
						// visible until a valid OK.
						if(mData.getDuration() == 0 &&
								txtError != null){
							txtError.setVisibility(View.VISIBLE);
						}
						else {
							// getActivity is null once the fragment is detached, and the
							// instanceof test covers that case.
							if (getActivity() != null && getActivity() instanceof OnTrailActivityChosenListener) {
								((OnTrailActivityChosenListener) getActivity()).onTrailActivityChosen(EditTrailActivityDialogFragment.this, mData, mPosition);
							}
							EditTrailActivityDialogFragment.this.dismiss();
						}

					}
				});
			}
		});

		return dialog;
	}

	private View getContentView(Context context)
	{
		// Inflated without a parent because the AlertDialog hosts the view.
		View mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_edit_trail_activity, null);
		final ImageView logo = (ImageView)mRootView.findViewById(R.id.imgCategory);

		final TextView name = (TextView)mRootView.findViewById(com.fenvelin.universal.R.id.txtName);
		final EditText hours = (EditText)mRootView.findViewById(R.id.edtDurationH);
		final EditText minutes = (EditText)mRootView.findViewById(R.id.edtDuration);
		final SeekBar difficulty = (SeekBar)mRootView.findViewById(R.id.skbDifficulty);
		final TextView txtDifficulty = (TextView)mRootView.findViewById(R.id.txtDifficulty);

		CheckBox chkNeverRecomputes = (CheckBox)mRootView.findViewById(R.id.chkNeverRecomputes);
		txtError = (TextView)mRootView.findViewById(com.fenvelin.libs.abo.R.id.txtError);

		mHours = getArguments().getInt("hours", 0);
		mMinutes = getArguments().getInt("minutes", 0);

		// UPDATES THE DATA WITH INFORMATIONS FROM USER

		Picasso.with(context).load(Uri.parse(StringUtils.nullToBlank(mData.getCategory().getIconUrl()))).placeholder(R.drawable.ic_trail_sity_black_24dp).into(logo);
		name.setText(mData.getCategory().getName());

		// The minutes field shows only the remainder; with 135 it reads "15", and the hours field
		// gets "2".
		minutes.setText(mData.getDuration() % 60+"");

		// DURATION
		minutes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus, a lone "0" is cleared so typing replaces it; any other text gets the
				// cursor at its end.
				if (hasFocus){
					if(minutes.getText().toString().equals("0")){
						minutes.setText("");
					} else {
						minutes.setSelection(minutes.getText().toString().length());
					}
				}
			}
		});
		minutes.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {

				// Empty text counts as zero minutes, so clearing the field still updates the
				// duration.
				if(editable == null || editable.toString().equals("")){
					getArguments().putInt("minutes", 0);
				} else {
					getArguments().putInt("minutes", Integer.parseInt(editable.toString()+""));
				}
				// Recombines both keys, so the hours already entered are kept. Minutes are not
				// capped: 1 hour and 90 minutes gives 150.
				refreshTime();
			}
		});

		hours.setText((mData.getDuration() / 60)+"");
		hours.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus){
                if(hours.getText().toString().equals("0")){
                    hours.setText("");
                } else {
                    hours.setSelection(hours.getText().toString().length());
                }
            }
        });
		hours.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {

				if(editable == null || editable.toString().equals("")){
					getArguments().putInt("hours", 0);
				} else {
					getArguments().putInt("hours", Integer.parseInt(editable.toString()+""));
				}
				refreshTime();
			}
		});

		// Progress 0 means "unknown" (difficulty -1), otherwise difficulty is progress - 1
		if(mData.getDifficulty() == -1){
			difficulty.setProgress(0);
		}
		else {
			difficulty.setProgress(mData.getDifficulty() + 1);
		}
		txtDifficulty.setText(DIFFICULTIES[difficulty.getProgress()]);

		// Attached after the initial setProgress, so setting the starting value does not write
		// back into mData.
		difficulty.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				txtDifficulty.setText(DIFFICULTIES[difficulty.getProgress()]);

				if(difficulty.getProgress() == 0){
					mData.setDifficulty(-1);
				} else {
					mData.setDifficulty(difficulty.getProgress() - 1);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// The checkbox writes its state directly into mData; nothing else reads it.
		chkNeverRecomputes.setChecked(mData.isNeverRecomputeValues());
		chkNeverRecomputes.setOnCheckedChangeListener((buttonView, isChecked) -> mData.setNeverRecomputeValues(isChecked));

		return mRootView;
	}

	/**
	 * Duration in minutes is hours * 60 + minutes, read from the arguments so each watcher only
	 * has to store its own field.
	 */
	private void refreshTime(){
		int hours = getArguments().getInt("hours", 0);
		int minutes = getArguments().getInt("minutes", 0);

		mData.setDuration(hours * 60 + minutes);
	}

	/**
	 * No result bundle; the result travels through onTrailActivityChosen instead.
	 */
	@Override
	public Bundle getBundle() {
		return null;
	}
}

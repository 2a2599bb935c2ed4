/*
 * Shows details for one point: its coordinates through LocationView, its elevation, and action
 * rows for routing, navigation, sharing and creating a place, plus an optional row for changing a
 * loop start. The tag, location and loop-start flag travel in the arguments and are copied to
 * fields in onCreate. Actions handled inside the app go to the activity through
 * onDialogButtonClick with a button code, while routing and sharing fire intents directly. Every
 * row dismisses the dialog after acting. buildPlainTextLocation is static, so the same coordinate
 * text can be built without a dialog.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.format.LocationFormatter;
import com.fenvelin.libs.format.UTMCoordinateFormatter;
import com.fenvelin.libs.maps.UTMCoordinate;
import com.fenvelin.libs.projection.UTMProjection;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.android.IntentUtils;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.support.v4.SimpleDialog;
import com.belveria.location.DtmUtils;
import com.belveria.ui.views.LocationView;
import com.belveria.utils.DistanceFormatterFactory;

import java.util.Locale;

public class LocationDialogFragment extends SimpleDialog {

	private Location _location;

	private Bundle _bundle;

	private int _tag;

	TextView txtMessage;
	
	CheckBox chkDontShowAgain;
	
	LinearLayout btnSeeLicence;

	/**
	 * When false, the loop-start row is hidden.
	 */
	private boolean _candidateForLoopStartChange;

	/**
	 * Button codes passed to onDialogButtonClick, alongside the literal 35 used for close and 36
	 * used for create place.
	 */
	public static final int BUTTON_NAV_TO_POINT = 38;
	public static final int BUTTON_CHANGE_LOOP_START = 39;

	public static LocationDialogFragment newInstance(int tag, Location location, boolean candidateForLoopStartChange) {
		LocationDialogFragment f = new LocationDialogFragment();

		
		Bundle args = new Bundle();
		args.putInt("tag", tag);
		args.putParcelable("location", location);
		args.putBoolean("candidateForLoopStartChange", candidateForLoopStartChange);
		f.setArguments(args);

		return f;
	}

	/**
	 * Constructeur
	 */
	public LocationDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_tag = getArguments().getInt("tag");
		// onCreateInternalView dereferences _location without a null check, so callers must pass a
		// location.
		_location = getArguments().getParcelable("location");
		_candidateForLoopStartChange = getArguments().getBoolean("candidateForLoopStartChange");
		_bundle = new Bundle();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_info_coords);
        
        // Cancelling is disabled everywhere, so only close or an action row dismisses the dialog.
        setCancelable(false);
        
        // The content is inset by 25, 10, 20 and 0 dp on the left, top, right and bottom, each
        // converted to pixels.
        builder.setView(onCreateInternalView(), DPI.toPixels(25), DPI.toPixels(10), DPI.toPixels(20), DPI.toPixels(0));
        builder.setPositiveButton(com.fenvelin.libs.R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	ActivitySimpleDialogListener context = (ActivitySimpleDialogListener) getActivity();
            	// Close checks for a null activity before notifying, so it still dismisses when
            	// the fragment is detached.
            	if(context != null)
            		context.onDialogButtonClick(LocationDialogFragment.this, 35);
            	dismiss();
            }
        });
        
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
	}
	
	private View onCreateInternalView() {
		View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_location, null);

		LocationView locationView = (LocationView) rootView.findViewById(R.id.locationView);
		locationView.setLocation(_location);
		locationView.setDisplayShare(false);

		LinearLayout llRouteTo2 = (LinearLayout) rootView.findViewById(R.id.llRouteTo2);
		llRouteTo2.setOnClickListener(v-> {
			// The navigation intent is sent directly, without notifying the activity.
			IntentUtils.sendNavigationIntent(getContext(), _location);
			dismiss();
		});

		LinearLayout llNavigationTo = (LinearLayout) rootView.findViewById(R.id.llNavigationTo);
		// In-app navigation is left to the activity, which is identified by BUTTON_NAV_TO_POINT;
		// the cast assumes an ActivitySimpleDialogListener.
		llNavigationTo.setOnClickListener(v-> {
			((ActivitySimpleDialogListener) getActivity()).onDialogButtonClick(this, BUTTON_NAV_TO_POINT);
			dismiss();
		});

		LinearLayout llShareTo2 = (LinearLayout) rootView.findViewById(R.id.llShareTo2);
		llShareTo2.setOnClickListener(v-> {
			// Shares the same text that buildPlainTextLocation produces.
			String text = buildPlainTextLocation(_location);
			IntentUtils.sendTextIntent(getContext(), text);
			dismiss();
		});

		LinearLayout llChangeLoopStart = (LinearLayout) rootView.findViewById(R.id.llChangeLoopStart);
		// GONE rather than INVISIBLE, so the hidden row takes no space.
		if(_candidateForLoopStartChange) {
			llChangeLoopStart.setVisibility(View.VISIBLE);
			llChangeLoopStart.setOnClickListener(v-> {
				((ActivitySimpleDialogListener) getActivity()).onDialogButtonClick(this, BUTTON_CHANGE_LOOP_START);
				dismiss();
			});
		} else
			llChangeLoopStart.setVisibility(View.GONE);

		LinearLayout llCreatePlace = (LinearLayout) rootView.findViewById(R.id.llCreatePlace);
		// Create place always reports code 36, and its row is always shown.
		llCreatePlace.setOnClickListener(v-> {
			((ActivitySimpleDialogListener) getActivity()).onDialogButtonClick(this, 36);
			dismiss();
		});
		llCreatePlace.setVisibility(View.VISIBLE);

		TextView txtAltitude = (TextView) rootView.findViewById(R.id.txtAltitude);
		// The elevation is looked up at the point's latitude and longitude.
		double altitude = DtmUtils.getHgtReader().getElevationFromHgt(_location.getLatitude(), _location.getLongitude());

		DistanceFormatter distanceFormatter = DistanceFormatterFactory.getDistanceFormatter(4);
		// A valid value is truncated to whole units by the long cast before formatting, so 412.9
		// becomes 412; a NaN result shows "?".
		if (!Double.isNaN(altitude) && altitude != Double.NaN)
			txtAltitude.setText(distanceFormatter.format((long)altitude));
		else
			txtAltitude.setText("?");

		return rootView;
	}

	@Override
	public int getDialogTag() {
		return _tag;
	}

	@Override
	public Bundle getBundle() {
		return _bundle;
	}

	public Location getLocation() {
		// Reads from the arguments instead of _location, so it works before onCreate has run, for
		// example right after newInstance.
		return getArguments().getParcelable("location");
	}

	/**
	 * Builds shareable text by filling five values into dialog_caption_info_coords, in this order:
	 * raw latitude, formatted latitude, raw longitude, formatted longitude and the UTM text. It
	 * uses the global resources, so it needs no fragment or context.
	 */
	public static String buildPlainTextLocation(Location location) {
		com.fenvelin.libs.maps.Location loc = new com.fenvelin.libs.maps.Location(location.getLatitude(), location.getLongitude());

		LocationFormatter formatter = new LocationFormatter(1, Locale.getDefault());

		UTMProjection proj = new UTMProjection();
		// The point is converted to UTM with the projection's unproject, and both the
		// latitude/longitude formatter and the UTM formatter follow the default locale.
		UTMCoordinate coord = proj.unproject(loc, 0);
		UTMCoordinateFormatter utmFormatter = new UTMCoordinateFormatter(1, Locale.getDefault());

		return App.getGlobalResources().getString(R.string.dialog_caption_info_coords, location.getLatitude(), formatter.formatLatitude(loc), location.getLongitude(), formatter.formatLongitude(loc), utmFormatter.format(coord));
	}
}

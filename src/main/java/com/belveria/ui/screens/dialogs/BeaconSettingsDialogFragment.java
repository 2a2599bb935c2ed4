/*
 * Lets the user choose how often a beacon updates and how long it lasts, and hands the resulting
 * Beacon to the hosting activity when OK is pressed. Building the content view fills both
 * spinners, registers this fragment as an AppDataManager listener and starts an asynchronous query
 * for the user's existing beacon. The beacon lives in the observable mData: spinner picks write
 * into it, a fetched beacon replaces it, and each replacement updates the new-link checkbox
 * through the observable's listener. buildDefaultBeaconIfNeeded creates a default beacon on first
 * need, so setupSpinnerValues must run before anything asks for one.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.util.android.CompileInfo;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.data.Beacon;
import com.belveria.data.adapters.DurationSpinnerAdapter;
import com.belveria.data.managers.AppDataManager;
import com.belveria.utils.ValueObservable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeaconSettingsDialogFragment extends DialogFragment implements GLVDialog, DataManagerListener {

    /**
     * Request code that lets the DataManagerListener callbacks pick out responses to this
     * fragment's beacon query.
     */
    public static final int REQUEST_QUERY_BEACON = 1986;
    /**
     * Values in milliseconds: 30 s, 45 s, 1 min, 2 min and 5 min.
     */
    private static final long[] DEFAULT_FREQUENCIES = { 30 * 1000, 45 * 1000, 60 * 1000, 2 * 60 * 1000, 5 * 60 * 1000 };
    /**
     * Values in milliseconds, from 1 h to 24 h. They are boxed so that Arrays.asList gives a
     * List<Long>, which setupSpinnerValues copies and may extend.
     */
    private static final Long[] DEFAULT_DURATIONS = { 60 * 60 * 1000L, 2 * 60 * 60 * 1000L, 4 * 60 * 60 * 1000L, 8 * 60 * 60 * 1000L, 12 * 60 * 60 * 1000L, 24 * 60 * 60 * 1000L  };

    private int mTag;
    /**
     * Holds the beacon being edited. Its value stays null until a spinner selection, the OK button
     * or a successful query sets it.
     */
    private ValueObservable<Beacon> mData = new ValueObservable<>();
    private long[] frequencies;
    private long[] durations;
    /**
     * Spinner positions last selected. Both start at 0 and are used to reapply the user's choices
     * to a beacon that is fetched later.
     */
    private int mFrequencyIndex;
    private int mDurationIndex;

    @Override
    public int getDialogTag() {
        return mTag;
    }

    public static BeaconSettingsDialogFragment newInstance(int tag) {

        Bundle args = new Bundle();
        args.putInt("tag", tag);

        BeaconSettingsDialogFragment fragment = new BeaconSettingsDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Throws a RuntimeException unless the activity implements OnBeaconSettingsChosenListener.
     */
    public void show(FragmentActivity activity) {
        if(!(activity instanceof BeaconSettingsDialogFragment.OnBeaconSettingsChosenListener)) {
            throw new RuntimeException("The activity must implements OnBeaconSettingsChosenListener!");
        }
        show(activity.getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTag = getArguments().getInt("tag");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
        // OK hands over the edited beacon, or a default one built from the first entry of each
        // list when nothing was set yet.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if(getActivity() != null && getActivity() instanceof BeaconSettingsDialogFragment.OnBeaconSettingsChosenListener) {
                Beacon previousBeacon = buildDefaultBeaconIfNeeded();
                ((BeaconSettingsDialogFragment.OnBeaconSettingsChosenListener)getActivity()).onBeaconSettingsChosen(this, previousBeacon);
            }
        });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dismiss());
        alertDialogBuilder.setView(getContentView(getActivity()));
        return alertDialogBuilder.create();
    }

    private View getContentView(Context context) {
        // Must run before the spinners are built, because their adapters and selection handlers
        // read frequencies and durations.
        setupSpinnerValues();
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_beacon_settings, null);

        final Spinner spiFrequency = rootView.findViewById(R.id.spiFrequency);
        spiFrequency.setAdapter(new DurationSpinnerAdapter(spiFrequency.getContext(), this.frequencies));
        spiFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Building the default first keeps the other field at its first-entry value. For
                // example, choosing frequency position 3 then sets 120000 ms while the duration
                // stays at 3600000 ms.
                Beacon data = buildDefaultBeaconIfNeeded();
                data.setFrequency(frequencies[position]);
                mFrequencyIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final Spinner spiDuration = rootView.findViewById(R.id.spiDuration);
        spiDuration.setAdapter(new DurationSpinnerAdapter(spiFrequency.getContext(), this.durations));
        spiDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Beacon data = buildDefaultBeaconIfNeeded();
                data.setDuration(durations[position]);
                mDurationIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final CheckBox chkGeneratesNewLink = rootView.findViewById(R.id.chkGeneratesNewLink);
        // A null beacon, or one without a share ID, counts as having no previous link: the box is
        // checked and hidden, so a new link is requested. Otherwise the box is shown, unchecked,
        // for the user to decide.
        mData.setListener(beacon -> {
            boolean hasNoPreviousBeacon = (beacon == null) || (beacon.getShareID() == null);
            chkGeneratesNewLink.setChecked(hasNoPreviousBeacon);
            chkGeneratesNewLink.setVisibility(hasNoPreviousBeacon ? View.GONE : View.VISIBLE);
        });
        // setChecked in the listener above also fires this handler whenever it actually changes
        // the checked state, so a value update flags the beacon to match the box.
        chkGeneratesNewLink.setOnCheckedChangeListener((checkBox, isChecked) -> mData.getValue().flagForNewGeneration(isChecked));

        // The listener is registered before the query starts. Each of the three callbacks removes
        // it again for this request code.
        AppDataManager.instance().addListener(this);
        AppDataManager.instance().asyncQueryMyBeacon(REQUEST_QUERY_BEACON);

        return rootView;
    }

    private void setupSpinnerValues() {
        this.frequencies = DEFAULT_FREQUENCIES;
        // A debug build, or the dev-mode preference, adds a 20-second duration at the end of the
        // list, giving seven choices instead of six.
        boolean isDebugMode = CompileInfo.instance().isDebug() || App.getPreferences().getBoolean("app.devMode.enabled", false);
        List<Long> durations = new ArrayList<>(Arrays.asList(DEFAULT_DURATIONS));
        if(isDebugMode) {
            durations.add(20 * 1000L);
        }
        // Unboxes the list into the primitive array that the spinner adapter and the selection
        // handlers use.
        this.durations = new long[durations.size()];
        for(int i=0; i<durations.size(); i++) {
            this.durations[i] = durations.get(i).longValue();
        }
    }

    ////////////////////////////////////
    //////// Internal / Private
    private Beacon buildDefaultBeaconIfNeeded() {
        // Defaults to the first entry of each list: 30000 ms frequency and 3600000 ms duration.
        if(mData.getValue() == null) {
            Beacon newBeacon = new Beacon();
            newBeacon.setFrequency(this.frequencies[0]);
            newBeacon.setDuration(this.durations[0]);
            mData.setValue(newBeacon);
        }
        return mData.getValue();
    }

    ////////////////////////////////////
    //////// DataManagerListener
    @Override
    public void onRequestSuccess(DataManager manager, int requestCode, Object data) {
        if(requestCode == REQUEST_QUERY_BEACON) {
            Beacon myBeacon = (Beacon) data;
            if(myBeacon != null) {
                // The fetched beacon's timing is set to the current spinner choices.
                myBeacon.setFrequency(this.frequencies[mFrequencyIndex]);
                myBeacon.setDuration(this.durations[mDurationIndex]);
                // Setting the value fires the checkbox listener. The share ID is then saved in
                // preferences under "app.user.beaconCode".
                mData.setValue(myBeacon);
                App.getPreferences().putString("app.user.beaconCode", myBeacon.getShareID());
            }
            // Stops listening whether or not a beacon came back.
            AppDataManager.instance().removeListener(this);
        }
    }

    @Override
    public void onRequestFailed(DataManager manager, int requestCode, Exception ex) {
        if(requestCode == REQUEST_QUERY_BEACON) {
            AppDataManager.instance().removeListener(this);
            // The dialog closes with state loss allowed, because this callback can arrive after
            // the fragment's state is saved. An error message is then shown if the activity still
            // exists.
            dismissAllowingStateLoss();
            if (getActivity() != null) {
                new DialogBuilder(getActivity(), -1)
                        .setCaption(R.string.error_beacon_message)
                        .setButtons(new int[]{android.R.string.ok})
                        .build();
            }
        }
    }

    @Override
    public void onRequestInfo(DataManager manager, int requestCode, Object info) {
        // An info response also ends listening for this request.
        if(requestCode == REQUEST_QUERY_BEACON) {
            AppDataManager.instance().removeListener(this);
        }
    }

    @Override
    public Bundle getBundle() {
        return null;
    }

    /**
     * Implemented by the host activity. It receives the beacon built from the chosen frequency and
     * duration, possibly the fetched one carrying its share ID.
     */
    public interface OnBeaconSettingsChosenListener extends ActivityDialogListener {
        void onBeaconSettingsChosen(GLVDialog dialog, Beacon previousBeacon);
    }
}

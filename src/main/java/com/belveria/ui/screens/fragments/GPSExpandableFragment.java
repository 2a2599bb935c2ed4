/*
 * Shows GPS readings in a bottom-sheet panel. The small view is a three-column grid of record
 * measures, and the expanded view has a measure list, latitude/longitude and UTM text, and a
 * rotating compass. Record data comes from GPSRecorderService: forceUpdate picks up its current
 * record, setRecord swaps fresh adapters into both lists after a short delay, and service events
 * go to the grid adapter. Between onStartDisplay and onStopDisplay, a one-second timer pushes fast
 * updates and coordinates on the UI thread. The compass is started when the panel is displayed and
 * expanded, and stopped on collapse, on end of display or on destroy.
 */
package com.belveria.ui.screens.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.LocationFormatter;
import com.fenvelin.libs.format.UTMCoordinateFormatter;
import com.fenvelin.libs.geo.GLVCompassManager;
import com.fenvelin.libs.geo.GLVCompassManagerListener;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.UTMCoordinate;
import com.fenvelin.libs.projection.UTMProjection;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.ui.decoration.DividerItemDecoration;
import com.fenvelin.libs.ui.decoration.GridBorderDecoration;
import com.fenvelin.libs.util.ArrayUtils;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.data.Record;
import com.belveria.data.adapters.MeasureRecyclerViewAdapter;
import com.belveria.data.managers.RecordManager;
import com.belveria.data.measure.MeasurePreferences;
import com.belveria.data.measure.MeasureTheme;
import com.belveria.location.LocationManagerFactory;
import com.belveria.service.GPSRecorderService;
import com.belveria.ui.screens.MainActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GPSExpandableFragment extends ExpandableFragment implements ServiceEventListener, GLVCompassManagerListener {

    private RecyclerView rcvMeasures;
    private RecyclerView rcvRecord;
    private ImageView imgCompass;
    private TextView txtOrientation;
    private TextView txtCoords;
    private TextView txtUTMCoords;
    private LinearLayout gridRecords;
    private boolean mCompassEnabled;

    private OnFragmentInteractionListener mListener;

    /**
     * Measure keys shown in the expanded list; both adapter-building methods turn them into the
     * include filter for rcvMeasures.
     */
    private final String[] INCLUDED_VALUES = new String[] {
            "custom.position.altitude",
            "custom.position.dtm",
            "custom.position.accuracyH",
            "custom.position.orientation",
            "custom.speed.instant"
    };

    public GPSExpandableFragment() {
        // Required empty public constructor
    }


    /**
     * Attaches an empty argument bundle, so the fragment is always created with non-null
     * arguments.
     */
    public static GPSExpandableFragment newInstance() {
        GPSExpandableFragment fragment = new GPSExpandableFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }


    @Override
    public View getExpandedView(LayoutInflater inflater, ViewGroup container) {
        // With attachToRoot true, inflate returns the container itself, so the lookups below
        // search the whole container rather than only the inflated layout.
        View view = inflater.inflate(R.layout.fragment_gps_expandable_expanded, container, true);

        // setting up the toolbar
        Toolbar toolbar = (Toolbar) view.findViewById(com.fenvelin.libs.abo.R.id.toolbar);
        // The down-arrow button collapses the bottom sheet through the activity's map fragment; it
        // does nothing if that fragment is absent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapFragment mapf = ((MainActivity)getActivity()).getMapFragment();
                if (mapf != null)
                    mapf.collapseBottomSheetFragment();
            }
        });
        // mutate gives this icon its own drawable state, so the white tint does not spread to
        // other users of the same resource.
        Drawable navIcon = App.getGlobalResources().getDrawable(R.drawable.ic_arrow_down_black_24dp).mutate();
        navIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(navIcon);


        // initializing and styling the list of measures
        rcvMeasures = (RecyclerView)view.findViewById(R.id.rcvMeasures);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rcvMeasures.setLayoutManager(llm);
        DividerItemDecoration diviDeco = new DividerItemDecoration(getActivity(), null);
        rcvMeasures.addItemDecoration(diviDeco);
        // Fixed size tells the RecyclerView that adapter changes do not resize it, which skips a
        // relayout on each update.
        rcvMeasures.setHasFixedSize(true);


        // getting view objects
        txtOrientation = (TextView)view.findViewById(R.id.txtOrientation);
        txtCoords = (TextView)view.findViewById(R.id.txtCoords);
        txtUTMCoords = (TextView)view.findViewById(R.id.txtUTMCoords);
        imgCompass = (ImageView)view.findViewById(R.id.imgCompass);



        return view;
    }


    @Override
    public View getSmallView(LayoutInflater inflater, ViewGroup container) {

        // creating the view
        View view = inflater.inflate(R.layout.fragment_recorder_expandable_small, container, true);
        rcvRecord = (RecyclerView)view.findViewById(R.id.rcvRecord);

        // The small view lays out record measures three per row, and the decoration draws 1 dp
        // light-gray borders between cells.
        GridLayoutManager glm = new GridLayoutManager(getActivity(), 3);
        rcvRecord.setLayoutManager(glm);
        GridBorderDecoration gbd = new GridBorderDecoration(DPI.toPixels(1.0F), Color.LTGRAY, 1);
        rcvRecord.addItemDecoration(gbd);


        // force Update
        forceUpdate(null);

        return view;
    }

    /**
     * Acts only on a real change of state, so repeated calls with the same value never start or
     * stop the compass manager twice. Example: true, true, false calls startIfNeeded once and then
     * stopIfNeeded once.
     */
    public void setCompassEnabled(boolean enabled) {
        if (mCompassEnabled && enabled)
            return;
        if (!mCompassEnabled && !enabled)
            return;
        if (!mCompassEnabled && enabled) {
            mCompassEnabled = true;
            GLVCompassManager.instance().startIfNeeded();
            return;
        }
        if (mCompassEnabled && !enabled) {
            mCompassEnabled = false;
            GLVCompassManager.instance().stopIfNeeded();
        }
    }

    @Override
    public void onStartDisplay() {
        // A timer survives between displays only until onStopDisplay cancels it, so a null check
        // is enough to avoid scheduling a second one.
        if (mRefreshTimer == null) {
            // refresh timer
            mRefreshTimer = new Timer("refreshtimergps");
            // Runs at once and then every 1000 ms on the timer's own thread, so all view work is
            // posted to the UI thread below.
            mRefreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (rcvRecord != null && rcvRecord.getAdapter() != null) {

                        // The fragment may be detached between ticks; without an activity there is
                        // no UI thread to post to.
                        if (getActivity() == null)
                            return;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                MeasureRecyclerViewAdapter mrva = (MeasureRecyclerViewAdapter)rcvRecord.getAdapter();
                                // Re-sends the adapter's own record as a fast update so time-based
                                // values refresh even when the service sends no event.
                                mrva.onRecordEvent(MeasureRecyclerViewAdapter.EVENT_FAST_UPDATE, mrva.getRecord());

                                if (rcvMeasures != null) {
                                    MeasureRecyclerViewAdapter mrva1 = (MeasureRecyclerViewAdapter)rcvMeasures.getAdapter();
                                    mrva1.onRecordEvent(MeasureRecyclerViewAdapter.EVENT_FAST_UPDATE, mrva1.getRecord());
                                }

                                if (txtCoords != null && txtUTMCoords != null) {
                                    refreshGPSCoords();
                                }

                            }
                        });

                    }
                }
            }, 0, 1000);
        }
        refreshGPSCoords();

        ServiceRunner.getRunner(GPSRecorderService.class).addServiceListener(this);

        // The compass runs only for the expanded panel; if it is collapsed now, expand turns the
        // compass on later.
        if (getBottomSheetFragment().isExpanded()) {
            setCompassEnabled(true);
        }

    }

    @Override
    public void onStopDisplay() {
        // A cancelled Timer cannot be scheduled again, so it is dropped to null and onStartDisplay
        // builds a new one next time.
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer.purge();
            mRefreshTimer = null;
        }

        ServiceRunner.getRunner(GPSRecorderService.class).removeServiceListener(this);
        // Only the expanded state can have the compass on, because collapse already turned it off.
        if (getBottomSheetFragment().isExpanded()) {
            setCompassEnabled(false);
        }
    }

    @Override
    public String getInitials() {
        return "GPS";
    }

    @Override
    public void collapse() {
        super.collapse();
        // mRefreshTimer is non-null only while displayed, so collapsing a hidden panel leaves the
        // compass state alone.
        if (mRefreshTimer != null)
            setCompassEnabled(false);
    }

    @Override
    public void expand() {
        super.expand();
        if (mRefreshTimer != null) {
            setCompassEnabled(true);
        }
    }

    /**
     * Non-null exactly between onStartDisplay and onStopDisplay; collapse and expand read it as
     * the "is displayed" flag.
     */
    Timer mRefreshTimer = null;

    @Override
    public void onServiceConnected(BaseService service) {

    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public boolean isFactice() {
        return false;
    }

    @Override
    public int getNavigationIndex() {
        return 1;
    }

    @Override
    public NestedScrollView getScrollableView() {
        return null;
    }






    @Override
    public void onStart() {
        super.onStart();
        // Orientation callbacks are received while the fragment is started, but
        // onOrientationUpdate still ignores them unless mCompassEnabled is set.
        GLVCompassManager.instance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GLVCompassManager.instance().removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the compass if the fragment is destroyed while it is still enabled; otherwise this
        // call does nothing.
        setCompassEnabled(false);
    }

    private void refreshGPSCoords() {
        // Both text views exist only after getExpandedView, and the timer can call this before
        // that.
        if (txtCoords == null || txtUTMCoords == null)
            return;

        // Without a valid fix, the latitude/longitude line shows the searching message and the UTM
        // line is emptied, so stale coordinates never remain.
        if (LocationManagerFactory.getLocationManager().isLocationValid()) {
            Location l = new Location(LocationManagerFactory.getLocationManager().getLatitude(), LocationManagerFactory.getLocationManager().getLongitude());
            LocationFormatter f = new LocationFormatter(1, Locale.getDefault());
            txtCoords.setText(f.format(l));

            UTMCoordinateFormatter uf = new UTMCoordinateFormatter(0, Locale.getDefault());
            // The same latitude/longitude point is projected to UTM, so both lines always describe
            // one reading.
            UTMCoordinate u = new UTMProjection().unproject(l, 0);
            txtUTMCoords.setText(uf.format(u));
        } else {
            txtCoords.setText(R.string.word_searching_gps);
            txtUTMCoords.setText("");
        }
    }

    @Override
    public void forceUpdate(MapFragment masterFragment) {
        ServiceRunner runner = ServiceRunner.getRunner(GPSRecorderService.class);

        // Three outcomes: no service clears both lists, a service with a record shows it, and a
        // service without a record leaves the lists unchanged.
        if (runner.getService() != null) {
            GPSRecorderService grsService = (GPSRecorderService) runner.getService();
            if (grsService.getRecord() != null)
                setRecord(grsService.getRecord());
        } else
            clearRecord();
    }

    public void setRecord(Record r) {

        // A null record is treated as a request to clear, so callers need no separate null check.
        if (r == null) {
            clearRecord();
            return;
        }

        // Does nothing until both the small and expanded views are inflated, because the delayed
        // adapter swap uses both.
        if (rcvRecord == null)
            return;

        if (rcvMeasures == null)
            return;

        setAdapterForRecord(r);
    }

    public void clearRecord() {
        if (rcvRecord == null)
            return;

        if (rcvMeasures == null)
            return;

        clearRecordAdapter();
    }

    private void setAdapterForRecord(final Record r) {
        // The Handler binds to the calling thread's looper, so this must be called from a thread
        // that has one; the 50 ms delay defers the swap past the current pass.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (rcvRecord.getAdapter() != null) {
                    MeasureRecyclerViewAdapter previous = (MeasureRecyclerViewAdapter) rcvRecord.getAdapter();
                    // The old grid adapter is unregistered from RecordManager before it is
                    // replaced, so it stops receiving record updates.
                    RecordManager.instance().removeListener(previous);
                }

                // set new adapter
                MeasureRecyclerViewAdapter adapter = new MeasureRecyclerViewAdapter(getActivity(), r, MeasurePreferences.fromTheme(MeasureTheme.THEME_GPS_VALUES), 2);
                adapter.setListener(new OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemLongClicked(RecyclerView.ViewHolder holder) {
                    }

                    @Override
                    public void onItemClicked(RecyclerView.ViewHolder holder) {
                    }
                });
                rcvRecord.setAdapter(adapter);

                // set new adapter
                MeasureRecyclerViewAdapter amres = new MeasureRecyclerViewAdapter(getActivity(), r, MeasurePreferences.include(ArrayUtils.buildArrayList(INCLUDED_VALUES)), 3);
                rcvMeasures.setAdapter(amres);
            }
        }, 50);
    }

    /**
     * Unlike setAdapterForRecord, this swaps adapters at once, and the new adapters hold a null
     * record so both lists show no data.
     */
    private void clearRecordAdapter() {

        if (rcvRecord == null)
            return;

        if (rcvMeasures == null)
            return;

        // remove previous adapter
        MeasureRecyclerViewAdapter previous = (MeasureRecyclerViewAdapter) rcvRecord.getAdapter();
        RecordManager.instance().removeListener(previous);

        // set new adapter
        MeasureRecyclerViewAdapter adapter = new MeasureRecyclerViewAdapter(getActivity(), null, MeasurePreferences.fromTheme(MeasureTheme.THEME_GPS_VALUES), 2);
        adapter.setListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemLongClicked(RecyclerView.ViewHolder holder) {
            }

            @Override
            public void onItemClicked(RecyclerView.ViewHolder holder) {
            }
        });
        rcvRecord.setAdapter(adapter);


        // set new adapter
        MeasureRecyclerViewAdapter amres = new MeasureRecyclerViewAdapter(getActivity(), null, MeasurePreferences.include(ArrayUtils.buildArrayList(INCLUDED_VALUES)), 3);
        rcvMeasures.setAdapter(amres);
    }
    
    @Override
    public void onEvent(int eventType, Object value) {
        // Events are dropped while the app is in the background; the timer and forceUpdate refresh
        // the grid again later.
        if (App.getLifecycle().isAppInBackground())
            return;

        if (rcvRecord == null)
            return;

        MeasureRecyclerViewAdapter mrva = (MeasureRecyclerViewAdapter) rcvRecord.getAdapter();
        if (mrva == null)
            return;

        // Only the small grid gets service events; the expanded list is refreshed only by the
        // timer's fast updates.
        mrva.onRecordEvent(eventType, value);
    }

    @Override
    public void onCalibratingRequired() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Holds the negated azimuth of the last update, which is the angle the compass image was last
     * rotated to; it starts at 0.
     */
    private float mLastRotation = 0;

    @Override
    public void onOrientationUpdate(float azimuth, int accuracy) {
        if (!mCompassEnabled)
            return;

        // The image rotates by minus the azimuth, so it points north. When the jump exceeds 180
        // degrees, 360 is added to the smaller end so the animation takes the short way. Example:
        // last rotation -350 (azimuth 350) and new azimuth 10 gives -10; min is -350, so the start
        // becomes 10 and the image turns 20 degrees instead of 340.
        float rotation = mLastRotation;
        float newrotation = azimuth;
        newrotation = -newrotation;
        if (StrictMath.abs(mLastRotation - newrotation) > 180) {
            if (StrictMath.min(mLastRotation, newrotation) != mLastRotation) {
                newrotation += 360;
            } else
                rotation += 360;
        }

        RotateAnimation rotateAnimation = new RotateAnimation(rotation, newrotation, RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
        rotateAnimation.setDuration(500);
        // Keeps the image at the final angle after the 500 ms animation instead of snapping back.
        rotateAnimation.setFillAfter(true);
        imgCompass.startAnimation(rotateAnimation);

        // update text
        mLastRotation = -azimuth;

        // Uses the default locale's number format with no fraction digits, so 45.6 is shown as
        // "46".
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(0);

        txtOrientation.setText(df.format(azimuth) + " \u00b0 " + getCardinalBearing(azimuth));
    }

    private String getCardinalBearing(float azimuth) {
        // us: N, NE, E, SE, S, SW, W, NW
        // french: N, NE, E, SE, S, SO, O, NO
        String[] buffer = App.getGlobalResources().getStringArray(R.array.cardinals);
        // Keeps only the first character of each entry, so the labels below are built from single
        // letters.
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = buffer[i].substring(0, 1);
        }

        // Negative azimuths are shifted by a full 360 degrees in two steps, for example -90
        // becomes 270 and reads as west.
        if (azimuth < 0) {
            azimuth = azimuth + 180;
            azimuth += 180;
        }

        // Each branch covers a 45-degree sector centred on a direction. The range comments read
        // entries 0 to 3 as north, south, east and west, and intercardinal labels join two
        // letters, so 45 degrees returns buffer[0] + buffer[2].
        if (azimuth >= 0 && azimuth < 22.5) { // N
            return buffer[0];
        }

        if (azimuth >= 22.5 && azimuth < 67.5) { // NE
            return buffer[0] + buffer[2];
        }

        if (azimuth >= 67.5 && azimuth < 112.5) { // E
            return buffer[2];
        }
        if (azimuth >= 112.5 && azimuth < 157.5) { // SE
            return buffer[1] + buffer[2];
        }
        if (azimuth >= 157.5 && azimuth < 202.5) { // S
            return buffer[1];
        }
        if (azimuth >= 202.5 && azimuth < 247.5) { // SW
            return buffer[1] + buffer[3];
        }
        if (azimuth >= 247.5 && azimuth < 292.5) { // W
            return buffer[3];
        }
        if (azimuth >= 292.5 && azimuth < 337.5) { // NW
            return buffer[0] + buffer[3];
        }
        if (azimuth >= 337.5 && azimuth <= 360) { // N
            return buffer[0];
        }

        // Reached only for values outside 0 to 360 after the shift, such as 400 or NaN, which get
        // an empty label.
        return "";
    }
}

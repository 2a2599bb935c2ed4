/*
 * Shows one Android Location as three formatted coordinate strings (plain lat/lon, a second
 * formatter style, and UTM), each with a button that copies the shown text to the clipboard, plus
 * share, route and nav-to-point actions. Every constructor runs setupLayout, which inflates the
 * layout and wires all the buttons. The state shared by the handlers and the renderer is mLocation
 * and mDisplayShare. Both setters store their value and then call updateUI, so the fields are only
 * filled in after the first setter call. Nav-to-point is not handled here; it is passed to the
 * optional LocationViewListener.
 */
package com.belveria.ui.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.format.LocationFormatter;
import com.fenvelin.libs.format.UTMCoordinateFormatter;
import com.fenvelin.libs.maps.UTMCoordinate;
import com.fenvelin.libs.projection.UTMProjection;
import com.fenvelin.libs.util.android.IntentUtils;
import com.belveria.ui.screens.dialogs.LocationDialogFragment;

import java.util.Locale;

public class LocationView extends FrameLayout {
    //region Properties
    private boolean mDisplayShare = true;
    /**
     * Source of every displayed string and of the share and route actions. It is null until
     * setLocation is called.
     */
    private Location mLocation;
    private TextView txtLatLon, txtDMS, txtUTM;
    private ImageButton btnCopyLatLon, btnCopyDMS, btnCopyUTM, btnShareTo, btnRouteTo, btnNavToPoint; private CardView cvShare;
    private LocationViewListener listener;
    //endregion

    //region Constructors
    public LocationView(@NonNull Context context) {
        super(context);
        setupLayout();
    }

    public LocationView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    public LocationView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayout();
    }

    public LocationView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupLayout();
    }
    //endregion

    //region Inflate layout and create listeners
    private void setupLayout() {
        // Inflating with a null parent drops the layout params of the XML root, so the view is
        // added below with explicit MATCH_PARENT params to fill this frame.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_coordinates, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        cvShare = view.findViewById(R.id.cvShare);
        txtLatLon = view.findViewById(R.id.txtLatLon);
        txtDMS = view.findViewById(R.id.txtDMS);
        txtUTM = view.findViewById(R.id.txtUTM);
        btnCopyLatLon = view.findViewById(R.id.btnCopyLatLon);
        btnCopyDMS = view.findViewById(R.id.btnCopyDMS);
        btnCopyUTM = view.findViewById(R.id.btnCopyUTM);
        btnShareTo = view.findViewById(R.id.btnShareTo);
        btnRouteTo = view.findViewById(R.id.btnRouteTo);
        btnNavToPoint = view.findViewById(R.id.btnNavToPoint);

        btnCopyLatLon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The copy buttons copy the text currently shown, not mLocation. After a null
                // location they copy an empty string, and before any setter call they copy the
                // layout's default text.
                copyToClipboard(txtLatLon.getText().toString());
            }
        });
        btnCopyDMS.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                copyToClipboard(txtDMS.getText().toString());
            }
        });
        btnCopyUTM.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                copyToClipboard(txtUTM.getText().toString());
            }
        });
        btnShareTo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Share and route do nothing when no location has been set, so a tap before
                // setLocation is ignored.
                if (mLocation == null) return;
                // The shared text comes from the dialog fragment's static builder, so shared text
                // is formatted the same way as in that dialog.
                String locationString = LocationDialogFragment.buildPlainTextLocation(mLocation);
                IntentUtils.sendTextIntent(getContext(), locationString);
            }
        });
        btnRouteTo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLocation == null) return;
                IntentUtils.sendNavigationIntent(getContext(), mLocation);
            }
        });
        btnNavToPoint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional. With none set, a tap on nav-to-point has no effect.
                if (listener != null) {
                    listener.onNavToPointButtonClicked(LocationView.this);
                }
            }
        });

    }
    //endregion

    //region Update UI
    private void updateUI() {
        // The share card's visibility is applied only here. Until a setter triggers updateUI, the
        // card keeps the visibility given in the layout, even though mDisplayShare starts true.
        if (mDisplayShare) {
            cvShare.setVisibility(VISIBLE);
        }
        else {
            cvShare.setVisibility(GONE);
        }
        if (mLocation == null) {
            txtLatLon.setText("");
            txtDMS.setText("");
            txtUTM.setText("");
        }
        else {
            // Display the location.
            com.fenvelin.libs.maps.Location location = new com.fenvelin.libs.maps.Location(mLocation.getLatitude(), mLocation.getLongitude());
            LocationFormatter formatter = new LocationFormatter(0, Locale.getDefault());
            LocationFormatter formatterDMS = new LocationFormatter(1, Locale.getDefault());
            txtLatLon.setText(formatter.format(location));
            txtDMS.setText(formatterDMS.format(location));
            // Only IllegalStateException from the UTM step is caught. In that case the UTM field
            // shows the unknown string while the two lat/lon fields keep their freshly formatted
            // values.
            try {
                UTMProjection projection = new UTMProjection();
                UTMCoordinate coordinate = projection.unproject(new com.fenvelin.libs.maps.Location(mLocation.getLatitude(), mLocation.getLongitude(), 0.0F), 0);
                UTMCoordinateFormatter utmCoordinateFormatter = new UTMCoordinateFormatter(1, Locale.getDefault());
                txtUTM.setText(utmCoordinateFormatter.format(coordinate));
            } catch (IllegalStateException e) {
                e.printStackTrace();
                txtUTM.setText(R.string.unknown);
            }
        }
    }
    //endregion

    //region Copy location to clipboard
    private void copyToClipboard(String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is plain text with a fixed label. The toast confirms the copy whichever field
        // was copied.
        android.content.ClipData clip = android.content.ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getContext(), R.string.message_location_copied_to_clipboard, Toast.LENGTH_LONG).show();
    }
    //endregion

    //region Getters / Setters
    public void setDisplayShare(boolean displayShare) {
        // Each setter re-runs the whole render, so toggling sharing also reformats the
        // coordinates.
        this.mDisplayShare = displayShare;
        updateUI();
    }

    public boolean isDisplayShare() {
        return mDisplayShare;
    }

    public void setLocation(Location location) {
        // Passing null clears all three text fields on the next render, which happens immediately.
        this.mLocation = location;
        updateUI();
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setListener(LocationViewListener listener) {
        // Setting the listener does not re-render. It only affects later nav-to-point taps.
        this.listener = listener;
    }

    //endregion

    //region Inner classes
    public interface LocationViewListener {
        /**
         * The view itself is passed back so that one listener can tell apart several LocationView
         * instances.
         */
        void onNavToPointButtonClicked(LocationView locationView);
    }
    //endregion
}

/*
 * Card showing a trail's title, an accent-coloured icon and the trail's distance from the
 * reference location, with close and go buttons. onLayout builds the views inside the BottomCard
 * base layout. setTrail stores the trail and fills the views, and the button listeners hand the
 * stored trail to an OnTrailBottomCardListener. While attached the card listens to the location
 * manager, and each location update refreshes the distance.
 */
package com.belveria.ui.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.geo.GLVLocationManagerListener;
import com.fenvelin.libs.util.android.GeoUtils;
import com.belveria.data.Trail;
import com.belveria.location.LocationManagerFactory;
import com.belveria.location.LocationReference;
import com.belveria.utils.DistanceFormatterFactory;

@Deprecated
public class TrailBottomCard extends BottomCard implements LocationReference.LocationReferenceListener, GLVLocationManagerListener {

    TextView txtTitle;
    TextView txtDistance;
    ImageButton btnClose;
    LinearLayout llDetails;
    ImageView imgIcon;
    Button btnGo;

    private Trail mTrail = null;

    /**
     * Both callbacks receive the trail last passed to setTrail, or null if none was set.
     */
    public interface OnTrailBottomCardListener
    {
        void onClose(Trail t);
        void onGo(Trail t);
    }

    public TrailBottomCard(Context context) {
        super(context);
    }

    public TrailBottomCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrailBottomCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TrailBottomCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is skipped in the layout editor's edit mode, while removal on detach runs
        // either way.
        if(!isInEditMode())
            LocationManagerFactory.getLocationManager().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocationManagerFactory.getLocationManager().removeListener(this);
    }

    private OnTrailBottomCardListener mOnTrailBottomCardListener;
    public void setOnTrailBottomCardListener(OnTrailBottomCardListener l)
    {
        mOnTrailBottomCardListener = l;
    }

    @Override
    protected void onLayout(LayoutInflater layoutInflater, FrameLayout baseLayout) {
        LinearLayout layout = (LinearLayout)layoutInflater.inflate(R.layout.view_actioncard_trail, null);
        baseLayout.addView(layout);

        txtTitle = layout.findViewById(R.id.txtTitle);
        txtDistance = layout.findViewById(R.id.txtDistance);
        // The close button id comes from a different R class than the other ids; with no listener
        // set, clicks on either button are ignored.
        btnClose = layout.findViewById(com.fenvelin.universal.R.id.btnClose);
        llDetails = layout.findViewById(R.id.llDetails);
        imgIcon = layout.findViewById(R.id.imgIcon);

        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnTrailBottomCardListener!=null)
                    mOnTrailBottomCardListener.onClose(mTrail);
            }
        });

        btnGo = layout.findViewById(R.id.btnGo);
        btnGo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnTrailBottomCardListener!=null)
                    mOnTrailBottomCardListener.onGo(mTrail);
            }
        });
    }

    public void setTrail(Trail t)
    {
        mTrail = t;
        updateUI();
    }

    private void updateUI()
    {
        // Needs a non-null trail and the views bound in onLayout, and imgIcon's background must be
        // a GradientDrawable for the cast below.
        txtTitle.setText(mTrail.getTitle());
        GradientDrawable drawable = (GradientDrawable)imgIcon.getBackground();
        drawable.setColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        // The distance uses LocationReference's stored location, not the location passed to
        // onLocationUpdate.
        Location lastLoc = LocationReference.instance().getReference();
        if(lastLoc!=null&&mTrail.getLocation()!=null)
        {
            double d = GeoUtils.distanceBetween(lastLoc, mTrail.getLocation());
            DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(2);
            // The details row shows only when both locations are known; otherwise it is INVISIBLE
            // and keeps its space in the layout.
            llDetails.setVisibility(VISIBLE);
            // The distance is truncated to an int before formatting, so 152.9 becomes 152.
            txtDistance.setText(formatter.format((int)d));
        }
        else
        {
            llDetails.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onLocationReferenceChanged(int flags) {
    }

    @Override
    public void onLocationUpdate(Location location) {
        // Updates that arrive before setTrail are ignored, since updateUI needs a trail.
        if(mTrail==null) return;
        updateUI();
    }

    @Override
    public void onProviderDisabled(String s, Object o) {

    }
}

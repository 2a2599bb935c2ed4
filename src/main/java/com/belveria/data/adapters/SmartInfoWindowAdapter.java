/*
 * Builds the map callout view for a marker from the object stored in its "node" attribute, which
 * may be a Place, Trail, RecorderMedia or Media. A Place or Trail with an empty title is only a
 * summary. The marker is recorded in mDataMap and details are requested from AppDataManager.
 * onRequestSuccess then puts the detailed object on the marker and reopens the callout, which
 * builds the view again. Images load through Picasso into a PicassoTargetLoader. It stores the
 * bitmap in mMediaMap and reopens the callout, and the next build takes the bitmap and removes it.
 * destroy unregisters the data listener and empties both maps.
 */
package com.belveria.data.adapters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.CatalogObject;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.components.GInfoWindowAdapter;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.recorder.RecorderMedia;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.data.Criteria;
import com.belveria.data.CriteriaText;
import com.belveria.data.Media;
import com.belveria.data.Place;
import com.belveria.data.Trail;
import com.belveria.data.managers.AppDataManager;
import com.belveria.data.support.SmartPicasso;
import com.belveria.storage.StoragePaths;
import com.belveria.utils.DistanceFormatterFactory;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class SmartInfoWindowAdapter implements GInfoWindowAdapter, DataManagerListener {
    private GMap mMapView;
    /**
     * Summary objects waiting for their detail request, mapped to the marker that showed them. The
     * detailed object that comes back is a different instance, so lookups first go through
     * findFromFulldObject to find the stored key by ID.
     */
    private HashMap<CatalogObject, GMarker> mDataMap;
    /**
     * Bitmaps that have finished loading but are not yet shown. Each entry is removed once it is
     * put into a view, so a later callout for the same marker starts a new load.
     */
    private HashMap<GMarker, Bitmap> mMediaMap;

    /**
     * onRequestSuccess uses these IDs to tell place and trail detail replies apart. Replies with
     * any other ID that reach this shared listener are ignored.
     */
    public static final int REQUEST_DETAILS_PLACE_INFOWINDOW = 2954;
    public static final int REQUEST_DETAILS_TRAIL_INFOWINDOW = 2955;

    public SmartInfoWindowAdapter(GMap mv) {
        mMapView = mv;
        mDataMap = new HashMap<>();
        mMediaMap = new HashMap<>();
        // Registers with the app-wide data manager so detail replies arrive in onRequestSuccess.
        // destroy must be called to remove the registration.
        AppDataManager.instance().addListener(this);
    }

    /**
     * Drops pending markers and unshown bitmaps, and stops detail callbacks for this adapter.
     */
    public void destroy() {
        mDataMap.clear();
        mMediaMap.clear();
        AppDataManager.instance().removeListener(this);
    }

    @Override
    public View getInfoWindowContents(GMarker marker) {
        // The object type picks the layout. A marker with no "node", or with an object of an
        // unhandled type, gets null.
        Object data = marker.getAttribute("node");
        if (data == null) {
            return null;
        }

        if(data instanceof Place) {
            final Place place = (Place)data;

            ViewGroup v = (ViewGroup) LayoutInflater.from(App.getApplication()).inflate(R.layout.view_infowindow_place, null);

            LinearLayout llTitle = (LinearLayout)v.findViewById(R.id.llTitle);

            TextView txtTitle =  (TextView)v.findViewById(R.id.txtTitle);
            ImageView imgIcon =  (ImageView)v.findViewById(R.id.imgPreview);
            RatingBar rating = (RatingBar)v.findViewById(R.id.rtbRating);
            TextView txtPrice = (TextView)v.findViewById(R.id.txtPrice);

            // Tints the rating bar layers: layer 0 (empty stars) light gray, and layers 1 and 2 in
            // the primary color. The trail branch does the same with the accent color.
            LayerDrawable stars = (LayerDrawable) rating.getProgressDrawable();
            if(stars.getNumberOfLayers() >= 2) {
                Drawable borderDrawable = DrawableCompat.wrap(stars.getDrawable(0));
                DrawableCompat.setTint(borderDrawable, Color.LTGRAY);
                Drawable backDrawable = DrawableCompat.wrap(stars.getDrawable(1));
                DrawableCompat.setTint(backDrawable, App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary));
                Drawable progressDrawable = DrawableCompat.wrap(stars.getDrawable(2));
                DrawableCompat.setTint(progressDrawable, App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorPrimary));
            }

            // An empty or null title marks a summary object. The marker is queued for a detail
            // request, and onRequestSuccess will rebuild the callout when the reply arrives.
            if (place.getTitle() == null || place.getTitle().equals("")) {
                mDataMap.put(place, marker);
                imgIcon.setVisibility(View.GONE);
                // Send online request
                AppDataManager.instance().asyncPlaceDetails(REQUEST_DETAILS_PLACE_INFOWINDOW, place.getID());
            }

            // When the preference is on (default true) and the creation date is later than the
            // epoch, the title gets a short localized date prefix, e.g. "<short date> • Title". A
            // date at or before the epoch counts as unset.
            if(App.getPreferences().getBoolean("app.display.prefixDate2", true) && place.getCreationDate().after(new Date(0))) {
                DateFormat dateformat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
                txtTitle.setText(((SimpleDateFormat)dateformat).format(place.getCreationDate())+" • "+place.getTitle());
            }
            else
                txtTitle.setText(place.getTitle());

            // Titles over 20 characters get a fixed 180 dp title width, so the text wraps instead
            // of widening the window.
            if (place.getTitle() != null && place.getTitle().length() > 20)
               v.updateViewLayout(llTitle, new LinearLayout.LayoutParams(DPI.toPixels(180), LinearLayout.LayoutParams.WRAP_CONTENT));

            // A rating of exactly -1 means no rating, and the bar is hidden.
            if(place.getRating() == -1)
                rating.setVisibility(View.GONE);
            else {
                rating.setVisibility(View.VISIBLE);
                rating.setRating(place.getRating());
            }

            // Only the first criterion is shown, as the price text. The cast requires it to be a
            // CriteriaText.
            if(place.getDetails() != null && place.getDetails().getCriteria() != null && place.getDetails().getCriteria().size() > 0) {
                Criteria crit = place.getDetails().getCriteria().get(0);
                String key = crit.getName();
                CriteriaText critasText = (CriteriaText) crit;
                txtPrice.setText(critasText.getValue());
                txtPrice.setVisibility(View.VISIBLE);
            } else
                txtPrice.setVisibility(View.GONE);

            // With an icon URL, a bitmap already in mMediaMap is shown and consumed. Otherwise a
            // load starts, and it reopens this callout when it finishes.
            if(place.getIconUrl() == null || place.getIconUrl().equals("")) {
                imgIcon.setVisibility(View.GONE);
            } else {
                imgIcon.setVisibility(View.VISIBLE);
                // Load media if available
                Bitmap png = mMediaMap.get(marker);
                if (png != null) {
                    imgIcon.setImageBitmap(png);
                    mMediaMap.remove(marker);
                } else {
                    preparePlaceImageLoading(marker, place);
                }
            }

            return v;
        } else if(data instanceof Trail) {
            final Trail trail = (Trail)data;

            ViewGroup v = (ViewGroup) LayoutInflater.from(App.getApplication()).inflate(R.layout.view_infowindow_trail, null);

            LinearLayout llTitle = (LinearLayout)v.findViewById(R.id.llTitle);

            TextView txtTitle =  (TextView)v.findViewById(R.id.txtTitle);
            TextView txtAuthorName = (TextView)v.findViewById(R.id.txtAuthorName);
            TextView txtDistance =  (TextView)v.findViewById(R.id.txtDistance);
            RatingBar rating = (RatingBar)v.findViewById(R.id.rtbRating);
            TextView txtSeparator = (TextView)v.findViewById(R.id.txtSeparator);

            LayerDrawable stars = (LayerDrawable) rating.getProgressDrawable();
            if(stars.getNumberOfLayers() >= 2) {
                Drawable borderDrawable = DrawableCompat.wrap(stars.getDrawable(0));
                DrawableCompat.setTint(borderDrawable, Color.LTGRAY);
                Drawable backDrawable = DrawableCompat.wrap(stars.getDrawable(1));
                DrawableCompat.setTint(backDrawable, App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                Drawable progressDrawable = DrawableCompat.wrap(stars.getDrawable(2));
                DrawableCompat.setTint(progressDrawable, App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            }

            // Trail summary: requests details and blanks the text fields and rating until
            // onRequestSuccess rebuilds the view.
            if(trail.getTitle() == null || trail.getTitle().equals("")) {
                mDataMap.put(trail, marker);
                // Send online request
                AppDataManager.instance().asyncTrailDetails(REQUEST_DETAILS_TRAIL_INFOWINDOW, trail.getID());

                // Display basic info while waiting
                if (trail.getTitle() == null || trail.getTitle().equals("")) {
                    txtTitle.setText("");
                }

                txtAuthorName.setText("");
                txtDistance.setText("");

                rating.setVisibility(View.GONE);
                txtSeparator.setVisibility(View.GONE);
            } else {

                if(App.getPreferences().getBoolean("app.display.prefixDate2", true) && trail.getCreationDate().after(new Date(0))) {
                    DateFormat dateformat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
                    txtTitle.setText(((SimpleDateFormat) dateformat).format(trail.getCreationDate()) + " • " + trail.getTitle());
                }
                else
                    txtTitle.setText(trail.getTitle());

                // Author line is the localized "by" word plus the author name. Distance is
                // formatted from its long value.
                txtAuthorName.setText(App.getGlobalResources().getString(R.string.word_by_author) + ' ' + trail.getAuthor().getName());
                txtDistance.setText(DistanceFormatterFactory.getDistanceFormatter(1).format(trail.getDistance().longValue()));

                // Any negative rating hides both the bar and the separator next to it.
                if(trail.getRating() < 0) {
                    rating.setVisibility(View.GONE);
                    txtSeparator.setVisibility(View.GONE);
                } else {
                    rating.setVisibility(View.VISIBLE);
                    txtSeparator.setVisibility(View.VISIBLE);
                    rating.setRating(trail.getRating());
                }

                // Over 20 characters, the 180 dp width is applied to txtTitle itself.
                if(trail.getTitle().length() > 20) {
                    v.updateViewLayout(txtTitle, new LinearLayout.LayoutParams(DPI.toPixels(180), LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }

            return v;
        } else if(data instanceof RecorderMedia) {
            final RecorderMedia media = (RecorderMedia)data;

            ViewGroup v = (ViewGroup) LayoutInflater.from(App.getApplication()).inflate(R.layout.view_infowindow_media, null);
            ImageView imgPreview = (ImageView)v.findViewById(R.id.imgPreview);
            // RecorderMedia refers to a local file name, resolved in
            // prepareMediaEntityImageLoading against the captured photos directory.
            if(media.getFilename() != null && !media.getFilename().equals("")) {
                imgPreview.setVisibility(View.VISIBLE);
                // Load media if available
                Bitmap png = mMediaMap.get(marker);
                if(png != null) {
                    imgPreview.setImageBitmap(png);
                    mMediaMap.remove(marker);
                } else {
                    prepareMediaEntityImageLoading(marker, media);
                }

            }

            return v;
        } else if(data instanceof Media) {
            final Media media = (Media)data;

            ViewGroup v = (ViewGroup) LayoutInflater.from(App.getApplication()).inflate(R.layout.view_infowindow_media, null);
            ImageView imgPreview = (ImageView)v.findViewById(R.id.imgPreview);

            DisplayMetrics metrics = App.getApplication().getResources().getDisplayMetrics();

            // Screen width in dp picks the preview size. For example, 720 px at density 2.0 is 360
            // dp and gets 150 dp; 640 px at 2.0 is 320 dp and gets 89 dp.
            float dp = metrics.widthPixels / metrics.density;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)imgPreview.getLayoutParams();
            if(dp <= 320) {
                lp.width = DPI.toPixels(89);
                lp.height = DPI.toPixels(89);
            } else {
                lp.width = DPI.toPixels(150);
                lp.height = DPI.toPixels(150);
            }
            imgPreview.setLayoutParams(lp);
            if(media.getUrl() != null && !media.getUrl().equals("")) {
                imgPreview.setVisibility(View.VISIBLE);
                // Load media if available
                Bitmap png = mMediaMap.get(marker);
                if(png != null) {
                    imgPreview.setImageBitmap(png);
                    mMediaMap.remove(marker);
                } else {
                    prepareMediaImageLoading(marker, media);
                }

            }

            return v;
        }

        return null;
    }

    /**
     * Linear scan of pending objects for one of the same kind (Trail or Place) with the same ID.
     * Returns null if none is found, and then mDataMap.get(null) yields null, so the reply is
     * ignored.
     */
    private CatalogObject findFromFulldObject(CatalogObject fullObject) {
        Iterator<CatalogObject> keys = mDataMap.keySet().iterator();
        while (keys.hasNext()) {
            CatalogObject obj = keys.next();
            if (obj instanceof Trail && fullObject instanceof Trail) {
                if (obj.getID() == fullObject.getID()) {
                    return obj;
                }
            } else if (obj instanceof Place && fullObject instanceof Place) {
                if (obj.getID() == fullObject.getID()) {
                    return obj;
                }
            }
        }

        return null;
    }

    private void prepareMediaEntityImageLoading(GMarker marker, RecorderMedia media) {
        if (marker == null) {
            return;
        }

        // Load media if available
        if (marker.getAttribute("loader") == null) {
            if(media.getFilename() != null && !media.getFilename().equals("")) {
                Bitmap png = mMediaMap.get(marker);
                    PicassoTargetLoader loader = new PicassoTargetLoader(marker);
                    String mediaUrl = StoragePaths.getCapturedPhotosStoragePath() + File.separator + media.getFilename();
                    SmartPicasso.withContext(App.getApplication()).load(Uri.parse("file://" + mediaUrl))
                            .placeholder(R.drawable.img_default_poi)
                            .mode(SmartPicasso.MODE_CROP)
                            .size(DPI.toPixels(100), DPI.toPixels(100))
                            .into(loader);
                    // Keeping the loader on the marker marks the load as pending. It also holds a
                    // strong reference, since Picasso keeps targets only weakly.
                    marker.setAttribute("loader", loader);
            }
        }
    }

    /**
     * Same as prepareMediaEntityImageLoading, but loads the media's URL directly.
     */
    private void prepareMediaImageLoading(GMarker marker, Media media) {
        if (marker == null) {
            return;
        }

        // Load media if available
        if (marker.getAttribute("loader") == null) {
            if(media.getUrl() != null && !media.getUrl().equals("")) {
                Bitmap png = mMediaMap.get(marker);
                PicassoTargetLoader loader = new PicassoTargetLoader(marker);
                SmartPicasso.withContext(App.getApplication()).load(Uri.parse(media.getUrl()))
                        .placeholder(R.drawable.img_default_poi)
                        .mode(SmartPicasso.MODE_CROP)
                        .size(DPI.toPixels(100), DPI.toPixels(100))
                        .into(loader);
                marker.setAttribute("loader", loader);
            }
        }
    }

    /**
     * Same as prepareMediaImageLoading, but loads the place's icon URL. onRequestSuccess also
     * calls it once details arrive.
     */
    private void preparePlaceImageLoading(GMarker marker, Place place) {
        if (marker == null) {
            return;
        }

        // Load media if available
        if (marker.getAttribute("loader") == null) {
            if(place.getIconUrl() != null && !place.getIconUrl().equals("")) {
                Bitmap png = mMediaMap.get(marker);
                    PicassoTargetLoader loader = new PicassoTargetLoader(marker);
                    SmartPicasso.withContext(App.getApplication()).load(Uri.parse(place.getIconUrl()))
                        .placeholder(R.drawable.img_default_poi)
                        .mode(SmartPicasso.MODE_CROP)
                        .size(DPI.toPixels(100), DPI.toPixels(100))
                        .into(loader);
                    marker.setAttribute("loader", loader);
            }
        }
    }

    /**
     * Picasso target for one marker; it hands the loaded bitmap to the adapter through mMediaMap.
     */
    private class PicassoTargetLoader implements Target {
        private GMarker mMarker;

        public PicassoTargetLoader(GMarker marker) {
            mMarker = marker;
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            // Stores the bitmap first, so the reopened callout finds it in mMediaMap. The Handler
            // posts to the current thread's looper.
            mMediaMap.put(mMarker, bitmap);

            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reopening the callout rebuilds the view, which shows and removes the bitmap.
                    // Clearing "loader" afterwards allows later loads for this marker.
                    mMarker.showCallout();
                    mMarker.setAttribute("loader", null);
                }
            }, 100);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            GLog.d(this, "Bitmap failed!");
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }

    @Override
    public void onRequestInfo(DataManager manager, int requestID, Object data) {

    }

    @Override
    public void onRequestSuccess(DataManager manager, int requestID, Object data) {
        // Swaps the summary for the detailed Place on the marker, redraws the callout, stops
        // tracking the marker and starts the icon load.
        if (requestID == REQUEST_DETAILS_PLACE_INFOWINDOW) {
            CatalogObject object = findFromFulldObject((CatalogObject)data);
            GMarker marker = mDataMap.get(object);
            if (marker != null) {
                marker.setAttribute("node", data);
                marker.showCallout();

                mDataMap.remove(object);
                // Send online request
                preparePlaceImageLoading(marker, (Place)data);
            }
        } else if (requestID == REQUEST_DETAILS_TRAIL_INFOWINDOW) {
            // Same as for places, without an image load.
            CatalogObject object = findFromFulldObject((CatalogObject)data);
            GMarker marker = mDataMap.get(object);
            if(marker != null) {
                marker.setAttribute("node", data);
                marker.showCallout();
                mDataMap.remove(object);
            }
        }
    }

    /**
     * Failed requests leave their marker in mDataMap. It is retried only if a later callout build
     * requests details again.
     */
    @Override
    public void onRequestFailed(DataManager manager, int requestID, Exception error) {

    }

}

/*
 * Runs a two-step editor for a new trail or place held in mData: a map fragment first, then a
 * details fragment, both in one container, with the single "next" button moving between them.
 * Before each step change or dialog edit, mData is refreshed from whichever fragment is showing.
 * The fragment is therefore the working object, and mData carries it between steps and across
 * recreation. Fragments drive the button and ask for photos through host commands in
 * onFragmentInteraction, and dialogs report categories, trail activities and coordinates back
 * here. The route mode ends after the map step and opens the stored route instead.
 */
package com.belveria.ui.screens;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.libs.permissions.GLVPermissionsManager;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.STUsers;
import com.fenvelin.belveria.entities.Trails;
import com.belveria.data.Category;
import com.belveria.data.Media;
import com.belveria.data.Place;
import com.belveria.data.PlaceDetails;
import com.belveria.data.STCatalogObject;
import com.belveria.data.Trail;
import com.belveria.data.TrailActivity;
import com.belveria.data.TrailDetails;
import com.belveria.data.converters.PlaceReverser;
import com.belveria.data.converters.TrailReverser;
import com.belveria.data.db.DataDatabase;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.media.PhotosCapture;
import com.belveria.service.DataDownloadServiceController;
import com.belveria.ui.CatalogActivityStack;
import com.belveria.ui.screens.dialogs.AddCategoryDialogFragment;
import com.belveria.ui.screens.dialogs.AddTrailActivityDialogFragment;
import com.belveria.ui.screens.dialogs.CoordinatesDialogFragment;
import com.belveria.ui.screens.dialogs.CreatePlaceMethodChooserDialogFragment;
import com.belveria.ui.screens.dialogs.EditTrailActivityDialogFragment;
import com.belveria.ui.screens.fragments.EditPlaceDetailsFragment;
import com.belveria.ui.screens.fragments.EditPlaceMapFragment;
import com.belveria.ui.screens.fragments.EditTrailDetailsFragment;
import com.belveria.ui.screens.fragments.EditTrailMapFragment;
import com.belveria.utils.PermissionsRequestResponseHandler;

import java.util.Date;

/**
 * Creates a trail (its trace drawn on the map, then its details), a place (placed on the map, then
 * its details), or draws a route towards a point to be guided there. The map step comes first;
 * "next" leads to the details step, whose "next" saves the object and sends it to be uploaded.
 */
public class EditCatalogObjectDetailsActivity extends CatalogActivityStack implements ActivitySimpleDialogListener,
        AddCategoryDialogFragment.OnCategoryChosenListener,
        AddTrailActivityDialogFragment.OnTrailActivityChosenListener,
        EditTrailActivityDialogFragment.OnTrailActivityChosenListener,
        CreatePlaceMethodChooserDialogFragment.CreatePlaceMethodChooserDialogListener {

    /**
     * Chosen by the EXTRA_ACTION name; with no extra the editor draws a trail.
     */
    public enum TrailActionType {
        /** A trail whose trace is drawn on the map. */
        EDIT_TRAIL_TRACE,
        /** A route drawn towards a point, then followed. */
        NAV_TO_POINT,
        /** A place, placed on the map. */
        CREATE_PLACE
    }

    /**
     * Keys read from the starting intent: the action name, the place positioning method, and an
     * optional Location used as the place's position or the route's end point.
     */
    static final String EXTRA_ACTION = "action";
    static final String EXTRA_POSITION_METHOD = "positionMethod";
    static final String EXTRA_DESTINATION = "destination";

    /**
     * Request codes for the gallery pick and the camera permission; onActivityResult tells them
     * apart from the camera capture code.
     */
    private static final int REQUEST_PICK_PHOTO = 5653;
    private static final int REQUEST_CAMERA_PERMISSION = 5652;

    /**
     * mStep holds one of these, and it decides what "next" and back do and which label the button
     * shows.
     */
    private static final int STEP_MAP = 0;
    private static final int STEP_DETAILS = 1;

    private TrailActionType mTrailActionType;
    /**
     * The object being built, a Trail or a Place; it is put in the instance state so it survives
     * recreation.
     */
    private STCatalogObject mData;
    private int mStep = STEP_MAP;

    private Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_catalog_object_details);

        String action = getIntent().getStringExtra(EXTRA_ACTION);
        // valueOf needs the exact constant name; any other non-null string throws
        // IllegalArgumentException.
        mTrailActionType = action != null ? TrailActionType.valueOf(action) : TrailActionType.EDIT_TRAIL_TRACE;

        btnNext = findViewById(R.id.btnNext);
        // Stays disabled until the map fragment sends "enableNext", except for a place given a
        // destination.
        btnNext.setEnabled(false);
        btnNext.setOnClickListener(v -> onNextClicked());

        // After a recreation the fragment manager restores the shown fragment itself, so only the
        // object, step and button state are read back, and no new object or id is made.
        if (savedInstanceState != null) {
            mData = savedInstanceState.getParcelable("mData");
            mStep = savedInstanceState.getInt("mStep");
            btnNext.setText(mStep == STEP_DETAILS ? android.R.string.ok : R.string.word_continue);
            btnNext.setEnabled(savedInstanceState.getBoolean("btnNextEnabled"));
            return;
        }

        Location destination = getIntent().getParcelableExtra(EXTRA_DESTINATION);
        if (mTrailActionType == TrailActionType.CREATE_PLACE) {
            Place place = new Place();
            place.setDetails(new PlaceDetails());
            // The id is the database's first available unsynced "place" id; save later stores the
            // place under it.
            place.setID(DatabaseHelper.getDataDatabase().getFirstAvailableNotSyncID("place"));
            if (destination != null) place.setLocation(destination);
            mData = place;
            // Without the extra the map fragment starts with METHOD_NONE.
            int method = getIntent().getIntExtra(EXTRA_POSITION_METHOD, EditPlaceMapFragment.METHOD_NONE);
            showStep(EditPlaceMapFragment.newInstance(place, method), STEP_MAP);
            // A place given its location can go on at once.
            btnNext.setEnabled(destination != null);
        } else {
            Trail trail = new Trail();
            trail.setDetails(new TrailDetails());
            trail.setID(DatabaseHelper.getDataDatabase().getFirstAvailableNotSyncID("trail"));
            mData = trail;
            // Both trail actions use the same map fragment and differ only in its mode; the
            // destination, possibly null, is passed as given.
            int mode = mTrailActionType == TrailActionType.NAV_TO_POINT ? EditTrailMapFragment.MODE_NAV_TO_POINT : EditTrailMapFragment.MODE_DRAW_TRAIL;
            showStep(EditTrailMapFragment.newInstance(mode, trail, destination), STEP_MAP);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mData", mData);
        outState.putInt("mStep", mStep);
        outState.putBoolean("btnNextEnabled", btnNext.isEnabled());
    }

    public TrailActionType getTrailActionType() {
        return mTrailActionType;
    }

    /**
     * The replace is committed asynchronously, so until it runs getCurrentFragment still returns
     * the previous fragment. The label changes at once: OK on the details step, "continue" on the
     * map step.
     */
    private void showStep(Fragment fragment, int step) {
        mStep = step;
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        btnNext.setText(step == STEP_DETAILS ? android.R.string.ok : R.string.word_continue);
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Takes the object as edited by the current step's fragment.
     */
    private STCatalogObject takeDataFromCurrentFragment() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof EditTrailMapFragment) return ((EditTrailMapFragment) fragment).getTrail();
        if (fragment instanceof EditPlaceMapFragment) return ((EditPlaceMapFragment) fragment).getPlace();
        if (fragment instanceof EditTrailDetailsFragment) return ((EditTrailDetailsFragment) fragment).getTrail();
        if (fragment instanceof EditPlaceDetailsFragment) return ((EditPlaceDetailsFragment) fragment).getPlace();
        // With no matching fragment in the container, for instance none yet, the stored object is
        // kept.
        return mData;
    }

    private void onNextClicked() {
        // The current fragment's object becomes mData first, so the next step or the save works on
        // what was just edited.
        mData = takeDataFromCurrentFragment();
        if (mStep == STEP_MAP) {
            // The route mode never reaches the details step.
            if (mTrailActionType == TrailActionType.NAV_TO_POINT) {
                // The route drawn is stored on the device (not sent) and followed at once.
                try {
                    DatabaseHelper.getDataDatabase().storeTrail(newTrails((Trail) mData), null);
                } catch (EntityConverterException e) {
                    GLog.e("EditCatalogObjectDetailsActivity", "Unable to store the route", e);
                    // On failure the map step stays open and next can be pressed again.
                    return;
                }
                // Indexed as a trail under its local id, before the route is opened on the map and
                // this screen closes.
                DatabaseHelper.getDataDatabase().addIndex(mData.getID(), DataDownloadServiceController.TYPE_TRAIL, 101, "");
                CatalogObjectDetailsActivity.openTrailOnMap(this, mData.getID(), true);
                finish();
            } else if (mData instanceof Trail) {
                showStep(EditTrailDetailsFragment.newInstance(mData), STEP_DETAILS);
            } else {
                showStep(EditPlaceDetailsFragment.newInstance(mData), STEP_DETAILS);
            }
        } else {
            // Already on the details step, so next saves.
            save();
        }
    }

    /**
     * Stores the object on the device and queues it for upload.
     */
    private void save() {
        DataDatabase db = DatabaseHelper.getDataDatabase();
        // Storing comes before queuing the upload, and the service starts only after queuing. A
        // conversion failure skips the rest, shows a toast and keeps the screen open, so the user
        // can try again.
        try {
            if (mData instanceof Trail) {
                db.storeTrail(newTrails((Trail) mData), null);
                DataDownloadServiceController.instance().addTrailToUploads((Trail) mData);
            } else if (mData instanceof Place) {
                // The reverser leaves the id out; the place keeps its local (not synced) id.
                Pois pois = new PlaceReverser().reverse((Place) mData);
                pois.setId((int) mData.getID());
                db.storePoi(pois);
                DataDownloadServiceController.instance().addPlaceToUploads((Place) mData);
            }
            // Started whatever the object's type.
            DataDownloadServiceController.instance().start();
            // RESULT_OK tells the caller that an object was saved.
            setResult(Activity.RESULT_OK);
            finish();
        } catch (EntityConverterException e) {
            GLog.e("EditCatalogObjectDetailsActivity", "Unable to save object", e);
            Toast.makeText(this, R.string.error_obtaining_data, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A new trail as the device stores it: what the reverser leaves out is given as the app's other
     * new trails get it (ImportManager, GPSRecorderService): its local id, creation date, owner and trace.
     */
    private static Trails newTrails(Trail trail) throws EntityConverterException {
        Trails trails = new TrailReverser().reverse(trail);
        trails.setId((int) trail.getID());
        trails.setCreationDate(new Date());
        STUsers owner = new STUsers();
        // The owner comes from the user stored in preferences; with no stored values the id
        // defaults to -2 and the publish name to "Anonymous".
        owner.setUserId(App.getPreferences().getInt("app.user.id", -2));
        owner.setPublishName(App.getPreferences().getString("app.user.publishName", "Anonymous"));
        trails.setIdUserOwner(owner);
        // The first point of the trace's segments gives the start coordinates, so the trace must
        // hold at least one point. The whole trace is also stored as WKT text.
        Location start = trail.getDetails().getTrace().getSegments().get(0);
        trails.setTrace_wkt(trail.getDetails().getTrace().toWKT());
        trails.setLatitude(start.getLatitude());
        trails.setLongitude(start.getLongitude());
        trails.setAltitude(start.getAltitude());
        return trails;
    }

    @Override
    public void onBackPressed() {
        // On the details step, back returns to the map with the edits kept instead of leaving.
        if (mStep == STEP_DETAILS) {
            mData = takeDataFromCurrentFragment();
            backToMap();
        } else {
            // On the map step the default back handling closes the screen and nothing is saved.
            super.onBackPressed();
        }
    }

    /**
     * The destination extra is not passed again; the map fragment gets only the object as edited
     * so far.
     */
    private void backToMap() {
        if (mData instanceof Trail) {
            int mode = mTrailActionType == TrailActionType.NAV_TO_POINT ? EditTrailMapFragment.MODE_NAV_TO_POINT : EditTrailMapFragment.MODE_DRAW_TRAIL;
            showStep(EditTrailMapFragment.newInstance(mode, mData, null), STEP_MAP);
        } else {
            showStep(EditPlaceMapFragment.newInstance(mData, EditPlaceMapFragment.METHOD_NONE), STEP_MAP);
        }
        // The object has already passed the map step once, so next is enabled without waiting for
        // the fragment.
        btnNext.setEnabled(true);
    }

    @Override
    public void onFragmentInteraction(Fragment fragment, Uri uri, Object data) {
        // The URI host is the command name; a null URI, a missing host or an unknown name does
        // nothing.
        if (uri == null || uri.getHost() == null) return;
        switch (uri.getHost()) {
            case "enableNext":
                btnNext.setEnabled(true);
                break;
            case "disableNext":
                btnNext.setEnabled(false);
                break;
            case "hideBottom":
                btnNext.setVisibility(View.GONE);
                break;
            case "showBottom":
                btnNext.setVisibility(View.VISIBLE);
                break;
            // Same path as back on the details step: the edits are kept and the map is shown
            // again.
            case "showMap":
                mData = takeDataFromCurrentFragment();
                backToMap();
                break;
            case "addPhotoCapture":
                // Without the camera permission, the permission is only requested here; the answer
                // goes to onRequestPermissionsResult.
                if (GLVPermissionsManager.checkPermission(Manifest.permission.CAMERA)) {
                    PhotosCapture.takePhoto(this);
                } else {
                    GLVPermissionsManager.askForPermissionIfNeeded(this, Manifest.permission.CAMERA, REQUEST_CAMERA_PERMISSION);
                }
                break;
            case "addPhotoGallery":
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK_PHOTO);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsRequestResponseHandler.handlePermissionsRequestResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks and captures add nothing.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == REQUEST_PICK_PHOTO && data != null && data.getData() != null) {
            // The picked image is copied first, then goes through the same processing as a camera
            // photo.
            PhotosCapture.copyPhoto(data.getData());
            addProcessedPhoto();
        } else if (requestCode == com.fenvelin.libs.media.PhotosCapture.RESULT_TAKE_PICTURE) {
            addProcessedPhoto();
        }
    }

    /**
     * Processes the photo just taken or picked (off the main thread) and adds it to the object's
     * media.
     */
    private void addProcessedPhoto() {
        // Processing runs on a new thread; a null path means there is nothing to add.
        new Thread(() -> {
            final String path = PhotosCapture.processTakenPhoto();
            if (path == null) return;
            // The object is changed only on the UI thread, and it is re-read from the current
            // fragment there, because the step may have changed while the photo was being
            // processed.
            runOnUiThread(() -> {
                mData = takeDataFromCurrentFragment();
                // The media entry is a file URI string built from the processed photo's path.
                String url = Uri.fromFile(new java.io.File(path)).toString();
                if (mData instanceof Trail) {
                    ((Trail) mData).getDetails().addMedia(Media.MIME_TYPE_PHOTO, url);
                } else if (mData instanceof Place) {
                    ((Place) mData).getDetails().addMedia(Media.MIME_TYPE_PHOTO, url);
                }
                refreshDetails();
            });
        }).start();
    }

    /**
     * A trail map fragment is not refreshed; only these three fragment types are asked to update.
     */
    private void refreshDetails() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof EditTrailDetailsFragment) ((EditTrailDetailsFragment) fragment).updateUI();
        else if (fragment instanceof EditPlaceDetailsFragment) ((EditPlaceDetailsFragment) fragment).updateUI();
        else if (fragment instanceof EditPlaceMapFragment) ((EditPlaceMapFragment) fragment).updateUI();
    }

    /* Dialogs */

    @Override
    public void onCategoryChosen(GLVDialog dialog, Category category, int tag) {
        mData = takeDataFromCurrentFragment();
        // Only a place takes categories. A null category, or one already in the list by equals, is
        // ignored, and then nothing is refreshed.
        if (mData instanceof Place && category != null && !((Place) mData).getCategories().contains(category)) {
            ((Place) mData).getCategories().add(category);
            refreshDetails();
        }
    }

    /**
     * A trail activity added (AddTrailActivityDialogFragment) or edited at the given position
     * (EditTrailActivityDialogFragment).
     */
    @Override
    public void onTrailActivityChosen(GLVDialog dialog, TrailActivity activity, int position) {
        mData = takeDataFromCurrentFragment();
        if (!(mData instanceof Trail) || activity == null) return;
        // An edit replaces the entry at position only when position is within the list; otherwise
        // the activity is appended. Example: with 3 activities, an edit at position 3, or any add,
        // appends a 4th.
        if (dialog instanceof EditTrailActivityDialogFragment && position >= 0 && position < ((Trail) mData).getActivities().size()) {
            ((Trail) mData).getActivities().set(position, activity);
        } else {
            ((Trail) mData).getActivities().add(activity);
        }
        refreshDetails();
    }

    @Override
    public void onMethodChosen(GLVDialog dialog, int method) {
        Fragment fragment = getCurrentFragment();
        // Ignored unless the place map is showing.
        if (fragment instanceof EditPlaceMapFragment) ((EditPlaceMapFragment) fragment).switchToMode(method);
    }

    @Override
    public void onDialogButtonClick(GLVDialog dialog, int buttonCode) {
        // Dialogs that ScreenDialogs handles (it returns true) stop here.
        if (ScreenDialogs.onDialogButtonClick(this, dialog, buttonCode)) return;
        // Only the positive button of the coordinates dialog passes the typed location to the
        // place map.
        if (dialog instanceof CoordinatesDialogFragment && buttonCode == BUTTON_POSITIVE) {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof EditPlaceMapFragment) {
                ((EditPlaceMapFragment) fragment).confirmCoordinates(((CoordinatesDialogFragment) dialog).getLocation());
            }
        }
    }

    @Override
    public void onDialogDismiss(GLVDialog dialog) {
        if (dialog instanceof CoordinatesDialogFragment) {
            // Coordinates not given: leave the "by coordinates" method.
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof EditPlaceMapFragment) ((EditPlaceMapFragment) fragment).switchToMode(EditPlaceMapFragment.METHOD_NONE);
        }
    }
}

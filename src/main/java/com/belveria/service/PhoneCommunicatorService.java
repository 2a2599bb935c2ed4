/*
 * Runs on the phone and answers a paired wearable, reacting both to synced data items and to
 * direct messages. A changed data item is typed by the last segment of its URI path. Only
 * "watch_screen_state" is handled: its "data" bytes are decoded into a Bundle and stored as a
 * preference. A message is expected to carry a Java-serialized HashMap whose "eventType" entry
 * picks a branch. Graph, map, fitness and availability requests get replies through
 * WearableCommunicator.sendEventAsync. Trail, recorder and preference events act on controller
 * singletons, on services found through ServiceRunner, and on App preferences, which are the only
 * state shared across calls.
 */
package com.belveria.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.wearable.AbstractWearCommunicatorService;
import com.fenvelin.libs.wearable.WearableCommunicator;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.fenvelin.universal.fitness.FitnessProvider;
import com.fenvelin.universal.fitness.GLVWorkout;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.belveria.data.Category;
import com.belveria.data.Record;
import com.belveria.data.Trail;
import com.belveria.data.managers.RecordManager;
import com.belveria.location.LocationManagerFactory;
import com.belveria.maps.StaticMapGenerator;
import com.belveria.maps.dynamical.layers.drawing.TrailStyle;
import com.belveria.utils.DistanceFormatterFactory;
import com.belveria.utils.MapOrientationMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Extends the library's wear communicator service and adds the app-specific handling after each
 * superclass callback has run.
 */
public class PhoneCommunicatorService extends AbstractWearCommunicatorService {

    /**
     * Only delegates, so start behaviour and the restart mode are whatever the superclass returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        // The superclass sees the buffer first; the loop below iterates the same buffer again.
        super.onDataChanged(dataEventBuffer);

        for (DataEvent dataEvent : dataEventBuffer) {
            // Only TYPE_CHANGED events are read, so deleted data items never reach the switch.
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = dataEvent.getDataItem();
                DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();

                // The payload travels as a byte array under the "data" key; it is null when the
                // key is absent.
                byte[] bytes_data = dataMap.getByteArray("data");
                String uri = item.getUri().getPath();
                String[] splitedUri = uri.split("/");

                Bundle bundled_data = null;
                // The type is the last path segment, so "/any/prefix/watch_screen_state" splits
                // into "", "any", "prefix", "watch_screen_state" and matches regardless of the
                // prefix.
                String data_type = splitedUri[splitedUri.length - 1];
                switch (data_type) {
                    case "watch_screen_state":
                        try {
                            // Decoding failures are swallowed, so bundled_data stays null and the
                            // event is skipped without any log.
                            bundled_data = WearableCommunicator.instance().convertByteArrayToBundle(bytes_data);
                        } catch (IOException | ClassNotFoundException | IllegalStateException e) {
                        }
                        if (bundled_data != null) {
                            boolean watchScreenOn = bundled_data.getBoolean("watch_screen_on");
                            // Stores the latest watch screen state under app.watch.screen_on, so
                            // it outlives this callback.
                            App.getPreferences().putBoolean("app.watch.screen_on", watchScreenOn);
                            if (watchScreenOn) {
                                Log.i("WATCH_SCREEN", "Watch screen is ON");
                            } else {
                                Log.i("WATCH_SCREEN", "Watch screen is OFF");
                            }
                        }
                        break;
                }

            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        // Stays null when deserialization fails, so an undecodable message does nothing here
        // beyond the superclass handling.
        HashMap<String, Object> map = null;
        try (ByteArrayInputStream bis = new ByteArrayInputStream(messageEvent.getData());
             ObjectInputStream ois = new ObjectInputStream(bis)) {
            // The cast is unchecked. Any other serialized type throws ClassCastException inside
            // the try, is logged by the broad catch, and leaves map null.
            map = (HashMap<String, Object>) ois.readObject();
        } catch (Exception e) {
            GLog.w("WearCommunicator", "Error : " + e);
        }

        if (map != null) {
            // A map without an "eventType" entry is ignored.
            String eventType = (String) map.get("eventType");
            if (eventType != null) {
                switch (eventType) {
                    case "DRAW_GRAPH_REQUEST_WEAROS": {
                        HashMap<String, Object> graphResponse = new HashMap<>();
                        // An opened trail takes precedence: the record profile is only sent when
                        // no trail is open.
                        Trail smartOpenedTrail = GPSTrackerServiceController.instance().getSmartOpenedTrail();
                        Record record = null;
                        // getService() is null when the recorder is not running; record then stays
                        // null and the record branch is skipped.
                        GPSRecorderService graphRecorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
                        if (graphRecorderService != null) {
                            record = graphRecorderService.getRecord();
                        }

                        if (smartOpenedTrail == null && record != null) {
                            // No opened trail: send the elevation profile of the current record
                            LocationPath locationPath = record.getDatabase().getLocationPath();
                            try {
                                // More than two points are needed, so a record with 0, 1 or 2
                                // points adds no datapoints. ElevationSmoother may still refuse
                                // the path by throwing, which is only logged.
                                if (locationPath.getCountOfPoints() > 2) {
                                    // Record data goes under "record_datapoints", while the trail
                                    // branch uses "datapoints", so the two cases can be told apart
                                    // from the keys alone.
                                    graphResponse.put("record_datapoints", new ElevationSmoother(locationPath, 500, true).getDataPoints());
                                }
                            } catch (ElevationSmoother.ElevationSmootherException e) {
                                GLog.i("WearCommunicator", "Not enough record points to draw a graph");
                            }
                        } else if (smartOpenedTrail != null) {
                            // The trail trace is converted to a LocationPath and gets the same
                            // more-than-two-points guard as the record branch.
                            LocationPath trailPath = smartOpenedTrail.getDetails().getTrace().toLocationPath();
                            if (trailPath.getCountOfPoints() > 2) {
                                try {
                                    ElevationSmoother smoother = new ElevationSmoother(trailPath, 500, true);
                                    // The completion percentage is added only while the tracker
                                    // service runs; otherwise the key is absent from the response.
                                    GPSTrackerService graphTrackerService = (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();
                                    if (graphTrackerService != null) {
                                        graphResponse.put("percentage_done", graphTrackerService.getTrailFollowingChecker().getNavInfo().getCurrentPercentage());
                                    }
                                    graphResponse.put("datapoints", smoother.getDataPoints());
                                    // The distance is sent twice: formatted as text under
                                    // "distance" and raw under "length".
                                    graphResponse.put("distance", DistanceFormatterFactory.getDistanceFormatter(1).format(smartOpenedTrail.getDistance()));
                                    graphResponse.put("length", smartOpenedTrail.getDistance());

                                    // Altitudes are truncated with intValue before formatting, so
                                    // 1234.9 is formatted as 1234.
                                    DistanceFormatter altitudeFormatter = DistanceFormatterFactory.getDistanceFormatter(4);
                                    if (smartOpenedTrail.getDetails().getMinAltitude() != null) {
                                        graphResponse.put("min_altitude", altitudeFormatter.format(smartOpenedTrail.getDetails().getMinAltitude().intValue()));
                                    } else {
                                        // An empty string replaces an unknown altitude, so both
                                        // altitude keys are always present once this branch is
                                        // reached.
                                        graphResponse.put("min_altitude", "");
                                    }
                                    if (smartOpenedTrail.getDetails().getMaxAltitude() != null) {
                                        graphResponse.put("max_altitude", altitudeFormatter.format(smartOpenedTrail.getDetails().getMaxAltitude().intValue()));
                                    } else {
                                        graphResponse.put("max_altitude", "");
                                    }
                                } catch (ElevationSmoother.ElevationSmootherException e) {
                                    GLog.i("WearCommunicator", "Not enough record points to draw a graph");
                                }
                            }
                        }

                        // The colours are always added, so a response is sent even when neither
                        // branch produced datapoints, for example with no trail open and no
                        // recorder running.
                        TrailStyle trailStyle = TrailStyle.fromTrailPreferences();
                        TrailStyle recordStyle = TrailStyle.fromRecordPreferences();
                        graphResponse.put("trail_color", trailStyle.trailCenterColor);
                        graphResponse.put("record_color", recordStyle.trailCenterColor);
                        WearableCommunicator.instance().sendEventAsync("DRAW_GRAPH_RESPONSE_WEAROS", graphResponse);
                        break;
                    }
                    case "DRAW_MAP_REQUEST":
                        HashMap<String, Object> response = new HashMap<>();
                        // Precondition: size, zoom, trail_trace and record_trace must be present
                        // as Integer and Boolean values, because these casts unbox them directly.
                        int size = (int) map.get("size");
                        int zoom = (int) map.get("zoom");
                        boolean trail_trace = (boolean) map.get("trail_trace");
                        boolean record_trace = (boolean) map.get("record_trace");

                        // A missing mode gives null. Null is not NORTH and not WALKING, so it
                        // falls into the non-walking orientation branch below.
                        MapOrientationMode orientationMode = (MapOrientationMode) map.get("orientation_mode");

                        // The location checks below treat -1.0 from this manager as "no current
                        // value".
                        GLVLocationManager locationManager = LocationManagerFactory.getLocationManager();

                        double longitude;
                        double latitude;
                        double orientation;

                        // Location
                        if (map.get("longitude") != null && map.get("latitude") != null) {
                            double wearLongitude = (double) map.get("longitude");
                            double wearLatitude = (double) map.get("latitude");

                            // USE THE WEAROS LOCATION UNLESS THE SMARTPHONE HAS A VALID, DIFFERENT ONE
                            GLog.i("WearCommunicator", "(wear location not null) Trying to use wear's location if not different from smartphone");
                            // The phone's fix wins only when it differs from the watch's and
                            // neither phone coordinate is -1.0. A watch fix of (2.35, 48.85)
                            // against a phone fix of (2.36, 48.85) uses the phone. A phone at
                            // (-1.0, -1.0) keeps the watch fix.
                            if (
                                    (locationManager.getLongitude() != wearLongitude || locationManager.getLatitude() != wearLatitude) &&
                                            (locationManager.getLongitude() != -1.0 && locationManager.getLatitude() != -1.0)
                            ) {
                                // use smartphone's location
                                longitude = locationManager.getLongitude();
                                latitude = locationManager.getLatitude();
                                GLog.i("WearCommunicator", "(wear and smartphone's location differents) Using smartphone's location");
                            } else {
                                longitude = wearLongitude;
                                latitude = wearLatitude;
                            }
                        } else {
                            // no wear location: use smartphone's current location, or its last one if none
                            if (locationManager.getLongitude() == -1.0 && locationManager.getLatitude() == -1.0) {
                                longitude = locationManager.getLastLongitude();
                                latitude = locationManager.getLastLatitude();
                                GLog.i("WearCommunicator", "(wear and smartphone location null) Using last smartphone's location");
                            } else {
                                longitude = locationManager.getLongitude();
                                latitude = locationManager.getLatitude();
                                GLog.i("WearCommunicator", "(wear location null) Using smartphone's location");
                            }
                        }


                        // Any mode other than NORTH, including null, computes a rotation. NORTH
                        // always gets 0.0.
                        if (orientationMode != MapOrientationMode.NORTH) {
                            //  ORIENTATION

                            if ((RecordManager.isRecording() || App.getPreferences().getBoolean("app.logic.isTracking", false))
                                    && orientationMode == MapOrientationMode.WALKING
                            ) {
                                // IF WALKING MODE WITH TRAIL OR RECORD ON, THEN USE SMARTPHONE'S CURRENT ORIENTATION..

                                // IF SMARTPHONE ORIENTATION IS AVAILABLE, USE IT. ELSE USE WEAR DEVICE ORIENTATION IF NOT NULL
                                orientation = LocationManagerFactory.getLocationManager().getOrientation();
                                // -1.0 marks an unavailable phone orientation. The watch value is
                                // tried next, then the phone's last orientation.
                                if (orientation == -1.0) {
                                    // SMARTPHONE'S ORIENTATION IS NULL. IF WEAROS's ORIENTATION IS AVAILABLE, USE IT
                                    if (map.get("orientation") != null) {
                                        orientation = (double) map.get("orientation");
                                        GLog.i("WearCommunicator", "(Trail or record on) Using wear's walking orientation");
                                    } else {
                                        // WEAR ORIENTATION IS ALSO NULL, THEN SMARTPHONE LAST ORIENTATION IS USED. NO OTHER SOLUTION
                                        orientation = LocationManagerFactory.getLocationManager().getLastOrientation();
                                        GLog.i("WearCommunicator", "(Trail or record on) Using smartphone's LAST walking orientation");
                                    }
                                } else {
                                    // SMARTPHONE'S ORIENTATION IS AVAILABLE. USE IT.
                                    GLog.i("WearCommunicator", "(Trail or record on) Using smartphone's CURRENT walking orientation");
                                }

                            } else {
                                // IF SMARTPHONE ORIENTATION IS NOT NULL, USE IT, ELSE, TRY TO USE WEAR DEVICE ORIENTATION

                                if (map.get("orientation") != null) {
                                    orientation = LocationManagerFactory.getLocationManager().getOrientation();
                                    if (orientation == -1.0) {
                                        orientation = (double) map.get("orientation");
                                        GLog.i("WearCommunicator", "(Trail and record off) Using wear's walking orientation");
                                    } else {
                                        GLog.i("WearCommunicator", "(Trail and record off) Using smartphone's CURRENT walking orientation");
                                    }
                                } else {
                                    orientation = LocationManagerFactory.getLocationManager().getLastOrientation();
                                    GLog.i("WearCommunicator", "(Trail and record off and wear orientation null) Using smartphone's CURRENT walking orientation");
                                }
                            }
                        } else {
                            // NORTH-UP MAP: NO ROTATION
                            orientation = 0.0;
                        }

                        try {
                            // Location takes latitude first, then longitude, which is the reverse
                            // of how they are read from the map above.
                            Bitmap mapBitmap = StaticMapGenerator.generateStaticMap(size, new Location(latitude, longitude), zoom, orientation, trail_trace, record_trace);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // The bitmap goes out as JPEG bytes at quality 70 under "map_bitmap".
                            mapBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
                            byte[] bitmapdata = bos.toByteArray();

                            // DRAW MAP
                            response.put("map_bitmap", bitmapdata);
                            // The orientation actually chosen is returned, so the receiver gets
                            // the rotation applied to the image.
                            response.put("map_orientation", orientation);

                            WearableCommunicator.instance().sendEventAsync("DRAW_MAP_RESPONSE", response);
                            GLog.d("WearCommunicator", "On dessine la map !");
                        } catch (Exception e) {
                            // Any failure in map generation or encoding only prints the stack
                            // trace, and no DRAW_MAP_RESPONSE is sent.
                            e.printStackTrace();
                        }
                        break;
                    case "START_TRAIL":
                        // Tracking is started only when a trail is opened; otherwise the event is
                        // ignored.
                        if (GPSTrackerServiceController.instance().getSmartOpenedTrail() != null) {
                            GPSTrackerServiceController.instance().start();
                        }
                        break;
                    case "STOP_TRAIL":
                        GPSTrackerServiceController.instance().stop();
                        break;
                    case "START_RECORDER":
                        GLog.d("WearCommunicator", "Starting recorder from watch...");
                        // Prevents a second start while a recording is already running.
                        if (!RecordManager.isRecording()) {
                            // Precondition: "category_id" must be an Integer. -1 means no category
                            // and leads to a plain record.
                            int categoryId = (int) map.get("category_id");
                            FitnessProvider fitnessProvider = PlatformSpecificUtils.getFitnessProvider();
                            // A workout is built only when there is both a category and a fitness
                            // provider; otherwise the plain record is started.
                            if (categoryId != -1 && fitnessProvider != null) {
                                Category category = new Category();
                                category.setID(categoryId);

                                // Set workout name
                                String activityType;
                                // The category ID only selects the label resource, for example 200
                                // selects word_fitness_activity_cycling. Any unlisted ID uses
                                // word_fitness_activity_other.
                                switch (categoryId) {
                                    case 103:
                                        activityType = App.getGlobalResources().getString(R.string.word_fitness_activity_running);
                                        break;
                                    case 200:
                                        activityType = App.getGlobalResources().getString(R.string.word_fitness_activity_cycling);
                                        break;
                                    case 300:
                                        activityType = App.getGlobalResources().getString(R.string.word_fitness_activity_horsing);
                                        break;
                                    case 100:
                                        activityType = App.getGlobalResources().getString(R.string.word_fitness_activity_hiking);
                                        break;
                                    case 500:
                                        activityType = App.getGlobalResources().getString(R.string.word_fitness_activity_skiing);
                                        break;
                                    default:
                                        activityType = App.getGlobalResources().getString(R.string.word_fitness_activity_other);
                                        break;
                                }
                                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
                                String currentDate = dateFormat.format(new Date());
                                // The name is built as "<activity label> <word_of> <full localized
                                // date>" in the device's default locale.
                                String workoutName = activityType + " " + App.getGlobalResources().getString(R.string.word_of) + " " + currentDate;

                                GLVWorkout workout = new GLVWorkout(workoutName, fitnessProvider.getActivityFromSityTrailCategory(category), "SityTrail workout");
                                // This start runs on the current thread, while the plain start in
                                // the else branch is posted to the main looper.
                                GPSRecorderServiceController.instance().start(workout);
                            } else {
                                // No fitness activity or provider: start a plain record on the main thread
                                new Handler(Looper.getMainLooper()).post(() -> GPSRecorderServiceController.instance().start());
                            }
                        } else {
                            GLog.d("WearCommunicator", "Recorder was already started !");
                        }
                        break;
                    case "PAUSE_RECORDER":
                        GLog.d("WearCommunicator", "Pausing recorder from watch...");
                        // The pause is posted to the main looper, and the service is looked up
                        // only when the runnable executes.
                        if (RecordManager.isRecording()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    GPSRecorderService recorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
                                    recorderService.pauseRecord();
                                }
                            });
                        } else {
                            GLog.d("WearCommunicator", "Recorder was already paused !");
                        }
                        break;
                    case "RESUME_RECORDER":
                        GLog.d("WearCommunicator", "Pausing recorder from watch...");
                        // The resume is posted unconditionally. The runnable checks that the
                        // service exists and that its record is paused, so resuming a running
                        // record does nothing.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                GPSRecorderService recorderService = (GPSRecorderService) ServiceRunner.getRunner(GPSRecorderService.class).getService();
                                if (recorderService != null && recorderService.getRecord().isPaused()) {
                                    recorderService.resumeRecord();
                                }
                            }
                        });
                        break;
                    case "MODIFY_PREFERENCE":
                        String pref = (String) map.get("preference");
                        // Only these four boolean keys can be written from the watch; any other
                        // preference name is ignored. "preference" must be present, because a
                        // switch on a null String throws.
                        switch (pref) {
                            case "app.navigation.autoVoice":
                            case "app.watch.voice_enabled":
                            case "app.watch.phone_voice_enabled":
                            case "app.watch.vibrations_enabled":
                                // Precondition: "value" must be a Boolean.
                                boolean value = (boolean) map.get("value");
                                App.getPreferences().putBoolean(pref, value);
                                break;
                        }
                        break;

                    case "FITNESS_ENABLED_REQUEST":
                        FitnessProvider fitnessProvider2 = PlatformSpecificUtils.getFitnessProvider();
                        HashMap<String, Object> respMap = new HashMap<>();
                        // Reports true only when a provider exists and it both has its permissions
                        // and is logged in.
                        boolean result = (fitnessProvider2 != null && fitnessProvider2.hasPermissionsAndIsLoggedIn());
                        respMap.put("fitness_enabled", result);
                        WearableCommunicator.instance().sendEventAsync("FITNESS_ENABLED_RESPONSE", respMap);
                        break;
                    case "RUN_DIRECTION_SYNTHESIS":
                        // Run the direction synthesis
                        GPSTrackerService trackerService = (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();
                        // Does nothing if the tracker service is not running.
                        if (trackerService != null) {
                            trackerService.runSynthesis();
                        }
                        break;
                    case "SMARTPHONE_APP_AVAILABILITY_REQUEST":
                        // A reply is sent only once app.logic.appReady is true; before that the
                        // request gets no answer at all. The reply carries a null payload.
                        if (App.getPreferences().getBoolean("app.logic.appReady", false)) {
                            WearableCommunicator.instance().sendEventAsync("SMARTPHONE_APP_AVAILABILITY_RESPONSE", null);
                        }
                        break;
                }
            }
        }
    }
}

/*
 * Builds one display object per measure slot named in the measure preferences, each rendering a
 * live value and its unit label as text or as a graph. The constructor runs buildDisplays, which
 * asks buildDisplay for a display per slot and keeps the displays and their refresh priorities in
 * two lists that share slot indices. Text displays compute their values only when getValue is
 * called, reading the record's latest stored measures, the record's location recorder, or a
 * location manager, which is the factory's global one when no record is set. getElementsToUpdate
 * maps a refresh priority to the slot positions that carry it, and updateDisplayAtPos swaps a
 * single slot while keeping the preferences and both lists aligned. Missing data is shown as
 * "---", or as "?" for the remaining-time estimate.
 */
package com.belveria.data.measure;

import android.content.Context;
import android.net.Uri;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DistanceFormatter;
import com.fenvelin.libs.format.DurationFormatter;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.maps.DenivInfo;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.UTMCoordinate;
import com.fenvelin.libs.projection.UTMProjection;
import com.fenvelin.libs.recorder.DenivInfoImpl;
import com.fenvelin.libs.recorder.LocationRecorder;
import com.fenvelin.libs.recorder.Measure;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.belveria.entities.Trails;
import com.belveria.data.Record;
import com.belveria.data.managers.RecordManager;
import com.belveria.location.DtmUtils;
import com.belveria.location.LocationManagerFactory;
import com.belveria.location.TrailFollowingCheckerV2;
import com.belveria.service.GPSTrackerService;
import com.belveria.ui.screens.SettingsActivity;
import com.belveria.utils.AppUriBuilder;
import com.belveria.utils.AppUriResolver;
import com.belveria.utils.DistanceFormatterFactory;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MeasureDisplayer {

    /**
     * Five minutes written as milliseconds (5 × 60 × 1000 = 300000). It is passed as the third
     * argument of every GraphDisplay this class creates.
     */
    private static final long DEFAULT_TIME_AREA = 5 * 60 * 1000;

    /**
     * May be null. With no record, graph requests are turned into text displays, and each text
     * display either falls back to the global location manager or shows "---".
     */
    private Record mRecord;
    /**
     * Source of the ordered list of measures to show, and the place where updateDisplayAtPos
     * stores a changed slot.
     */
    private MeasurePreferences mPrefs;

    /**
     * Slot-ordered displays. The index of a display here is the position reported by
     * getElementsToUpdate and expected by updateDisplayAtPos.
     */
    private List<ObjectDisplay> mDisplays;
    /**
     * Priority of the display at the same index in mDisplays, cached so that getElementsToUpdate
     * can filter slots without touching the display objects. Every method that changes one list
     * changes the other at the same index.
     */
    private List<Integer> mPriorities;

    /**
     * Loads the measure preferences through MeasurePreferences.fromPreferences and then runs the
     * full constructor.
     */
    public MeasureDisplayer(Record record) {
        this(record, MeasurePreferences.fromPreferences());
    }

    /**
     * The displays are built at once, so getDisplays returns a filled list as soon as construction
     * ends.
     */
    public MeasureDisplayer(Record record, MeasurePreferences prefs) {
        mRecord = record;
        mPrefs = prefs;

        buildDisplays();

    }

    /**
     * Builds new lists and assigns them only after the loop ends, replacing both fields together.
     * A list reference obtained earlier from getDisplays keeps pointing at the old list and will
     * not see the new displays.
     */
    public void buildDisplays() {
        List<ObjectDisplay> displays = new ArrayList<>();
        List<Integer> priorities = new ArrayList<>();
        List<MeasureInfo> measures = mPrefs.getMeasures(999);
        ObjectDisplay display;

        // Each preference entry yields exactly one display and one priority, appended in the same
        // step, which keeps the two lists index-aligned.
        for(int i = 0; i < measures.size(); i++) {
            display = buildDisplay(measures.get(i).getMeasure(), measures.get(i).getDisplayType());
            displays.add(display);
            priorities.add(display.getPriority());
        }

        mDisplays = displays;
        mPriorities = priorities;
    }

    /**
     * Picks the display for one measure key. The display type chooses graph or text first, and for
     * text the key picks a dedicated anonymous TextDisplay, or a generic one that shows the stored
     * value as is. Each branch sets its refresh priority: 0 for duration and remaining time, 1 for
     * graphs, instant speed, pace, position, altitude and elevation-range keys, and 2 for
     * distances, average, maximum and uphill speed, calories, slope and the unsupported-type
     * fallback.
     */
    public ObjectDisplay buildDisplay(final String measure, DisplayType displayType) {
        ObjectDisplay display;

        // Read once per build and captured by the anonymous classes, so later changes to the unit
        // preference only affect unit labels after the display is rebuilt. Distance and speed
        // labels treat any value other than "imperial" or "nautical" as metric. Altitude labels
        // return "m" only for exactly "metric".
        String metricType = App.getPreferences().getString("app.display.measureUnits", "metric");

        // A graph reads the record's database, so without a record the request is downgraded to
        // text here, before the branch below could dereference mRecord.
        if(mRecord == null) {
            displayType = DisplayType.TextDisplay;
        }

        if(displayType == DisplayType.GraphDisplay) {
            display = new GraphDisplay(measure, mRecord.getDatabase(), DEFAULT_TIME_AREA);
            display.setPriority(1);
        } else if(displayType == DisplayType.TextDisplay) {

            // The registered distance is read from the record's latest "distance.registered"
            // measure, which must hold a Double. It is truncated to a whole number before
            // formatting, so 1234.9 becomes 1234.
            if (measure.equals("distance.registered")) {
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        if (mRecord == null) return "---";

                        // A new formatter is created on every call. Its unit suffix is turned off
                        // because getUnit supplies the label separately.
                        DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(5);
                        formatter.setUnitDisplay(false);

                        Measure m = mRecord.getDatabase().getLastMeasure("distance.registered");

                        if(m == null) return "---";

                        Double value = (Double)m.getValue();

                        return formatter.format(value.longValue());


                    }

                    @Override
                    public String getUnit() {

                        if (metricType.equals("imperial")) {
                            return "mi";
                        } else if (metricType.equals("nautical")) {
                            return "Nm";
                        } else {
                            return "Km";
                        }
                    }
                };
                display.setPriority(2);
            } else if (measure.equals("distance.3d")) {
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        if (mRecord == null) return "---";

                        DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(5);
                        formatter.setUnitDisplay(false);

                        Measure m = mRecord.getDatabase().getLastMeasure("distance.3d");

                        if(m == null) return "---";

                        Double value = (Double)m.getValue();

                        return formatter.format(value.longValue());


                    }

                    @Override
                    public String getUnit() {

                        if (metricType.equals("imperial")) {
                            return "mi";
                        } else if (metricType.equals("nautical")) {
                            return "Nm";
                        } else {
                            return "Km";
                        }
                    }
                };
                display.setPriority(2);
            } else if (measure.equals("custom.distance.kmEffort")) {
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        if (mRecord == null) return "---";

                        LocationRecorder locationRec = RecordManager.instance().getLocationRecorderForRecord(mRecord);
                        // instanceof is also false for a null recorder, so a record with no
                        // recorder shows "---" instead of failing.
                        if(!(locationRec instanceof DenivInfoImpl)) return "---";

                        Measure m = mRecord.getDatabase().getLastMeasure("distance.registered");
                        if(m == null) return "---";

                        DenivInfo denivInfo = ( (DenivInfoImpl) locationRec).getDenivInfo();
                        if(denivInfo == null) return "---";
                        Double posden = denivInfo.getPosden();
                        if(posden == null) return "---";
                        Double negden = denivInfo.getNegden();
                        if(negden == null) return "---";
                        double distance = (Double) m.getValue();




                        // The result is truncated to a whole number before formatting, like the
                        // plain distances.
                        double kmEffort = Trails.getMetersEffort(distance,posden, negden);

                        DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(5);
                        formatter.setUnitDisplay(false);

                        return formatter.format((long) kmEffort);

                    }

                    @Override
                    public String getUnit() {

                        if (metricType.equals("imperial")) {
                            return "mi";
                        } else if (metricType.equals("nautical")) {
                            return "Nm";
                        } else {
                            return "Km";
                        }
                    }
                };
                display.setPriority(2);
            } else if (measure.equals("duration")) {
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        if (mRecord == null) return "---";

                        Measure durationMeasure = mRecord.getDatabase().getLastMeasure("duration");
                        if(durationMeasure == null) return "---";

                        if(mRecord != null && !mRecord.isRecording()) {

                            Long duration = (Long) durationMeasure.getValue();
                            // Formatting the millisecond count as a UTC time of day turns it into
                            // hours, minutes and seconds with no local offset. For example,
                            // 3,725,000 ms gives "01:02:05".
                            DateFormat df = new SimpleDateFormat("HH:mm:ss");
                            df.setTimeZone(TimeZone.getTimeZone("UTC"));
                            return df.format(duration);
                        } else {
                            if(mRecord != null && RecordManager.instance().isRecordCounterInPause(mRecord)) {

                                Long duration = (Long) durationMeasure.getValue();
                                DateFormat df = new SimpleDateFormat("HH:mm:ss");
                                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                return df.format(duration);
                            } else {
                                //Transform to hours format
                                long dateV1 = durationMeasure.getTime();
                                // While running, with a stored 3,600,000 ms measure taken 65,000
                                // ms ago, the display shows 3,665,000 ms, which is "01:01:05".
                                long dateV2 = System.currentTimeMillis();

                                // Math.abs guards against a measure timestamp slightly in the
                                // future.
                                long difference = Math.abs(dateV2 - dateV1);
                                long duration = (Long) durationMeasure.getValue() + difference;

                                DateFormat df = new SimpleDateFormat("HH:mm:ss");
                                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                return df.format(duration);
                            }
                        }
                    }

                    @Override
                    public String getUnit() {
                        return "";
                    }
                };
                display.setPriority(0);
            } else if (measure.equals("custom.time.remaining")) {
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        GLVLocationManager locationManager;

                        if(mRecord == null) {
                            locationManager = LocationManagerFactory.getLocationManager();
                        } else {
                            locationManager = mRecord.getLocationProvider();
                        }

                        // The trail follower lives in the running GPS tracker service, so without
                        // that service there is no remaining distance to use.
                        GPSTrackerService gpsTrackerService = (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();

                        if(gpsTrackerService == null) {
                            return "?";
                        }

                        TrailFollowingCheckerV2 trailFollower = gpsTrackerService.getTrailFollowingChecker();

                        if(trailFollower == null) {
                            return "?";
                        }

                        if(locationManager != null && locationManager.isStarted() && locationManager.isLocationValid()) {
                            double remainingDistance = trailFollower.getNavInfo().getRemainingDistance();
                            // getRemainingDistance is treated as metres here, and dividing by 1000
                            // gives kilometres to match the km/h speed.
                            remainingDistance = remainingDistance / 1000; //In Km

                            Double averageSpeed;
                            if(mRecord == null) {
                                // Without a record, the location manager's average speed is used
                                // unscaled, so it is taken to be km/h already.
                                averageSpeed = locationManager.getAverageSpeed();
                            } else {

                                Measure averageSpeedMeasure = mRecord.getDatabase().getLastMeasure("speed.average");
                                if(averageSpeedMeasure == null) {
                                    return "?";
                                }

                                averageSpeed = (Double) averageSpeedMeasure.getValue();
                                // The stored average is scaled by 3.6, the factor from metres per
                                // second to kilometres per hour, so it matches the kilometre
                                // distance.
                                averageSpeed = averageSpeed * 3.6;
                            }
                            // Speeds below 1, and NaN, show "?". This also avoids a division by
                            // zero and very large estimates while standing still.
                            if(Double.isNaN(averageSpeed) || averageSpeed < 1) {
                                return "?";
                            }

                            double timeRemaining = (remainingDistance / averageSpeed) * 3600;

                            DurationFormatter df = new DurationFormatter(2, Locale.getDefault());
                            // The cast drops fractional seconds before formatting.
                            return df.format((long) timeRemaining);

                        } else {
                            return "?";
                        }
                    }
                    @Override
                    public String getUnit() {
                        return "";
                    }
                };
                display.setPriority(0);
            } else if (measure.equals("custom.speed.instant")) {
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {

                        GLVLocationManager locationManager;
                        if(mRecord == null) {
                            locationManager = LocationManagerFactory.getLocationManager();

                        } else {
                            locationManager = mRecord.getLocationProvider();
                        }

                        double speed = locationManager.getSpeedKmh();
                        if(speed < 0) return "---";


                        DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(5);
                        formatter.setUnitDisplay(false);
                        // The km/h value times 1000 is handed to the distance formatter as if it
                        // were metres covered in an hour, so the formatter's unit conversion also
                        // applies to speed. For example, 12.5 km/h becomes 12500.
                        return formatter.format(new Double(speed*1000).longValue());



                    }

                    @Override
                    public String getUnit() {

                        if (metricType.equals("imperial")) {
                            return "Mph";
                        } else if (metricType.equals("nautical")) {
                            return "Nm/h";
                        } else {
                            return "Km/h";
                        }
                    }
                };
                display.setPriority(1);
            } else if (measure.equals("speed.average")) {
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        if (mRecord == null) {
                            double value = LocationManagerFactory.getLocationManager().getAverageSpeed() * 1000;

                            DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(5);
                            formatter.setUnitDisplay(false);
                            return formatter.format(new Double(value).longValue());

                        } else { //We get the info from the record.

                            Measure m = mRecord.getDatabase().getLastMeasure("speed.average");
                            if(m == null) {
                                return "---";
                            }

                            // The stored value can be boxed as either Integer or Double, and both
                            // are widened to double before scaling.
                            Object value = m.getValue();
                            double retVal;
                            if(value instanceof Integer) {
                                retVal = (Integer) value;
                            } else {
                                retVal = (Double) value;
                            }

                            // Converts the per-second value to per hour. For example, 1.5 gives
                            // 5400, which goes to the distance formatter like the other speeds.
                            retVal = retVal * 3600;

                            DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(5);
                            formatter.setUnitDisplay(false);
                            return formatter.format(new Double(retVal).longValue());
                        }

                    }

                    @Override
                    public String getUnit() {
                        if (metricType.equals("imperial")) {
                            return "Mph";
                        } else if (metricType.equals("nautical")) {
                            return "Nm/h";
                        } else {
                            return "Km/h";
                        }
                    }
                };
                display.setPriority(2);
            } else if (measure.equals("custom.speed.pace")) {
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        double avgSpeed;
                        if (mRecord == null) {
                            avgSpeed = LocationManagerFactory.getLocationManager().getAverageSpeed();
                            // The NaN check applies only to the global manager's value. The stored
                            // value goes straight to the sentinel check below.
                            if(Double.isNaN(avgSpeed)) return "---";
                            avgSpeed = avgSpeed / 3.6;

                        } else { //We get the info from the record.

                            Measure m = mRecord.getDatabase().getLastMeasure("speed.average");
                            if(m == null) {
                                return "---";
                            }

                            Object value = m.getValue();
                            if(value instanceof Integer) {
                                avgSpeed = (Integer) value;
                            } else {
                                avgSpeed = (Double) value;
                            }
                        }

                        // -1 is treated as "no speed available". A speed of zero has no pace
                        // and also shows "---".
                        if(avgSpeed == -1 || avgSpeed == 0) return "---";

                        // 3600 / (v × 3.6) simplifies to 1000 / v, the seconds needed for one km
                        // at v m/s. For example, v = 2.5 gives 3600 / 9 = 400 seconds. The int
                        // cast truncates.
                        int secs = (int) (3600 / (avgSpeed * 3600/1000));

                        int mins = secs / 60;
                        int remainderSecs = secs % 60;
                        // 400 seconds splits into 6 minutes and 40 seconds with 0 hours, and the
                        // padding below renders it as "00:06:40".
                        int hours = mins / 60;
                        int remainderMins = mins % 60;

                        // Each field under 10 gets a leading zero, so every part has at least two
                        // digits.
                        return ""+(((hours<10) ? "0"+hours : hours) +":"+ ((remainderMins<10) ? "0"+remainderMins : remainderMins) +":"+ ((remainderSecs<10)?"0"+remainderSecs:remainderSecs));
                    }

                    @Override
                    public String getUnit() {
                        return "t/km";
                    }
                };
                display.setPriority(1);
            } else if (measure.equals("speed.max")) {
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        if (mRecord == null) {
                            return "---";

                        } else { //We get the info from the record.

                            Measure m = mRecord.getDatabase().getLastMeasure("speed.max");
                            if(m == null) return "---";


                            Double value = (Double) m.getValue();


                            value = value * 3600;

                            DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(5);
                            formatter.setUnitDisplay(false);
                            return formatter.format(new Double(value).longValue());
                        }

                    }

                    @Override
                    public String getUnit() {
                        if (metricType.equals("imperial")) {
                            return "Mph";
                        } else if (metricType.equals("nautical")) {
                            return "Nm/h";
                        } else {
                            return "Km/h";
                        }
                    }
                };
                display.setPriority(2);
            } else if (measure.equals("speed.uphill")) {
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        if (mRecord == null) {
                            return "---";

                        } else { //We get the info from the record.

                            Measure m = mRecord.getDatabase().getLastMeasure("speed.uphill");
                            if(m == null) return "---";


                            Double value = (Double) m.getValue();


                            value = value * 60*60; //In meters/hour.

                            DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(3);
                            formatter.setUnitDisplay(false);
                            return formatter.format(value.longValue());
                        }

                    }

                    @Override
                    public String getUnit() {
                        if (metricType.equals("imperial")) {
                            return "Yph";
                        } else if (metricType.equals("nautical")) {
                            return "m/h";
                        } else {
                            return "m/h";
                        }
                    }
                };
                display.setPriority(2);
            } else if (measure.equals("custom.position.latitude")) {
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        GLVLocationManager locationManager;
                        if (mRecord == null) {
                            locationManager = LocationManagerFactory.getLocationManager();
                        } else { //We get the info from the record.
                            locationManager = mRecord.getLocationProvider();
                        }

                        if(!locationManager.isLocationValid()) return "---";

                        // Uses the default-locale number format, so decimal and grouping
                        // separators follow the device locale. At most four decimals are kept with
                        // the format's default half-even rounding, so 41.38791 shows as "41.3879"
                        // in an English locale.
                        NumberFormat formatter = DecimalFormat.getInstance();
                        formatter.setMaximumFractionDigits(4);
                        formatter.setMinimumFractionDigits(0);


                        return formatter.format(locationManager.getLatitude());
                    }

                    @Override
                    public String getUnit() {
                        return "°";
                    }
                };
                display.setPriority(1);
            } else if (measure.equals("custom.position.longitude")) {
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        GLVLocationManager locationManager;
                        if (mRecord == null) {
                            locationManager = LocationManagerFactory.getLocationManager();
                        } else { //We get the info from the record.
                            locationManager = mRecord.getLocationProvider();
                        }

                        if(!locationManager.isLocationValid()) return "---";

                        NumberFormat formatter = DecimalFormat.getInstance();
                        formatter.setMaximumFractionDigits(4);
                        formatter.setMinimumFractionDigits(0);


                        return formatter.format(locationManager.getLongitude());

                    }

                    @Override
                    public String getUnit() {
                        return "°";
                    }
                };
                display.setPriority(1);
            } else if (measure.equals("custom.position.smartAltitude")) {
                //This object gets the altitude from a DEM file if can and if not, it gets altitude from GPS device.
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {

                        // Read on every call, so switching this preference takes effect at the
                        // next refresh without rebuilding the display. The default is false, which
                        // means the elevation model is tried first.
                        boolean preferGPSAltitude = App.getPreferences().getBoolean("app.display.preferGPSElevation", false);

                        GLVLocationManager locationManager;
                        if (mRecord == null) {
                            locationManager = LocationManagerFactory.getLocationManager();
                        } else { //We get the info from the record.
                            locationManager = mRecord.getLocationProvider();
                        }

                        // An invalid fix shows "---" before any elevation lookup is attempted.
                        if(!locationManager.isLocationValid()) return "---";

                        DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(3);
                        formatter.setUnitDisplay(false);

                        double elevation;

                        if(preferGPSAltitude) {
                            // The GPS altitude is truncated to whole units here and is cast to
                            // long again when formatted.
                            elevation = (long) locationManager.getAltitude();
                        } else {
                            //Use DEM!
                            double lat = locationManager.getLatitude();
                            double lon = locationManager.getLongitude();

                            // The elevation model is queried at the current fix. This reader
                            // reports a missing value as NaN or as Double.MIN_VALUE, and both
                            // cases trigger the GPS fallback.
                            double el = DtmUtils.getHgtReader().getElevationFromHgt(lat, lon);

                            //If the DEM can retrieve the altitude, use it... Otherwise, the location altitude will be used.
                            if(Double.isNaN(el) || el == Double.MIN_VALUE) {
                                el = locationManager.getAltitude();
                            }
                            elevation = el;
                        }

                        return formatter.format((long) elevation);
                    }

                    @Override
                    public String getUnit() {
                        if (metricType.equals("metric")) {
                            return "m";
                        } else {
                            return "mi";
                        }
                    }
                };
                display.setPriority(1);

            } else if (measure.equals("custom.position.altitude")) {
                // Raw altitude from the location manager, with no elevation-model lookup,
                // truncated to whole units before formatting.
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        GLVLocationManager locationManager;
                        if (mRecord == null) {
                            locationManager = LocationManagerFactory.getLocationManager();
                        } else { //We get the info from the record.
                            locationManager = mRecord.getLocationProvider();
                        }

                        if(!locationManager.isLocationValid()) return "---";

                        DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(4);
                        formatter.setUnitDisplay(false);

                        double elev = (long) locationManager.getAltitude();
                        return formatter.format((long) elev);
                    }

                    @Override
                    public String getUnit() {
                        if (metricType.equals("metric")) {
                            return "m";
                        } else {
                            return "mi";
                        }
                    }
                };
                display.setPriority(1);
            } else if (measure.equals("custom.position.dtm")) {
                // Elevation-model value only. A NaN from the reader shows "---", with no fallback
                // to the GPS altitude.
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        GLVLocationManager locationManager;
                        if (mRecord == null) {
                            locationManager = LocationManagerFactory.getLocationManager();
                        } else { //We get the info from the record.
                            locationManager = mRecord.getLocationProvider();
                        }

                        if(!locationManager.isLocationValid()) return "---";

                        double lat = locationManager.getLatitude();
                        double lon = locationManager.getLongitude();

                        final double elevation = DtmUtils.getHgtReader().getElevationFromHgt(lat, lon);


                        DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(4);
                        formatter.setUnitDisplay(false);

                        // The formatter is built before this check, so a NaN elevation still
                        // creates one and then discards it.
                        if(Double.isNaN(elevation)) return "---";

                        return formatter.format((long) elevation);
                    }

                    @Override
                    public String getUnit() {
                        if (metricType.equals("metric")) {
                            return "m";
                        } else {
                            return "mi";
                        }
                    }
                };
                display.setPriority(1);

            } else if (measure.equals("custom.position.orientation")) {
                // Heading from the location manager. A negative orientation means none is
                // available and shows "---".
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        GLVLocationManager locationManager;
                        if (mRecord == null) {
                            locationManager = LocationManagerFactory.getLocationManager();
                        } else { //We get the info from the record.
                            locationManager = mRecord.getLocationProvider();
                        }

                        if(!locationManager.isLocationValid()) return "---";
                        if (locationManager.getOrientation() < 0) return "---";

                        // No decimals are kept, and the default half-even rounding applies, so
                        // 359.6 shows as "360".
                        NumberFormat formatter = DecimalFormat.getInstance();
                        formatter.setMaximumFractionDigits(0);

                        return formatter.format(locationManager.getOrientation());

                    }

                    @Override
                    public String getUnit() {
                        return "°";
                    }
                };
                display.setPriority(1);
            } else if (measure.equals("custom.position.accuracyH")) {
                // Horizontal accuracy reported by the location manager, truncated to whole units
                // before formatting.
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        GLVLocationManager locationManager;
                        if (mRecord == null) {
                            locationManager = LocationManagerFactory.getLocationManager();
                        } else { //We get the info from the record.
                            locationManager = mRecord.getLocationProvider();
                        }

                        if(!locationManager.isLocationValid()) return "---";

                        DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(4);
                        formatter.setUnitDisplay(false);


                        return formatter.format((long) locationManager.getAccuracy());
                    }

                    @Override
                    public String getUnit() {
                        if (metricType.equals("metric")) {
                            return "m";
                        } else {
                            return "mi";
                        }
                    }
                };
                display.setPriority(1);
            } else if (measure.equals("custom.calories.burnt")) {
                // Calorie estimate as kilometres times body weight. For example, 5000 m with the
                // default weight of 70 gives 5 × 70 = 350. It uses TextWithSettingsDisplay, so the
                // display can also open the health settings where the weight is entered.
                display = new TextWithSettingsDisplay(measure) {
                    @Override
                    public String getValue() {

                        if(mRecord == null) return "---";
                        // The weight preference is read on every call. Both a missing and an empty
                        // value become "70". Any other non-numeric text makes Float.parseFloat
                        // throw NumberFormatException.
                        String weightStr = App.getPreferences().getString("app.user.health.weight", "70");

                        if(weightStr.equals("")) weightStr = "70";
                        float weight = Float.parseFloat(weightStr);

                        Measure distanceMeas = mRecord.getDatabase().getLastMeasure("distance.registered");
                        if(distanceMeas == null) return "---";

                        double distance = (Double) distanceMeas.getValue();

                        double calories = ((distance/1000) * weight); //Rough estimation...

                        NumberFormat formatter = DecimalFormat.getInstance();
                        // Rounds to a whole number of kCal using the default locale's grouping.
                        formatter.setMaximumFractionDigits(0);
                        formatter.setMinimumFractionDigits(0);


                        return formatter.format(calories);
                    }

                    @Override
                    public String getUnit() {
                        return "kCal";
                    }

                    @Override
                    public void goToSettings(Context context) {

                        // Builds an in-app URI that points at the settings screen with the health
                        // preference fragment as its object. AppUriResolver then opens it using
                        // the caller's context.
                        Uri uri = new AppUriBuilder()
                                .screen("settings")
                                .object(SettingsActivity.DataHealthPreferenceFragment.class.getName())
                                .build();

                        AppUriResolver resolver = new AppUriResolver(uri);
                        resolver.exec(context);
                    }
                };
                display.setPriority(2);
            } else if (measure.equals("custom.height.min")) {
                // Lowest altitude from the record's elevation summary. This requires a recorder
                // that implements DenivInfoImpl, and any missing link in that chain shows "---".
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        if (mRecord == null) return "---";

                        LocationRecorder locationRec = RecordManager.instance().getLocationRecorderForRecord(mRecord);
                        if(!(locationRec instanceof DenivInfoImpl)) return "---";

                        DenivInfo denivInfo = ( (DenivInfoImpl) locationRec).getDenivInfo();
                        if(denivInfo == null) return "---";
                        Double minalt = denivInfo.getMinalt();
                        if(minalt == null) return "---";
                        double dMinalt = minalt;

                        DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(4);
                        formatter.setUnitDisplay(false);

                        // The minimum is truncated toward zero, so 312.8 shows as 312.
                        return formatter.format((long) dMinalt);

                    }

                    @Override
                    public String getUnit() {
                        if (metricType.equals("metric")) {
                            return "m";
                        } else {
                            return "mi";
                        }
                    }
                };
                display.setPriority(1);
            } else if (measure.equals("custom.height.max")) {
                // Highest altitude, taken through the same recorder and elevation-summary path as
                // the minimum.
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        if (mRecord == null) return "---";

                        LocationRecorder locationRec = RecordManager.instance().getLocationRecorderForRecord(mRecord);
                        if(!(locationRec instanceof DenivInfoImpl)) return "---";

                        DenivInfo denivInfo = ( (DenivInfoImpl) locationRec).getDenivInfo();
                        if(denivInfo == null) return "---";
                        Double maxalt = denivInfo.getMaxalt();
                        if(maxalt == null) return "---";
                        double dMaxalt = maxalt;

                        DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(4);
                        formatter.setUnitDisplay(false);

                        return formatter.format((long) dMaxalt);

                    }

                    @Override
                    public String getUnit() {
                        if (metricType.equals("metric")) {
                            return "m";
                        } else {
                            return "mi";
                        }
                    }
                };
                display.setPriority(1);
            } else if (measure.equals("custom.height.downhill")) {
                // Accumulated descent from the elevation summary's negative total, truncated
                // before formatting.
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        if (mRecord == null) return "---";

                        LocationRecorder locationRec = RecordManager.instance().getLocationRecorderForRecord(mRecord);
                        if(!(locationRec instanceof DenivInfoImpl)) return "---";

                        DenivInfo denivInfo = ( (DenivInfoImpl) locationRec).getDenivInfo();
                        if(denivInfo == null) return "---";
                        Double negden = denivInfo.getNegden();
                        if(negden == null) return "---";
                        double dNegden = negden;

                        DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(4);
                        formatter.setUnitDisplay(false);

                        return formatter.format((long) dNegden);

                    }

                    @Override
                    public String getUnit() {
                        if (metricType.equals("metric")) {
                            return "m";
                        } else {
                            return "mi";
                        }
                    }
                };
                display.setPriority(1);
            } else if (measure.equals("custom.height.uphill")) {
                // Accumulated climb from the elevation summary's positive total. It is the same
                // value the effort distance feeds to Trails.getMetersEffort.
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        if (mRecord == null) return "---";

                        LocationRecorder locationRec = RecordManager.instance().getLocationRecorderForRecord(mRecord);
                        if(!(locationRec instanceof DenivInfoImpl)) return "---";

                        DenivInfo denivInfo = ( (DenivInfoImpl) locationRec).getDenivInfo();
                        if(denivInfo == null) return "---";
                        Double posden = denivInfo.getPosden();
                        if(posden == null) return "---";
                        double dPosden = posden;

                        DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(4);
                        formatter.setUnitDisplay(false);

                        return formatter.format((long) dPosden);

                    }

                    @Override
                    public String getUnit() {
                        if (metricType.equals("metric")) {
                            return "m";
                        } else {
                            return "mi";
                        }
                    }
                };
                display.setPriority(1);
            } else if (measure.equals("custom.height.total")) {
                // Combined elevation total from the summary's getTotalden, truncated before
                // formatting.
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        if (mRecord == null) return "---";

                        LocationRecorder locationRec = RecordManager.instance().getLocationRecorderForRecord(mRecord);
                        if(!(locationRec instanceof DenivInfoImpl)) return "---";

                        DenivInfo denivInfo = ( (DenivInfoImpl) locationRec).getDenivInfo();
                        if(denivInfo == null) return "---";
                        Double totalDen = denivInfo.getTotalden();
                        if(totalDen == null) return "---";
                        double dTotalDen = totalDen;

                        DistanceFormatter formatter = DistanceFormatterFactory.getDistanceFormatter(4);
                        formatter.setUnitDisplay(false);

                        return formatter.format((long) dTotalDen);

                    }

                    @Override
                    public String getUnit() {
                        if (metricType.equals("metric")) {
                            return "m";
                        } else {
                            return "mi";
                        }
                    }
                };
                display.setPriority(1);
            } else if (measure.equals("custom.position.utmCoordinate")) {
                // Converts the current fix to UTM through UTMProjection. The local x holds the
                // latitude and y holds the longitude, in that order, as the Location is built.
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        GLVLocationManager locationManager;
                        if (mRecord == null) {
                            locationManager = LocationManagerFactory.getLocationManager();
                        } else { //We get the info from the record.
                            locationManager = mRecord.getLocationProvider();

                        }

                        if(!locationManager.isLocationValid()) return "---";

                        double x = locationManager.getLatitude();
                        double y = locationManager.getLongitude();

                        UTMCoordinate utmCoordinate = new UTMProjection().unproject(new Location(x, y), 0);

                        // Both UTM components are formatted with no decimals using the
                        // default-locale format.
                        NumberFormat formatter = NumberFormat.getInstance();
                        formatter.setMaximumFractionDigits(0);
                        formatter.setMinimumFractionDigits(0);


                        // The result takes the form x,y (Z<zone>), followed by S when the
                        // coordinate reports the southern hemisphere and N otherwise.
                        return ""+formatter.format(utmCoordinate.x)+","+ formatter.format(utmCoordinate.y) +" (Z"+utmCoordinate.zone+") "+ (utmCoordinate.inSouth ? "S" : "N");
                    }

                    @Override
                    public String getUnit() {
                            return "x,y (Z) H";
                    }
                };
                display.setPriority(1);
            } else if (measure.equals("height.slope")) {
                // Slope is read from the recorder's track writer, not from the record database
                // that most other displays use. A missing recorder, writer or measure shows "---".
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        if (mRecord == null) {
                            return "---";
                        } else {
                            LocationRecorder recorder = RecordManager.instance().getLocationRecorderForRecord(mRecord);
                            if(recorder == null || recorder.getTrackWriter() == null) return "---";
                            Measure m = recorder.getTrackWriter().getLastMeasure("height.slope");
                            if (m == null) return "---";
                            double value = (Double) m.getValue();

                            //Returned as a percentage
                            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
                            decimalFormat.setMinimumFractionDigits(0);
                            decimalFormat.setMaximumFractionDigits(2);

                            // The stored slope is a fraction, and ×100 turns it into a percentage
                            // with up to two decimals. For example, 0.0734 gives "7.34".
                            return decimalFormat.format(value*100);
                        }


                    }

                    @Override
                    public String getUnit() {
                        return "%";
                    }
                };
                display.setPriority(2);
            } else {
                // Fallback for any other measure key. It shows the record's latest value for that
                // exact key through toString, with no unit and no scaling.
                display = new TextDisplay(measure) {
                    @Override
                    public String getValue() {
                        if (mRecord == null) {
                            return "---";
                        } else {
                            Measure m = mRecord.getDatabase().getLastMeasure(measure);
                            if (m == null) return "---";
                            // A measure stored with a null value shows "---" instead of the string
                            // "null".
                            if (m.getValue() == null) return "---";
                            return m.getValue().toString();
                        }


                    }

                    @Override
                    public String getUnit() {
                        return "";
                    }
                };
                display.setPriority(1);
            }
        } else {
            // Reached for any display type that is neither graph nor text, including null, because
            // the checks above compare by identity. The display always shows "---".
            display = new TextDisplay(measure) {
                @Override
                public String getValue() {
                    return "---";
                }

                @Override
                public String getUnit() {
                    return "";
                }
            };
            display.setPriority(2);
        }


        return display;
    }

    public List<ObjectDisplay> getDisplays() {
        return mDisplays;
    }

    /**
     * Positions of all slots whose cached priority equals the argument, in ascending order, and an
     * empty array when none match. For example, priorities [0, 2, 1, 2] with priority 2 give [1,
     * 3].
     */
    public int[] getElementsToUpdate(int priority) {

            List<Integer> posToUpdate = new ArrayList<>();
            int pos = 0;
            for(Integer prio : mPriorities) {
                // The Integer is unboxed for the comparison with the int argument, so values are
                // compared, not references.
                if(prio == priority) {
                    posToUpdate.add(pos);
                }
                pos++;
            }

            //Transform to an array
            int[] retVal = new int[posToUpdate.size()];
            for(int i = 0; i < posToUpdate.size(); i++) {
                retVal[i] = posToUpdate.get(i);
            }


            return retVal;

    }

    /**
     * Persists the new measure for the slot first, then rebuilds that slot's display and updates
     * both lists at the same index. pos must be an existing index, because List.set throws
     * IndexOutOfBoundsException otherwise. If building the display throws, the preference change
     * has already been made. Returns pos unchanged.
     */
    public int updateDisplayAtPos(int pos, String measureName, DisplayType displayType) {
        mPrefs.setMeasure(pos, new MeasureInfo(measureName, displayType));
        ObjectDisplay newDisplay = buildDisplay(measureName, displayType);
        mDisplays.set(pos, newDisplay);
        mPriorities.set(pos, newDisplay.getPriority());
        return pos;
    }

    /**
     * Returns the preferences object held by this displayer, the same instance that
     * updateDisplayAtPos writes to.
     */
    public MeasurePreferences getPreferences() {
        return mPrefs;
    }
}

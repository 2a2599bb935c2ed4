/*
 * Models one GPS recording session. Its state, start time, algorithm, provider and free-form
 * properties are mirrored into a RecordDatabase opened under the record's name. All persistence
 * goes through one metadata map: the String constructor loads that map or seeds it with defaults,
 * and setState, putProperty and removeProperty each rewrite the whole map after changing memory.
 * buildTrail later reads the stored path and medias from the same database to produce a Trail.
 * Parceling carries only the name and the duration.
 */
package com.belveria.data;

import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.recorder.RecorderMedia;
import com.belveria.data.db.RecordDatabase;
import com.belveria.location.LocationManagerFactory;
import com.belveria.storage.StoragePaths;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Record implements Parcelable {

    /**
     * State codes are persisted as decimal strings under the "state" key, so changing these values
     * would misread records already stored.
     */
    public static final int STATE_EMPTY = 19;
    public static final int STATE_RECORDING = 20;
    public static final int STATE_PAUSED = 21;
    public static final int STATE_STOPPED = 22;
    public static final String LOCATION_PROVIDER_FUSED = "fused";
    public static final String LOCATION_PROVIDER_BASIC = "basic";
    public static final String ALGORITHM_OLD = "old";
    public static final String ALGORITHM_VERBOSE = "verbose";
    public static final String ALGORITHM_SITYTRAIL = "sitytrail";
    private String mName;
    /**
     * These are the defaults saved for a new database; restoreMetadata overwrites both with
     * whatever is stored, including null when a key is absent.
     */
    private String mAlgorithm = Record.ALGORITHM_SITYTRAIL;
    private String mLocationProvider = LOCATION_PROVIDER_FUSED;
    private long mDuration;
    private Date mStart;
    private int mState;
    /**
     * Opened lazily by getDatabase and then reused for the life of this object.
     */
    private RecordDatabase mDatabase;
    /**
     * Holds only user properties; the reserved keys start, state, algorithm and provider are added
     * at save time and filtered out at restore time.
     */
    private HashMap<String, String> mProperties = new HashMap<>();

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Restores just the name and duration written by writeToParcel, in that order; it never
     * touches the database, so state, start and properties keep their field defaults.
     */
    protected Record(Parcel in) {
        mName = in.readString();
        mDuration = in.readLong();
    }

    public static final Creator<Record> CREATOR = new Creator<Record>() {
        @Override
        public Record createFromParcel(Parcel in) {
            return new Record(in);
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };

    /**
     * Call this only with name of database already created: the record will fetch known properties (start, state)
     *
     * @param name
     */
    public Record(String name) {
        // mStart and mState are set before the lookup so that a new database stores the current
        // time and STATE_EMPTY as its defaults; for an existing database, stored values replace
        // them.
        mName = name;
        mState = STATE_EMPTY;
        mStart = new Date();
        Map<String, String> metadata = getDatabase().getMetadata();
        if (metadata.isEmpty()) {
            saveMetadata(); // default
        } else {
            restoreMetadata(metadata);
        }

    }
    // Location provider: basic or fused.
    public void setLocationProvider(String locationProviderName) {
        // Not persisted until the next setState, putProperty or removeProperty, because only those
        // call saveMetadata.
        mLocationProvider = locationProviderName;
    }

    public String getLocationProviderName() {
        // Falls back to fused when restoreMetadata loaded a record with no "provider" key.
        return mLocationProvider != null ? mLocationProvider : LOCATION_PROVIDER_FUSED;
    }

    public GLVLocationManager getLocationProvider() {
        // Returns whatever LocationManagerFactory supplies; the stored provider name is not
        // consulted here.
        return LocationManagerFactory.getLocationManager();
    }

    public boolean isPaused() {
        return mState == STATE_PAUSED;
    }

    public boolean isRecording() {
        return mState == STATE_RECORDING;
    }


    // Algorithm
    public String getAlgorithm() {
        return mAlgorithm;
    }

    public void setAlgorithm(String algorithm) {
        // Like setLocationProvider, this changes memory only; the value reaches the database with
        // the next metadata save.
        mAlgorithm = algorithm;
    }


    /**
     * State: empty, recording, paused, stopped
     *
     * @param state
     */
    public void setState(int state) {
        // Each state change rewrites the full metadata map, including the current algorithm,
        // provider and properties.
        mState = state;
        saveMetadata();
    }

    public int getState() {
        return mState;
    }

    public Date getStartDate() {
        return mStart;
    }

    /**
     * Supplementary properties (dynamically saved in db)
     *
     * @param name
     * @param value
     */
    public void putProperty(String name, String value) {
        mProperties.put(name, value);
        saveMetadata();
    }

    public void removeProperty(String name) {
        mProperties.remove(name);
        saveMetadata();
    }

    public String getProperty(String name) {
        return mProperties.get(name);
    }

    // DB
    public RecordDatabase getDatabase() {
        // The database is named after the record, so the name must be set before the first
        // database access.
        if (mDatabase == null) mDatabase = new RecordDatabase(App.getApplication(), getName(), null, 2);
        return mDatabase;
    }

    private void saveMetadata() {
        // Properties are copied first and the reserved keys after, so reserved values win on a
        // name clash; for example, a property "state"="x" is saved as the current mState.
        Map<String, String> all = new HashMap<String,String>();
        for (Entry<String,String> instance : mProperties.entrySet()) all.put(instance.getKey(), instance.getValue());
        // Stored as milliseconds text, which restoreMetadata reads back with Long.parseLong.
        if (mStart != null) all.put("start", "" + mStart.getTime());
        all.put("state", "" + mState);
        all.put("algorithm", mAlgorithm);
        all.put("provider", mLocationProvider);
        getDatabase().putMetadata(all);
    }

    private void restoreMetadata(Map<String, String> map) {
        // A missing start keeps the constructor's current time, and a missing state falls back to
        // STATE_EMPTY; malformed numbers throw NumberFormatException out of the constructor.
        if (map.get("start") != null) {
            mStart = new Date(Long.parseLong(map.get("start")));
        }
        if (map.get("state") != null) {
            mState = Integer.parseInt(map.get("state"));
        } else {
            mState = STATE_EMPTY;
        }
        mAlgorithm = map.get("algorithm");
        mLocationProvider = map.get("provider");
        mProperties = new HashMap<>();
        for (Entry<String, String> entry : map.entrySet()) {
            // Reserved keys are filtered with a substring test on the joined text, so any key that
            // occurs inside that text is left out of mProperties.
            if (!"start;state;algorithm;provider".contains(entry.getKey())) mProperties.put(entry.getKey(), entry.getValue());
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor: name, then duration.
        dest.writeString(mName);
        dest.writeLong(mDuration);
    }

    public Trail buildTrail() {
        // Build a trail from the recorded path and medias
        double distance = getDatabase().getLocationPath().getDistance();
        Trail trail = new Trail();
        // The cast truncates the fraction; for example, a distance of 1234.9 becomes 1234.
        trail.setDistance((long) distance);
        trail.setDetails(new TrailDetails());
        List<RecorderMedia> medias = getDatabase().getMedias();
        for (RecorderMedia media: medias) {
            Media rmedia = new Media();
            rmedia.setMimeType(media.getType());
            // Each media becomes a file URI built from the captured-photos directory plus the
            // stored filename.
            rmedia.setUrl(Uri.fromFile(new File(StoragePaths.getCapturedPhotosStoragePath() + File.separator + media.getFilename())).toString());
            if (media.getLocation() != null) {
                Location l = new Location("fenvelin");
                l.setLatitude(media.getLocation().getLatitude());
                l.setLongitude(media.getLocation().getLongitude());
                // An elevation of exactly -9999.0F is not copied, which leaves the Location
                // without an altitude.
                if (media.getLocation().getElevation() != -9999.0F) {
                    l.setAltitude(media.getLocation().getElevation());
                }
                rmedia.setLocation(l);
            }
            trail.getDetails().getMedia().add(rmedia);
        }
        return trail;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is by name alone, matching the one-database-per-name mapping in getDatabase;
        // hashCode uses the same key.
        if (obj instanceof Record) {
            Record cmp = (Record)obj;
            return getName().equals(cmp.getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}

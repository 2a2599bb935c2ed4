/*
 * Implements TrackWriter on top of RecordDatabase. Locations are stored only while the database is
 * not too big; otherwise the optional listener gets onOverflow instead of onUpdate. Measures are
 * written to and read back from the database by type and time. getAllLocations copies every point
 * of the database's location path into a new list.
 */
package com.belveria.location;

import com.fenvelin.libs.recorder.Measure;
import com.fenvelin.libs.recorder.TrackWriter;
import com.fenvelin.libs.tracking.GPSLocation;
import com.belveria.data.db.RecordDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseTrackWriter implements TrackWriter {
    private RecordDatabase mDatabase;
    /**
     * Optional; each notification is guarded by a null check, so it may stay unset.
     */
    private UpdateEventListener mListener;

    public DatabaseTrackWriter(RecordDatabase database) {
        mDatabase = database;
    }

    public RecordDatabase getDatabase() {
        return mDatabase;
    }

    public void setUpdateEventListener(UpdateEventListener listener) {
        mListener = listener;
    }

    @Override
    public void saveLocation(GPSLocation location, int flags) {
        // flag 256 forces storage even when the database is too big
        if (mDatabase.isTooBig() && flags != 256) {
            if (mListener != null)
                mListener.onOverflow();
        } else {
            mDatabase.storeLocation(location);
            if (mListener != null)
                mListener.onUpdate();
        }
    }

    @Override
    public void saveLocations(List<GPSLocation> locations, int flags) {
        // Unlike saveLocation, this ignores flags, so 256 does not bypass the size check. The size
        // is checked once before the loop, so an accepted batch is stored whole even if it pushes
        // the database past the limit, and a rejected batch is dropped whole.
        if (mDatabase.isTooBig()) {
            if (mListener != null)
                mListener.onOverflow();
        } else {
            for (GPSLocation location : locations) {
                mDatabase.storeLocation(location);
            }
            if (mListener != null)
                mListener.onUpdate();
        }
    }

    /**
     * The measure is stamped with the given time.
     */
    @Override
    public void saveMeasure(long time, String type, Object value, int flags) {
        mDatabase.storeMeasure(time, type, value);
    }

    @Override
    public void saveMeasure(String type, Measure value, int flags) {
        // Unwraps the Measure into its own time and value and delegates to the time-stamped
        // overload.
        saveMeasure(value.getTime(), type, value.getValue(), flags);
    }

    @Override
    public Measure getMeasure(long time, String type) {
        // Both time arguments are the same, so only an entry at exactly that time is looked up.
        // The map is read with the boxed long key, and a map without that key yields a Measure
        // with a null value.
        Map results = mDatabase.getMeasureOnTime(type, time, time);
        if (results == null) return null;
        return new Measure(time, results.get(time));
    }

    @Override
    public Measure getLastMeasure(String type) {
        return mDatabase.getLastMeasure(type);
    }

    @Override
    public ArrayList<GPSLocation> getAllLocations() {
        ArrayList<GPSLocation> toret = new ArrayList<>();
        // getLocationPath is called again on each iteration, and each point is cast to
        // GPSLocation.
        for (int i = 0; i < mDatabase.getLocationPath().getCountOfPoints(); i++) {
            toret.add((GPSLocation) mDatabase.getLocationPath().getLocationAtIndex(i));
        }
        return toret;
    }

    /**
     * Callback for saveLocation and saveLocations: onUpdate after storing, onOverflow when the
     * locations were rejected.
     */
    public interface UpdateEventListener {
        void onUpdate();

        void onOverflow();
    }
}

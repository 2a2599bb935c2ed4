/*
 * A sort description, made of a sort key plus a direction. It is checked against entity classes,
 * mapped to a drawable icon and turned into SortParams, and the local database gets the same
 * object as the API. The key, direction and locale are inherited fields, set by the constructors
 * or read from a Parcel. For proximity keys the params also carry the current reference location
 * as a point, so the result depends on LocationReference holding a location at the moment of the
 * call. The static instances at the end are shared sort presets.
 */
package com.belveria.data.api;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.api.SortInfo;
import com.fenvelin.libs.sityapi.sorting.SortParams;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.fenvelin.belveria.entities.Communities;
import com.fenvelin.belveria.entities.Folders;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.Reviews;
import com.fenvelin.belveria.entities.Trails;
import com.belveria.location.LocationReference;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

public class STSortInfo extends SortInfo
{

    public static final String WAY_ASC = "asc";
    public static final String WAY_DESC = "desc";

    /**
     * The constants are compared by value in isValidForObject and buildObjectForAPI, so an equal
     * string built elsewhere or read from a Parcel passes those checks.
     */
    public static final String BASIC_SORT_TYPE_NONE = "";
    public static final String BASIC_SORT_TYPE_ALPHABETIC_LOCALIZED = "alphabeticLocalized";
    public static final String BASIC_SORT_TYPE_ALPHABETIC = "alphabetic";
    public static final String BASIC_SORT_TYPE_PER_DATE = "creationDate";
    public static final String BASIC_SORT_TYPE_PER_PROXIMITY_LOCATION = "distanceLocation";
    public static final String BASIC_SORT_TYPE_PER_PROXIMITY_DEPART = "distanceDepart";
    /**
     * Elevation, amount and quality have no field mapping in buildObjectForAPI, so these strings
     * are sent to the server unchanged as field names.
     */
    public static final String BASIC_SORT_TYPE_PER_ELEVATION = "elevation";
    public static final String BASIC_SORT_TYPE_PER_LENGTH = "length";
    public static final String BASIC_SORT_TYPE_PER_MAIN_DIFFICULTY = "mainDifficulty";
    public static final String BASIC_SORT_TYPE_PER_MAIN_DURATION = "mainDuration";
    public static final String BASIC_SORT_TYPE_PER_AMOUNT = "amount";
    public static final String BASIC_SORT_TYPE_PER_RATING = "rating";
    public static final String BASIC_SORT_TYPE_PER_QUALITY = "quality";


    private static final int SINGLE_SORT_TYPE = 1;
    private static final int COMPLEX_SORT_TYPE = 10;


    public STSortInfo(String sort, String way)
    {
        super(sort, way);
    }

    /**
     * The direction is left to the parent's single-argument constructor.
     */
    public STSortInfo(String sort)
    {
        super(sort);
    }

    /**
     * Icon resource names are "ic_sorting_<kind>_<way>". For example, length with desc gives
     * "ic_sorting_length_desc". Any other sort (none, elevation, difficulty, duration, amount,
     * rating) has no icon and gives null.
     */
    @Override
    public Drawable getIcon()
    {
        int resid;
        String param;
        // Quality gets a fixed icon whatever the direction, so it skips the name building below.
        if (mSort.equals(BASIC_SORT_TYPE_PER_QUALITY)){
            resid = AndroidUtils.getResourceIdFromResourceName("ic_quality_index", R.drawable.class);
            return App.getGlobalResources().getDrawable(resid);
        }

        // Both proximity keys share the "distance" icon, both alphabetic keys share "alphabetic",
        // and the date key uses "datum".
        if (mSort.equals(BASIC_SORT_TYPE_PER_PROXIMITY_DEPART) || mSort.equals(BASIC_SORT_TYPE_PER_PROXIMITY_LOCATION)) {
            param = "distance";
        } else if (mSort.equals(BASIC_SORT_TYPE_ALPHABETIC_LOCALIZED) || mSort.equals(BASIC_SORT_TYPE_ALPHABETIC)) {
            param = "alphabetic";
        } else if (mSort.equals(BASIC_SORT_TYPE_PER_DATE)) {
            param = "datum";
        } else if (mSort.equals(BASIC_SORT_TYPE_PER_LENGTH)) {
            param = "length";
        } else if (mSort.equals(BASIC_SORT_TYPE_PER_QUALITY)) {
            param = "datum";
        } else {
            return null;
        }
        // mWay is inserted as is. For example, the date key with "asc" looks up
        // "ic_sorting_datum_asc".
        resid = AndroidUtils.getResourceIdFromResourceName("ic_sorting_" + param + "_" + mWay, R.drawable.class);
        return App.getGlobalResources().getDrawable(resid);
    }

    @Override
    public boolean isValidForObject(Class objectClass)
    {
        // Classes are compared by identity, so a subclass of an entity class falls through to the
        // last fallback, which accepts only the empty key.
        if (objectClass == Trails.class) {
            // Trails accept ten keys, including depart proximity, but not location proximity,
            // amount or plain alphabetic.
            if (mSort.equals(BASIC_SORT_TYPE_NONE) || 
                    mSort.equals(BASIC_SORT_TYPE_ALPHABETIC_LOCALIZED) || 
                    mSort.equals(BASIC_SORT_TYPE_PER_PROXIMITY_DEPART) || 
                    mSort.equals(BASIC_SORT_TYPE_PER_DATE) || 
                    mSort.equals(BASIC_SORT_TYPE_PER_ELEVATION) || 
                    mSort.equals(BASIC_SORT_TYPE_PER_LENGTH) || 
                    mSort.equals(BASIC_SORT_TYPE_PER_MAIN_DIFFICULTY) || 
                    mSort.equals(BASIC_SORT_TYPE_PER_MAIN_DURATION) || 
                    mSort.equals(BASIC_SORT_TYPE_PER_RATING) ||
                    mSort.equals(BASIC_SORT_TYPE_PER_QUALITY)
                    ) 
            {
                return true;
            }
            return false;
        }
        if (objectClass == Pois.class){
            // Points of interest accept location proximity but not depart proximity, and rating
            // but not length or quality.
            if (mSort.equals(BASIC_SORT_TYPE_NONE) || 
                    mSort.equals(BASIC_SORT_TYPE_ALPHABETIC_LOCALIZED) || 
                    mSort.equals(BASIC_SORT_TYPE_PER_PROXIMITY_LOCATION) || 
                    mSort.equals(BASIC_SORT_TYPE_PER_DATE) || 
                    mSort.equals(BASIC_SORT_TYPE_PER_RATING)
                    ) 
            {
                return true;
            }
            return false;
        }
        if (objectClass == Communities.class){
            // Communities accept the same keys as points of interest, except that amount replaces
            // rating.
            if (mSort.equals(BASIC_SORT_TYPE_NONE) || 
                    mSort.equals(BASIC_SORT_TYPE_ALPHABETIC_LOCALIZED) || 
                    mSort.equals(BASIC_SORT_TYPE_PER_PROXIMITY_LOCATION) || 
                    mSort.equals(BASIC_SORT_TYPE_PER_DATE) || 
                    mSort.equals(BASIC_SORT_TYPE_PER_AMOUNT)
                    ) 
            {
                return true;
            }
            return false;
        }
        if (objectClass == Folders.class) {
            // Folders accept only no sort or plain, non-localized alphabetic.
            if (mSort.equals(BASIC_SORT_TYPE_NONE) || 
                    mSort.equals(BASIC_SORT_TYPE_ALPHABETIC)
                    )
            {
                return true;
            }
            return false;
        }
        if (objectClass == Reviews.class) {
            // Reviews accept only the literal key "dateVote", which is none of the constants
            // above, so even the empty key is rejected.
            if (mSort.equals("dateVote")) {
                return true;
            }
            return false;
        }
        if (mSort.equals(BASIC_SORT_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    private String getFieldBasedOnLocale(String fieldNameWithoutTrailingLocale)
    {
        // Builds a per-language field name: the base name followed by mLocale's language code
        // passed through StringUtils.capitalize. The inherited mLocale must be set before this
        // runs.
        return fieldNameWithoutTrailingLocale + StringUtils.capitalize(mLocale.getLanguage());
    }

    @Override
    public SortParams buildObjectForAPI()
    {
        // Maps each sort key to the server field name. Keys without a mapping of their own pass
        // through unchanged.
        String field = null;
        if (getSort().equals(BASIC_SORT_TYPE_ALPHABETIC)) {
            field = "name";
        } else if (getSort().equals(BASIC_SORT_TYPE_ALPHABETIC_LOCALIZED)) {
            field = getFieldBasedOnLocale("name");
        } else if (getSort().equals(BASIC_SORT_TYPE_PER_PROXIMITY_DEPART)) {
            field = "depart";
        } else if (getSort().equals(BASIC_SORT_TYPE_PER_PROXIMITY_LOCATION)) {
            field = "location";
        } else if (getSort().equals(BASIC_SORT_TYPE_PER_MAIN_DURATION)){
            field = "duration";
        } else if (getSort().equals(BASIC_SORT_TYPE_PER_MAIN_DIFFICULTY)) {
            field = "difficulty";
        } else if (getSort().equals(BASIC_SORT_TYPE_PER_LENGTH)) {
            field = "length";
        } else if (getSort().equals(BASIC_SORT_TYPE_PER_DATE)) {
            field = "creationDate";
        } else if (getSort().equals(BASIC_SORT_TYPE_PER_RATING)) {
            field = "rating";
        } else if (!getSort().equals(BASIC_SORT_TYPE_NONE)) {
            field = getSort();
        }
        if (field == null) {
            return null;
        }
        // Any direction that is not equal to WAY_ASC becomes "desc".
        String way = WAY_ASC.equals(mWay) ? "asc" : "desc";
        // Proximity sorts need a reference point, which is built as (longitude, latitude), that is
        // x then y. With no current location the method returns null, so no sort is sent at all.
        if (getSort().equals(BASIC_SORT_TYPE_PER_PROXIMITY_DEPART) || getSort().equals(BASIC_SORT_TYPE_PER_PROXIMITY_LOCATION)) {
            Location loc = LocationReference.instance().getReference();
            if (loc != null) {
                GeometryFactory gf = new GeometryFactory();
                Point locationPoint = gf.createPoint(new Coordinate(loc.getLongitude(), loc.getLatitude()));
                return new SortParams(field, way, locationPoint);
            } else {
                return null;
            }

        }
        return new SortParams(field, way);
    }

    @Override
    public SortParams buildObjectForLocalDatabase()
    {
        // The local database gets exactly the object the API gets, including the null cases.
        return buildObjectForAPI();
    }

    /**
     * Parcel reading and writing are left entirely to the parent.
     */
    protected STSortInfo(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
    }

    public static final Parcelable.Creator<STSortInfo> CREATOR = new Parcelable.Creator<STSortInfo>() {
        @Override
        public STSortInfo createFromParcel(Parcel in) {
            return new STSortInfo(in);
        }

        @Override
        public STSortInfo[] newArray(int size) {
            return new STSortInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Only PER_DATE sets an explicit direction (descending). All the others use the default
     * direction of the single-argument constructor.
     */
    public static final STSortInfo NONE = new STSortInfo(BASIC_SORT_TYPE_NONE);
    public static final STSortInfo ALPHABETIC_LOCALIZED = new STSortInfo(BASIC_SORT_TYPE_ALPHABETIC_LOCALIZED);
    public static final STSortInfo ALPHABETIC = new STSortInfo(BASIC_SORT_TYPE_ALPHABETIC);
    public static final STSortInfo PER_DATE = new STSortInfo(BASIC_SORT_TYPE_PER_DATE, WAY_DESC);
    public static final STSortInfo PER_PROXIMITY_DEPART = new STSortInfo(BASIC_SORT_TYPE_PER_PROXIMITY_DEPART);
    public static final STSortInfo PER_PROXIMITY_LOCATION = new STSortInfo(BASIC_SORT_TYPE_PER_PROXIMITY_LOCATION);
    public static final STSortInfo PER_LENGTH = new STSortInfo(BASIC_SORT_TYPE_PER_LENGTH);
    public static final STSortInfo PER_MAIN_DURATION = new STSortInfo(BASIC_SORT_TYPE_PER_MAIN_DURATION);
    public static final STSortInfo PER_AMOUNT = new STSortInfo(BASIC_SORT_TYPE_PER_AMOUNT);
    public static final STSortInfo PER_RATING = new STSortInfo(BASIC_SORT_TYPE_PER_RATING);
    public static final STSortInfo PER_QUALITY = new STSortInfo(BASIC_SORT_TYPE_PER_QUALITY);

}

/*
 * Describes a named, parcelable set of measures and defines two built-in sets in a static block.
 * Each measure is a MeasureInfo that pairs a measure key with a DisplayType. The constructor and
 * the Parcel round trip fill the same two fields, and getMeasures hands out the stored list
 * itself.
 */
package com.belveria.data.measure;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MeasureTheme implements Parcelable {
    String mName;

    public static MeasureTheme THEME_GPS_VALUES;
    public static MeasureTheme THEME_TRAIL;

    static {
        // The GPS set lists position, altitude, instant speed, orientation and horizontal accuracy
        // keys, all shown as text.
        ArrayList<MeasureInfo> measures = new ArrayList<>();
        measures.add(new MeasureInfo("custom.position.latitude", DisplayType.TextDisplay));
        measures.add(new MeasureInfo("custom.position.longitude", DisplayType.TextDisplay));
        measures.add(new MeasureInfo("custom.position.smartAltitude", DisplayType.TextDisplay));
        measures.add(new MeasureInfo("custom.speed.instant", DisplayType.TextDisplay));
        measures.add(new MeasureInfo("custom.position.orientation", DisplayType.TextDisplay));
        measures.add(new MeasureInfo("custom.position.accuracyH", DisplayType.TextDisplay));
        THEME_GPS_VALUES = new MeasureTheme("Valeurs GPS", measures);



        // A fresh list is needed here, because clearing or appending to the old one would change
        // the GPS theme, which keeps a reference to it.
        measures = new ArrayList<>();
        measures.add(new MeasureInfo("distance.registered", DisplayType.TextDisplay));
        measures.add(new MeasureInfo("duration", DisplayType.TextDisplay));
        measures.add(new MeasureInfo("custom.height.uphill", DisplayType.TextDisplay));
        measures.add(new MeasureInfo("custom.speed.instant", DisplayType.TextDisplay));
        measures.add(new MeasureInfo("speed.average", DisplayType.TextDisplay));
        measures.add(new MeasureInfo("custom.height.downhill", DisplayType.TextDisplay));
        THEME_TRAIL = new MeasureTheme("Randonneur", measures);

    }
    ArrayList<MeasureInfo> mPrefs;




    /**
     * Keeps the caller's list as it is, so later edits to that list show up in the theme.
     */
    public MeasureTheme(String name, ArrayList<MeasureInfo> prefs) {
        mName = name;
        mPrefs = prefs;
    }

    public String getName(){
        return mName;
    }

    public ArrayList<MeasureInfo> getMeasures(){
        return mPrefs;
    }

    /**
     * Reads the measure list before the name, the same order writeToParcel writes them; changing
     * one order without the other breaks unparcelling.
     */
    protected MeasureTheme(Parcel in) {
        mPrefs = in.createTypedArrayList(MeasureInfo.CREATOR);
        mName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mPrefs);
        dest.writeString(mName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MeasureTheme> CREATOR = new Creator<MeasureTheme>() {
        @Override
        public MeasureTheme createFromParcel(Parcel in) {
            return new MeasureTheme(in);
        }

        @Override
        public MeasureTheme[] newArray(int size) {
            return new MeasureTheme[size];
        }
    };
}

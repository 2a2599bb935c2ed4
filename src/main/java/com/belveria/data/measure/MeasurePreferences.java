/*
 * Keeps an ordered list of measures to display and loads or saves it as a single preference
 * string. fromPreferences parses the stored string and falls back to a default set of six measures
 * when it is empty or unreadable, saving that default. all, allExcept, include and fromTheme build
 * lists without reading storage. saveToPreferences writes the format that fromPreferences reads,
 * and getMeasures hands out a leading slice of the list.
 */
package com.belveria.data.measure;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.ArrayUtils;

import java.util.ArrayList;

public class MeasurePreferences {

    private ArrayList<MeasureInfo> mPrefs;

    private MeasurePreferences() {
        mPrefs = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself rather than a copy, so setMeasure also changes that list.
     */
    public MeasurePreferences(ArrayList<MeasureInfo> measures) {
        mPrefs = measures;
    }

    /**
     * Entries are "measure|DisplayType" joined by "|||". For example,
     * "duration|TextDisplay|||speed.max|TextDisplay" loads as duration, then speed.max, both shown
     * as text.
     */
    public static MeasurePreferences fromPreferences() {
        MeasurePreferences prefs = new MeasurePreferences();

        String counterValues = App.getPreferences().getString("app.logic.counterValues", "");

        ArrayList<String> values = parsePreferenceString(counterValues);

        // An empty stored string splits into a single empty entry, which counts as nothing saved.
        // The defaults are then written back so later loads parse them.
        if (values.isEmpty() || (!values.isEmpty() && values.get(0).equals(""))) {
            MeasureInfo distance = new MeasureInfo("distance.registered", DisplayType.TextDisplay);
            MeasureInfo duration = new MeasureInfo("duration", DisplayType.TextDisplay);
            MeasureInfo speed = new MeasureInfo(CustomMeasures.MEASURE_SPEED_INSTANT, DisplayType.TextDisplay);
            MeasureInfo avSpeed = new MeasureInfo("speed.average", DisplayType.TextDisplay);
            MeasureInfo pace = new MeasureInfo(CustomMeasures.MEASURE_SPEED_PACE, DisplayType.TextDisplay);
            MeasureInfo maxSpeed = new MeasureInfo("speed.max", DisplayType.TextDisplay);
            // Added in display order, which differs from the order they were built: duration comes
            // first and distance fifth.
            prefs.mPrefs.add(duration);
            prefs.mPrefs.add(speed);
            prefs.mPrefs.add(avSpeed);
            prefs.mPrefs.add(pace);
            prefs.mPrefs.add(distance);
            prefs.mPrefs.add(maxSpeed);


            prefs.saveToPreferences();

            return prefs;
        } else {
            try {
                for (String value : values) {
                    String[] parts = value.split("\\|");

                    // An entry without a second part, or with an unknown type name, throws here
                    // and sends the load into the reset branch.
                    MeasureInfo measureInfo = new MeasureInfo(parts[0], DisplayType.valueOf(parts[1]));
                    prefs.mPrefs.add(measureInfo);
                }

                return prefs;
            } catch (Exception e) {
                //If an error occurs, reset the values to default
                e.printStackTrace();

                // Clears the stored list before loading again, so the retry takes the default
                // branch instead of re-parsing the same bad entries.
                App.getPreferences().putString("app.logic.counterValues", "");
                return fromPreferences();
            }
        }
    }

    /**
     * Copies the theme's measures into a new list, so later setMeasure calls leave the theme's own
     * list untouched.
     */
    public static MeasurePreferences fromTheme(MeasureTheme theme) {
        MeasurePreferences prefs = new MeasurePreferences();
        for(int i = 0 ; i < theme.getMeasures().size() ; i++) {
            prefs.mPrefs.add(theme.getMeasures().get(i));
        }
        return prefs;
    }

    /**
     * Lists every selectable measure in the order allExcept returns them. A key missing here can
     * never come back from allExcept or include.
     */
    public static MeasurePreferences all() {
        ArrayList<MeasureInfo> measures = new ArrayList<>();


        measures.add(new MeasureInfo("distance.registered", DisplayType.TextDisplay));
        measures.add(new MeasureInfo("distance.3d", DisplayType.TextDisplay));
        measures.add(new MeasureInfo(CustomMeasures.MEASURE_DISTANCE_KM_EFFORT, DisplayType.TextDisplay));
        measures.add(new MeasureInfo("duration", DisplayType.TextDisplay));
        measures.add(new MeasureInfo(CustomMeasures.MEASURE_SPEED_INSTANT, DisplayType.TextDisplay));
        measures.add(new MeasureInfo("speed.average", DisplayType.TextDisplay));
        measures.add(new MeasureInfo(CustomMeasures.MEASURE_SPEED_PACE, DisplayType.TextDisplay));
        measures.add(new MeasureInfo("speed.max", DisplayType.TextDisplay));
        measures.add(new MeasureInfo("speed.uphill", DisplayType.TextDisplay));
        measures.add(new MeasureInfo(CustomMeasures.MEASURE_POSITION_LATITUDE, DisplayType.TextDisplay));
        measures.add(new MeasureInfo(CustomMeasures.MEASURE_POSITION_LONGITUDE, DisplayType.TextDisplay));
        measures.add(new MeasureInfo(CustomMeasures.MEASURE_POSITION_SMART_ALTITUDE, DisplayType.TextDisplay));
        measures.add(new MeasureInfo(CustomMeasures.MEASURE_POSITION_ALTITUDE, DisplayType.TextDisplay));
        measures.add(new MeasureInfo(CustomMeasures.MEASURE_POSITION_DTM, DisplayType.TextDisplay));
        measures.add(new MeasureInfo(CustomMeasures.MEASURE_POSITION_ORIENTATION, DisplayType.TextDisplay));
        measures.add(new MeasureInfo(CustomMeasures.MEASURE_POSITION_ACCURACYH, DisplayType.TextDisplay));
        measures.add(new MeasureInfo(CustomMeasures.MEASURE_CALORIES_BURNT, DisplayType.TextDisplay));
        measures.add(new MeasureInfo(CustomMeasures.MEASURE_HEIGHT_MIN, DisplayType.TextDisplay));
        measures.add(new MeasureInfo(CustomMeasures.MEASURE_HEIGHT_MAX, DisplayType.TextDisplay));
        measures.add(new MeasureInfo(CustomMeasures.MEASURE_HEIGHT_UPHILL, DisplayType.TextDisplay));
        measures.add(new MeasureInfo(CustomMeasures.MEASURE_HEIGHT_DOWNHILL, DisplayType.TextDisplay));
        measures.add(new MeasureInfo(CustomMeasures.MEASURE_HEIGHT_TOTAL, DisplayType.TextDisplay));
        measures.add(new MeasureInfo("height.slope", DisplayType.TextDisplay));

        MeasureInfo timeRemaining = new MeasureInfo(CustomMeasures.MEASURE_TIME_REMAINING, DisplayType.TextDisplay);
        measures.add(timeRemaining);

        MeasurePreferences prefs = new MeasurePreferences();
        prefs.mPrefs.addAll(measures);

        return prefs;
    }

    /**
     * Removes each measure whose key is in the argument. The i-- revisits the same index, because
     * the next entry shifts into it after a removal.
     */
    public static MeasurePreferences allExcept(ArrayList<String> measures) {
        ArrayList<MeasureInfo> allMeasures = all().mPrefs;
        for (int i = 0 ; i < allMeasures.size() ; i++) {
            if (measures.indexOf(allMeasures.get(i).getMeasure()) != -1) { //If measure is to be excluded,
                allMeasures.remove(i);
                i--;
            }
        }

        MeasurePreferences prefs = new MeasurePreferences();
        prefs.mPrefs.addAll(allMeasures);

        return prefs;
    }

    /**
     * Follows the argument's order, not all()'s. Unknown keys are dropped, and a key listed twice
     * is added twice.
     */
    public static MeasurePreferences include(ArrayList<String> measures) {
        ArrayList<MeasureInfo> includedMeasures = new ArrayList<>();
        MeasurePreferences all = all();
        for (int i = 0; i < measures.size(); i++) {
            String measure = measures.get(i);
            for (int j = 0 ; j < all.mPrefs.size() ; j++) {
                if (measure.equals(all.mPrefs.get(j).getMeasure())) {
                    includedMeasures.add(all.mPrefs.get(j));
                    break;
                }
            }
        }

        MeasurePreferences prefs = new MeasurePreferences();
        prefs.mPrefs.addAll(includedMeasures);

        return prefs;
    }


    /**
     * Writes "key|Type|||" for each entry, then cuts the last three characters to drop the
     * trailing separator.
     */
    public void saveToPreferences() {
        String str = "";
        for (MeasureInfo info : mPrefs) {
            str += info.getMeasure() + "|" + info.getDisplayType().name() + "|||";
        }
        str = str.substring(0, str.length()-3);
        App.getPreferences().putString("app.logic.counterValues", str);
    }

    /**
     * Returns a new list of the first max entries, or of all entries when there are fewer. A max
     * of zero or less gives an empty list.
     */
    public ArrayList<MeasureInfo> getMeasures(int max) {

        ArrayList<MeasureInfo> measures = new ArrayList<>();

        int i = 0;

        while(i < mPrefs.size() && i < max) {
            measures.add(mPrefs.get(i));

            i++;
        }

        return measures;
    }

    /**
     * The pipes are escaped because split takes a regular expression, in which | means
     * alternation.
     */
    private static ArrayList<String> parsePreferenceString(String str) {
        return ArrayUtils.buildArrayList(str.split("\\|\\|\\|"));
    }

    /**
     * Replaces the entry at index i, which must already exist. Only a later saveToPreferences
     * stores the change.
     */
    public void setMeasure(int i, MeasureInfo measureInfo) {
        mPrefs.set(i, measureInfo);
    }
}

package com.fenvelin.belveria.entities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered map of period labels to values, filled for every period from start to end inclusive;
 * insertion order keeps labels chronological.
 */
public class TimelineStats<T> extends LinkedHashMap<String, T> {

    private final T defaultValue;

    public TimelineStats(Date startDate, Date endDate, T defaultValue) {
        this.defaultValue = defaultValue;
        generateSeries(startDate, endDate);
    }

    private void generateSeries(Date startDate, Date endDate) {
        Calendar start = Calendar.getInstance();
        start.setTime(startDate);

        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        // Whole days between the two instants, truncated: 39.9 days counts as 39 and yields daily
        // labels.
        long diff = endDate.getTime() - startDate.getTime();
        long diffDays = diff / (24 * 60 * 60 * 1000);
        String dateFormat;
        int calendarUnit;
        // 365 days or more gives yearly labels, 40 to 364 monthly, fewer daily. If end precedes
        // start, the result is negative and daily is chosen, but the loop adds nothing.
        if (diffDays >= 365) {
            dateFormat = "yyyy";
            calendarUnit = Calendar.YEAR;
        } else if (diffDays >= 40) {
            dateFormat = "yyyy-MM";
            calendarUnit = Calendar.MONTH;

        } else {
            dateFormat = "yyyy-MM-dd";
            calendarUnit = Calendar.DATE;
        }
        SimpleDateFormat dateEntryFormat = new SimpleDateFormat(dateFormat);
        // Inclusive of end: a 3-day span from midnight to midnight yields 4 daily keys, and the
        // period holding end is added even when end's day falls before start's. Labels that
        // repeat within a year or month overwrite the earlier entry.
        while (start.before(end) || (!startDate.after(endDate) && dateEntryFormat.format(start.getTime()).equals(dateEntryFormat.format(endDate)))) {
            Date date = start.getTime();
            String formattedDate = dateEntryFormat.format(date);

            // Initialize with a copy of the default value
            this.put(formattedDate, copyDefaultValue());

            // Advance to the next date according to the defined periodicity
            start.add(calendarUnit, 1);

        }
    }

    /**
     * Non-Cloneable defaults, including null, fill every period with null. Cloneable types without
     * a public clone make the constructor throw.
     */
    private T copyDefaultValue() {
        // defaultValue is a prototype: it is cloned if it implements Cloneable, otherwise null is used
        if (defaultValue instanceof Cloneable) {
            try {
                // Attempt to call the clone method using reflection
                return (T) defaultValue.getClass().getMethod("clone").invoke(defaultValue);
            } catch (Exception e) {
                throw new RuntimeException("Cloning not supported", e);
            }
        } else {
            return null;
        }
    }

    /**
     * True only if some value is a non-empty Map; values of other types never count as data.
     */
    public boolean hasData() {
        for (Map.Entry<String, T> entry : this.entrySet()) {
            T value = entry.getValue();
            if (value instanceof Map) {
                Map valueAsMap = (Map) value;
                if (!valueAsMap.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }
}

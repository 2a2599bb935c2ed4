/*
 * Holds a from/to pair of dates that converts to and from a bracketed, quoted text form, as read
 * from a PostgreSQL object value and written by toString. Epoch zero marks an unset bound, so a
 * fresh instance reports two null dates.
 */
package com.fenvelin.libs.util.types;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PGobject;

public final class DateInterval implements Serializable, Cloneable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Epoch zero is the unset marker that the getters turn into null, while equals, hashCode and
     * toString still treat it as a real instant.
     */
    private Date fromDate = new Date(0);
    private Date toDate = new Date(0);
    
    public DateInterval() {
    }
    
    public DateInterval(String value) {
        parseDateInterval(value);
    }
    
    public DateInterval(PGobject value) {
        parseDateInterval(value.getValue());
    }
    
    public DateInterval(long fromDate, long toDate) {
        this.fromDate = new Date(fromDate);
        this.toDate = new Date(toDate);
    }
    
    public DateInterval(Date fromDate, Date toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
    }
    
    
    /**
     * Accepts only text wrapped in square brackets holding two quoted, comma-separated values in
     * yyyy-MM-dd HH:mm:ss, read in the default time zone; anything else, including null, leaves
     * both bounds unchanged. A parse failure is logged and rethrown unchecked.
     */
    public void parseDateInterval(String s) {
        try {
            if (s != null && s.startsWith("[") && s.endsWith("]")) {
                // Removing the opening and closing bracket-quote pairs and then every remaining
                // quote leaves bare from,to text for the split.
                s = s.replaceAll("\\[\"", "").replaceAll("\"]", "").replaceAll("\"", "");
                String[] temp = s.split(",");


                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date fromDate = dateFormat.parse(temp[0]);
                Date toDate = dateFormat.parse(temp[1]);

                setFromDate(fromDate);
                setToDate(toDate);
            }            
        } catch (ParseException ex) {
            Logger.getLogger(DateInterval.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("");
        }
    }
    
    
    public Date getFromDate() {
        // A bound at exactly epoch zero is reported as null, whether it was never set or set to
        // that instant.
        return fromDate.getTime() != 0 ? fromDate : null;
    }
    
    public Date getToDate() {
        return toDate.getTime() != 0 ? toDate : null;
    }
    
    
    @Override public boolean equals(Object obj) {
        boolean res = false;
        if (obj instanceof DateInterval) {
            DateInterval m = (DateInterval) obj;
            if (Objects.equals(fromDate, m.fromDate) && Objects.equals(toDate, m.toDate)) {
                res = true;
            }
        }
        return res;
    }
    
    @Override public int hashCode() {
        // Sums both millisecond values and truncates to int; equal intervals give equal sums, so
        // this stays consistent with equals.
        return (int) (fromDate.getTime() + toDate.getTime());
    }
    
    
    @Override public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String from = sdf.format(fromDate);
        String to = sdf.format(toDate);
        // Produces the same bracketed form that parseDateInterval accepts, so the text round-trips
        // to whole seconds.
        return "[\""+from+"\",\""+to+"\"]";
    }
    

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }
    
    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }    
    
}

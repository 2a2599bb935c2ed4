/*
 * A JPA converter, applied automatically to DateInterval attributes, that stores each interval as
 * a PostgreSQL tsrange through a PGobject and rebuilds it from the column's string form.
 */
package com.fenvelin.libs.converters;

import com.fenvelin.libs.util.types.DateInterval;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.postgresql.util.PGobject;

@Converter(autoApply = true)
public class DateIntervalToObjectConverter implements AttributeConverter<DateInterval, Object> {

    private static final long serialVersionUID = -5938002316595234421L;


    @Override
    public Object convertToDatabaseColumn(DateInterval objectValue) {
        Object dataValue = null;
        PGobject o = new PGobject();
        try {
            // The interval's string form becomes the range literal. A null interval still gives a
            // tsrange PGobject, with a null value, rather than a null object.
            o.setValue(objectValue != null ? ""+objectValue : null);
            o.setType("tsrange");
            dataValue = o;
        } catch (SQLException ex) {
            // If setValue throws, the error is logged and null is returned for the column.
            Logger.getLogger(DateIntervalToObjectConverter.class.getName()).log(Level.SEVERE, null, ex);
        }

        return dataValue;
    }

    @Override
    public DateInterval convertToEntityAttribute(Object dataValue) {

        DateInterval objectValue = null;

        // Any non-null column value is converted through its string form, so that text must be
        // something the DateInterval constructor accepts.
        objectValue = dataValue != null ? new DateInterval(dataValue+"") : null;

        return objectValue;
    }

}

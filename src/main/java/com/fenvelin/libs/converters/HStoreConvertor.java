/*
 * An EclipseLink converter between a Java Map and a PostgreSQL hstore column. Writing serializes
 * the map with the driver's HStoreConverter into a PGobject of type hstore. Reading accepts a
 * PGobject, a raw string or a value that is already a Map. initialize marks the column as
 * Types.OTHER so the PGobject is bound as a driver object.
 */
package com.fenvelin.libs.converters;

import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;
import org.postgresql.util.HStoreConverter;
import org.postgresql.util.PGobject;

public class HStoreConvertor implements Converter {

    @Override
    public Object convertObjectValueToDataValue(Object o, Session session) {
        if (o != null) {

            try{


                // The value must be a Map; any other type throws ClassCastException here, and that
                // exception is not caught.
                String s = HStoreConverter.toString((Map) o);
                PGobject hstore = new PGobject();
                hstore.setType("hstore");
                hstore.setValue(s);
                return hstore;
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Null input, or a serialization failure (after its stack trace is printed), writes a null
        // column.
        return null;
    }

    @Override
    public Object convertDataValueToObjectValue(Object dataValue, Session session) {
        if (dataValue instanceof PGobject) {
            return HStoreConverter.fromString(((PGobject) dataValue).getValue());
        }
        // A blank hstore string is mapped to an empty map.
        else if (dataValue instanceof String) {
            String sDataValue = (String) dataValue;
            if (sDataValue.trim().length() == 0) {
                return new HashMap<>();
            }

            return HStoreConverter.fromString(sDataValue);
        }
        // Anything else is cast to Map; null passes through as null.
        return (Map) dataValue;
    }

    @Override
    public boolean isMutable() {
        // Maps are declared immutable, so entries changed in place are not detected; set a new map
        // for the change to be persisted.
        return false;
    }

    @Override
    public void initialize(DatabaseMapping databaseMapping, Session session) {
        databaseMapping.getField().setSqlType(Types.OTHER);
    }
}

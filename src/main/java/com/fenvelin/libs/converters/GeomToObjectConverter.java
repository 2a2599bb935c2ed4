/*
 * An EclipseLink converter between PostGIS Geometry objects and the PGgeometry wrappers used by
 * the PostgreSQL driver. Reading unwraps the geometry, and writing wraps it. initialize marks the
 * column as Types.OTHER so the wrapper is bound as a driver-specific object.
 */
package com.fenvelin.libs.converters;

import java.sql.Types;
import java.util.logging.Logger;

import net.postgis.jdbc.PGgeometry;
import net.postgis.jdbc.geometry.Geometry;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

public class GeomToObjectConverter implements Converter {

    private static final long serialVersionUID = -5938037316595234421L;
    static Logger log = Logger.getLogger(GeomToObjectConverter.class.getName());

    @Override
    public Geometry convertDataValueToObjectValue(Object dataValue, Session session) {

        Geometry objectValue = null;

        if (dataValue == null) {
            return null;
        }

        if (dataValue instanceof PGgeometry) {
            return ((PGgeometry)dataValue).getGeometry();
        }
        // Any other non-null column value is logged and mapped to null.
        log.severe("dataValue not instance of PGpoint");
        return objectValue;
    }

    @Override
    public PGgeometry convertObjectValueToDataValue(Object objectValue, Session session) {

        if (objectValue == null) {
            return null;
        }

        if (objectValue instanceof Geometry) {
            return new PGgeometry((Geometry)objectValue);
        }
        log.severe("objectValue not instance of Point");
        // A non-Geometry value is logged and written as an empty PGgeometry rather than null.
        return new PGgeometry();

    }

    @Override
    public boolean isMutable() {
        // Because values are declared immutable, editing a Geometry in place is not detected as a
        // change; assign a new object for the edit to be persisted.
        return false;
    }

    @Override
    public void initialize(DatabaseMapping mapping, Session session) {
        mapping.getField().setSqlType(Types.OTHER);
    }
}

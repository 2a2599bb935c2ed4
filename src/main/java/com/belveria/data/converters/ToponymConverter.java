/*
 * Copies a geocoding result's name, bounding box, importance and coordinates into a Toponym. Any
 * exception while copying, including one from a null input, is rethrown wrapped in
 * EntityConverterException.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.libs.geocoding.GeocodingResult;
import com.belveria.data.Toponym;

public class ToponymConverter extends BasicEntityConverter<GeocodingResult, Toponym> {

    @Override
    public Toponym convert(GeocodingResult entity) throws EntityConverterException {
        try {
            Toponym toponym = new Toponym();
            toponym.setName(entity.getName());
            // The bounding box is passed through as returned, with no conversion.
            toponym.setBbox(entity.getBBOX());
            toponym.setImportance(entity.getImportance());
            toponym.setLatitude(entity.getLatitude());
            toponym.setLongitude(entity.getLongitude());
            return toponym;
        } catch (Exception e) {
            throw new EntityConverterException(e);
        }
    }
}

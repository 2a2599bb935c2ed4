/*
 * Converts a server filter entity into a Filter, picking from the filter type the entity class
 * that its criteria apply to.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.belveria.entities.Communities;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.Trails;
import com.belveria.data.Filter;
import com.belveria.data.entities.Filters;

import java.util.ArrayList;

public class FilterConverter extends BasicEntityConverter<Filters, Filter> {
    @Override
    public Filter convert(Filters serverEntity) throws EntityConverterException {
        try {
            Filter f = new Filter(serverEntity.getName(), serverEntity.getType());
            f.setIsCustomFilter(serverEntity.isCustomFilter());
            // "trail" selects Trails and "place" selects Pois, and any other type falls back to
            // Communities. A null type throws, which surfaces as EntityConverterException.
            Class clazz = (serverEntity.getType().equals("trail") ? Trails.class : (serverEntity.getType().equals("place") ? Pois.class : Communities.class));
            f.setCriterias((ArrayList)(new FilterCriteriaConverter(clazz).convert(serverEntity.getCriterias())));

            return f;
        } catch(Exception e) {
            throw new EntityConverterException(e);
        }
    }
}

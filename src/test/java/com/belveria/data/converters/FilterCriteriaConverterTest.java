/*
 * Unit tests for FilterCriteriaConverter, which groups a flat list of criteria into filter
 * elements for trails or places and turns each element back into criteria. Some cases check
 * grouping: two length bounds, and the loop, balise and criteria filters, each fold into a single
 * element. Others check that activity on trails and category on places map to category elements.
 * The rest check inputs the converter rejects with EntityConverterException.
 */
package com.belveria.data.converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belveria.data.filters.FilterCriteriaElementCategory;
import com.belveria.data.filters.FilterCriteriaElementCriterias;
import com.belveria.data.filters.FilterCriteriaElementLength;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * Restoring the filter elements of a search from its flat criteria list.
 */
public class FilterCriteriaConverterTest {

    private static ArrayList<FilterCriteriaElement> convert(Class<?> type, FilterCriteria... criterias) throws EntityConverterException {
        // Arrays.asList does not give an ArrayList, so the criteria are copied into one; the
        // result is copied as well so the tests can index it.
        return new ArrayList<>(new FilterCriteriaConverter(type).convert(new ArrayList<>(Arrays.asList(criterias))));
    }

    private static FilterCriteria find(List<FilterCriteria> criterias, String filterType, String fieldName) {
        for (FilterCriteria c : criterias) {
            // Criteria are looked up by filter type and field name because the test does not fix
            // where the flags appear in the returned list.
            if (c.getFilterType().equals(filterType) && c.getFieldName().equals(fieldName)) return c;
        }
        // Throwing AssertionError makes a missing criterion fail the test with a message naming
        // it.
        throw new AssertionError("No " + filterType + " criterion on " + fieldName);
    }

    @Test
    public void lowerAndUpperLengthBoundsMakeOneElement() throws Exception {
        // Constructor arguments as used here are filter type, field name, value kind, operator and
        // value; these two give a length between 5 and 10.
        ArrayList<FilterCriteriaElement> elements = convert(Trails.class,
                new FilterCriteria("base", "length", "numeric", "leq", 10),
                new FilterCriteria("base", "length", "numeric", "meq", 5));

        // Two criteria on the same field fold into one element, which is enabled.
        assertEquals(1, elements.size());
        assertTrue(elements.get(0) instanceof FilterCriteriaElementLength);
        assertTrue(elements.get(0).isEnabled());
    }

    @Test
    public void loopWaymarkAndCriteriaMakeOneElementThatGivesThemBack() throws Exception {
        // Two crit criteria and two base flags are given interleaved, and all four end up in a
        // single element.
        ArrayList<FilterCriteriaElement> elements = convert(Trails.class,
                new FilterCriteria("crit", "criteria", "numeric", "eq", 4L),
                new FilterCriteria("base", "isLoop", "numeric", "eq", 1),
                new FilterCriteria("base", "balise", "numeric", "eq", 0),
                new FilterCriteria("crit", "criteria", "numeric", "eq", 9L));

        assertEquals(1, elements.size());
        assertTrue(elements.get(0) instanceof FilterCriteriaElementCriterias);

        List<FilterCriteria> back = elements.get(0).toFilterCriterias();
        // All four criteria come back.
        assertEquals(4, back.size());
        assertEquals(1, find(back, "base", "isLoop").getValue());
        // A flag value of 0 is given back rather than dropped.
        assertEquals(0, find(back, "base", "balise").getValue());
        // The crit values come first and keep their input order, 4 then 9, even though the base
        // flags sat between them.
        assertEquals(4L, back.get(0).getValue());
        assertEquals(9L, back.get(1).getValue());
    }

    @Test
    public void activityOfTrailsAndCategoryOfPlacesBecomeCategoryElements() throws Exception {
        // For trails, the activity field produces a category element that gives back the same
        // field and value.
        ArrayList<FilterCriteriaElement> trails = convert(Trails.class, new FilterCriteria("rel", "activity", "numeric", "eq", 12));
        assertEquals(1, trails.size());
        assertTrue(trails.get(0) instanceof FilterCriteriaElementCategory);
        FilterCriteria activity = trails.get(0).toFilterCriterias().get(0);
        assertEquals("activity", activity.getFieldName());
        assertEquals(12, activity.getValue());

        ArrayList<FilterCriteriaElement> places = convert(Pois.class, new FilterCriteria("rel", "category", "numeric", "eq", 30));
        FilterCriteria category = places.get(0).toFilterCriterias().get(0);
        // For places, the category field keeps the "rel" filter type when given back.
        assertEquals("rel", category.getFilterType());
        assertEquals("category", category.getFieldName());
        assertEquals(30, category.getValue());
    }

    @Test
    public void lengthWithANonIntegerValueIsAConversionError() {
        try {
            // The int values 10 and 5 convert in the first test, but the Long 5000L is rejected,
            // so the value type decides, not its size.
            convert(Trails.class, new FilterCriteria("base", "length", "numeric", "meq", 5000L));
            fail("A Long length must not convert");
        } catch (EntityConverterException e) {
            // expected
        }
    }

    @Test
    public void onlyArrayListsAndWholeListsConvert() {
        FilterCriteria criteria = new FilterCriteria("rel", "activity", "numeric", "eq", 12);
        try {
            // A HashSet is rejected even though it holds a criterion that converts when passed in
            // a list.
            new FilterCriteriaConverter(Trails.class).convert(new HashSet<>(Arrays.asList(criteria)));
            fail("A set must not convert");
        } catch (EntityConverterException e) {
            // expected
        }
        try {
            // A bare criterion outside any collection is rejected too.
            new FilterCriteriaConverter(Trails.class).convert(criteria);
            fail("A single criterion must not convert");
        } catch (EntityConverterException e) {
            // expected
        }
    }
}

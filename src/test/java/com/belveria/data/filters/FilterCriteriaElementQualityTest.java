/*
 * Checks how FilterCriteriaElementQuality turns its state into FilterCriteria. Built at
 * IS_PRO_MINIMUM_NONE and left untouched, it yields a single criterion on the quality field. Once
 * a level is picked in the view that buildFilterView inflates, toFilterCriterias returns a
 * different list that starts with an isPro criterion.
 */
package com.belveria.data.filters;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The quality filter: the level chosen in its view decides which isPro values are searched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FilterCriteriaElementQualityTest.TestApp.class)
public class FilterCriteriaElementQualityTest {

    public static class TestApp extends App {
    }

    @Test
    public void allLevelsSendOnlyTheDefaultMinimumQuality() {
        // No view is built here, so the criteria come from the starting level alone.
        List<FilterCriteria> criterias = new FilterCriteriaElementQuality(FilterCriteriaElementQuality.IS_PRO_MINIMUM_NONE).toFilterCriterias();

        assertEquals(1, criterias.size());
        assertEquals("quality", criterias.get(0).getFieldName());
        assertEquals("meq", criterias.get(0).getComparator());
        assertEquals(3, criterias.get(0).getValue());
    }

    @Test
    public void clickingGuidePlusAcceptsProAndGuidePlus() {
        FilterCriteriaElementQuality quality = new FilterCriteriaElementQuality(FilterCriteriaElementQuality.IS_PRO_MINIMUM_NONE);
        // buildFilterView must run before the click, because the clickable row exists only in the
        // view it inflates.
        View view = quality.buildFilterView(RuntimeEnvironment.getApplication());

        ((View) view.findViewById(R.id.txtGuidePlus).getParent()).performClick();

        List<FilterCriteria> criterias = quality.toFilterCriterias();
        // Two criteria now, and only the first is checked: an "in" on isPro holding the values 1
        // and 3, in that order.
        assertEquals(2, criterias.size());
        assertEquals("isPro", criterias.get(0).getFieldName());
        assertEquals("in", criterias.get(0).getComparator());
        assertEquals(Arrays.<Object>asList(1, 3), criterias.get(0).getValue());
    }
}

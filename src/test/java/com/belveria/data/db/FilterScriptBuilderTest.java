/*
 * Unit tests for FilterScriptBuilder, checking the SQL text it builds from criteria on trails or
 * places. Most assertions look for fragments with contains or endsWith, so the order and spacing
 * between clauses can change without breaking them. The exact comparisons pin the whole text for a
 * location box and for criteria that produce no clause at all. A box on a trail start is not
 * turned into SQL but kept for getProximityFilter.
 */
package com.belveria.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The SQL that the local search builds from filter criteria.
 */
public class FilterScriptBuilderTest {

    @Test
    public void activityOfTrailsJoinsCategoriesAndMatchesParentCategory() {
        FilterScriptBuilder builder = new FilterScriptBuilder(FilterScriptBuilder.IDENTITY_TRAILS, Collections.singletonList(
                new FilterCriteria("rel", "activity", "numeric", "eq", 12)));

        String sql = builder.toSQLFilter();
        assertTrue(sql.contains("INNER JOIN trails_categories ON (trails.id = trails_categories.id_trail)"));
        assertTrue(sql.contains("INNER JOIN categories ON (trails_categories.id_category = categories.id)"));
        // An activity matches either the category itself or any category whose parent it is.
        // Example: 12 matches id_category 12 or parent_category 12.
        assertTrue(sql.endsWith("WHERE (trails_categories.id_category = 12 OR categories.parent_category = 12)"));
    }

    @Test
    public void durationIsOnlyFilteredOnceTheActivityJoinExists() {
        FilterCriteria duration = new FilterCriteria("rel", "duration", "numeric", "leq", 3600);

        String alone = new FilterScriptBuilder(FilterScriptBuilder.IDENTITY_TRAILS, Collections.singletonList(duration)).toSQLFilter();
        // On its own, a duration criterion is dropped from the SQL entirely.
        assertFalse(alone.contains("duration"));

        // The activity criterion is sorted first, so its join exists even when it comes last.
        String withActivity = new FilterScriptBuilder(FilterScriptBuilder.IDENTITY_TRAILS, Arrays.asList(duration,
                new FilterCriteria("rel", "activity", "numeric", "eq", 3))).toSQLFilter();
        // Duration is filtered on the categories join table, so its clause relies on the activity
        // join.
        assertTrue(withActivity.contains("trails_categories.duration <= 3600"));
    }

    @Test
    public void notOwnedByUserAlsoKeepsObjectsWithoutOwner() {
        String sql = new FilterScriptBuilder(FilterScriptBuilder.IDENTITY_POIS, Collections.singletonList(
                new FilterCriteria("rel", "user", "numeric", "neq", 7))).toSQLFilter();

        // The IS NULL branch is needed because, in SQL, != against a NULL owner is never true, so
        // unowned places would otherwise be excluded.
        assertTrue(sql.contains("pois.id_user_owner != 7 OR pois.id_user_owner IS NULL"));
        // No dangling AND is left after the last clause.
        assertFalse(sql.endsWith(" AND "));
    }

    @Test
    public void folderOfPlacesJoinsTheFoldersPlacesTable() {
        String sql = new FilterScriptBuilder(FilterScriptBuilder.IDENTITY_POIS, Collections.singletonList(
                new FilterCriteria("rel", "folder", "numeric", "eq", 5))).toSQLFilter();

        // The SQL is passed as the failure message so a mismatch shows the whole text.
        assertTrue(sql, sql.contains("INNER JOIN folders_pois ON (pois.id = folders_pois.id_poi)"));
        // The pinned text has no space before "=", so spacing changes there break this test.
        assertTrue(sql, sql.contains("WHERE folders_pois.id_folder= 5"));
    }

    @Test
    public void boxOnLocationBecomesLatitudeAndLongitudeBounds() {
        BBOX bbox = new BBOX(4.0, 5.0, 50.0, 51.0);
        FilterScriptBuilder builder = new FilterScriptBuilder(FilterScriptBuilder.IDENTITY_POIS, Collections.singletonList(
                new FilterCriteria("base", "location", "geompoint", "within", bbox)));

        // The text starts with a space and uses strict comparisons, so points exactly on the box
        // edge are excluded.
        assertEquals(" WHERE latitude < 51.0 AND latitude > 50.0 AND longitude > 4.0 AND longitude < 5.0", builder.toSQLFilter());
        // A location box goes into the SQL and leaves no proximity filter.
        assertNull(builder.getProximityFilter());
    }

    @Test
    public void boxOnTrailStartIsKeptAsProximityFilterOutOfTheSql() {
        FilterCriteria depart = new FilterCriteria("base", "depart", "geompoint", "within", new BBOX(4.0, 5.0, 50.0, 51.0));
        FilterScriptBuilder builder = new FilterScriptBuilder(FilterScriptBuilder.IDENTITY_TRAILS, Collections.singletonList(depart));

        // The very criterion object passed in is returned, not an equal one.
        assertSame(depart, builder.getProximityFilter());
        // With no clause, the filter is a single space.
        assertEquals(" ", builder.toSQLFilter());
    }

    @Test
    public void criteriaFiltersAreNotAppliedLocally() {
        String sql = new FilterScriptBuilder(FilterScriptBuilder.IDENTITY_TRAILS, Collections.singletonList(
                new FilterCriteria("crit", "criteria", "numeric", "eq", 4L))).toSQLFilter();

        // Criteria filters produce no clause, so only the single space remains.
        assertEquals(" ", sql);
    }
}

/*
 * Checks under Robolectric that the ALPHABETIC sort constant returns an icon, while a descending
 * per-rating sort returns none.
 */
package com.belveria.data.api;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fenvelin.libs.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The icon of a list's sort.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = STSortInfoTest.TestApp.class)
public class STSortInfoTest {

    public static class TestApp extends App {
    }

    @Test
    public void aFolderSortShowsTheAlphabeticArrowAndARatingSortNoIcon() {
        assertNotNull(STSortInfo.ALPHABETIC.getIcon());
        assertNull(new STSortInfo(STSortInfo.BASIC_SORT_TYPE_PER_RATING, STSortInfo.WAY_DESC).getIcon());
    }
}

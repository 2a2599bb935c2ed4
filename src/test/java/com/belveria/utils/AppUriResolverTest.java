/*
 * Checks AppUriResolver, which classifies a Uri when it is constructed, giving a target activity
 * class, a type string and a numeric id; resolve(Context) then turns the result into an Intent, or
 * into null. The tests run under an empty App subclass instead of the manifest's Application. Each
 * test builds a resolver for a single link and checks how that kind of link is handled.
 */
package com.belveria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import com.belveria.ui.screens.CatalogObjectDetailsActivity;
import com.belveria.ui.screens.CommunityActivity;
import com.belveria.ui.screens.FirstLaunchActivity;
import com.belveria.ui.screens.FolderActivity;
import com.belveria.ui.screens.UserPageActivity;
import com.fenvelin.libs.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * App links: the links the app shares (website pages, short links, shop pages) open the matching
 * screen; app Uris give the screen's extras; unknown app Uris are refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppUriResolverTest.TestApp.class)
public class AppUriResolverTest {

    /**
     * Empty on purpose: as the test Application it runs only App's own setup.
     */
    public static class TestApp extends App {
    }

    @Test
    public void sharedTrailLink_opensTrailDetails() {
        // The id is read from the link's last path segment.
        AppUriResolver resolver = new AppUriResolver(Uri.parse("https://hikebook.example/t/42"));
        assertEquals(CatalogObjectDetailsActivity.class, resolver.getResolverClass());
        assertEquals("trails", resolver.getResolverType());
        assertEquals(42, resolver.getResolverID());
    }

    @Test
    public void sharedShortLinks_openTheirScreens() {
        // Short links on another host choose their screen by a one-letter path segment.
        assertEquals(CommunityActivity.class, new AppUriResolver(Uri.parse("https://links.example/c/7")).getResolverClass());
        assertEquals(FolderActivity.class, new AppUriResolver(Uri.parse("https://links.example/l/9")).getResolverClass());
        AppUriResolver user = new AppUriResolver(Uri.parse("https://hikebook.example/u/12"));
        assertEquals(UserPageActivity.class, user.getResolverClass());
        assertEquals(12, user.getResolverID());
    }

    @Test
    public void shopLink_isNoScreen() {
        AppUriResolver resolver = new AppUriResolver(Uri.parse("https://shop.vendor.example/premium?from=app"));
        assertEquals("shop", resolver.getResolverType());
        // A shop link is recognised and given its type, yet resolve returns no intent for it.
        assertNull(resolver.resolve(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void otherWebPage_opensOutsideTheApp() {
        // A web page that matches none of the app's patterns falls back to the type "website".
        AppUriResolver resolver = new AppUriResolver(Uri.parse("https://www.example.org/page"));
        assertEquals("website", resolver.getResolverType());
        Intent intent = resolver.resolve(RuntimeEnvironment.getApplication());
        // resolve still returns a plain ACTION_VIEW intent, while isCorrect stays false, so
        // callers can tell this fallback apart from a matched link.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertFalse(resolver.isCorrect());
    }

    @Test
    public void firstLaunchLink_doesNotCompleteFirstSetup() {
        AppUriResolver resolver = new AppUriResolver(Uri.parse("sitytrail://firstlaunch"));
        // With the app's scheme, the host names the screen directly.
        assertEquals(FirstLaunchActivity.class, resolver.getResolverClass());
        Intent intent = resolver.resolve(RuntimeEnvironment.getApplication());
        // The default passed here is true, so the assertion holds only if the resolver explicitly
        // put false in the extra.
        assertFalse(intent.getBooleanExtra("displayAtLaunch", true));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownAppUri_isRefused() {
        // The constructor itself throws, so an unknown app Uri never yields a resolver, whereas an
        // unknown web page gets the fallback.
        new AppUriResolver(Uri.parse("sitytrail://nowhere"));
    }
}

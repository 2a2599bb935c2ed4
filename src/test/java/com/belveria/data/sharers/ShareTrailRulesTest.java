package com.belveria.data.sharers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.belveria.data.Trail;
import com.belveria.share.ShareMethod;
import com.belveria.utils.AppUriResolver;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.libs.util.dialogs.DialogBuilder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The trail sharer's other methods: the link copied to the clipboard, and the GPX file export that
 * only a premium user gets (billing answers unpaid here).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTrailRulesTest {

    private static StubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppLaunch.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppLaunch.stopServer(sServer);
    }

    @Test
    public void copyLinkFillsTheClipboardAndGpxExportIsPremiumOnly() throws Exception {
        AppLaunch.completeFirstLaunch();
        Activity details = AppLaunch.start(new AppUriResolver(Uri.parse("sitytrail://trails/1")).resolve(RuntimeEnvironment.getApplication()));
        while (shadowOf(details).getNextStartedActivity() != null) ;
        Trail trail = new Trail();
        trail.setID(1);
        trail.setTitle("Ridge loop");

        new TrailSharer(details).share(ShareMethod.CopyLink, trail);
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://hikebook.example/t/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        for (ShareMethod gpx : new ShareMethod[]{ShareMethod.OpenGpx, ShareMethod.SendGpx}) {
            new TrailSharer(details).share(gpx, trail);
            AppLaunch.idle();
            assertNotNull(gpx + ": the not premium message", DialogBuilder.getDialog((FragmentActivity) details, -999));
            assertNull(gpx + ": no file chooser", shadowOf(details).getNextStartedActivity());
        }
    }
}

package com.belveria.data.sharers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belveria.data.db.DatabaseHelper;
import com.belveria.ui.screens.MainActivity;
import com.belveria.ui.screens.dialogs.ShareMethodDialogFragment;
import com.belveria.ui.screens.fragments.TrailExpandableFragment;
import com.belveria.utils.AppUriResolver;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.DeviceClassLoaderParcel;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.sityapi.GLVBelveriaApiClientFactory;
import com.fenvelin.libs.sityapi.SityAPIKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * Job: the share button of the trail opened on the map offers the share methods; "share" opens the
 * chooser with the trail's link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceClassLoaderParcel.class)
public class ShareTrailJobTest {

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
    public void shareOpensTheChooserWithTheTrailLink() throws Exception {
        AppLaunch.completeFirstLaunch();
        // Ridge loop is on the device (as the server sends it) and opened on the map, as the user
        // left it: the app reopens it at start.
        Trails ridgeLoop = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey()).getTrailDetails(1, true);
        DatabaseHelper.getDataDatabase().storeTrail(ridgeLoop, null);
        DatabaseHelper.getDataDatabase().addIndex(1, "trail", 100, "");
        App.getPreferences().putString("app.openedTrail.id", "1");
        MainActivity main = (MainActivity) AppLaunch.launch();

        // The opened trail's panel on the map offers to share it.
        TrailExpandableFragment panel = (TrailExpandableFragment) main.getMapFragment().getBottomSheetFragment().findFragmentForClass(TrailExpandableFragment.class);
        View fabShare = panel.getView().findViewById(R.id.fabShare);
        assertEquals(View.VISIBLE, fabShare.getVisibility());
        fabShare.performClick();
        AppLaunch.idle();

        ShareMethodDialogFragment dialog = (ShareMethodDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        View share = findByText(dialog.getDialog().getWindow().getDecorView(), main.getString(R.string.word_share));
        assertNotNull("the share method is offered", share);
        ((View) share.getParent()).performClick();
        AppLaunch.idle();

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://hikebook.example/t/1", send.getStringExtra(Intent.EXTRA_TEXT));
        // The shared link opens the same trail again.
        Intent open = new AppUriResolver(Uri.parse("sitytrail://trails/1")).resolve(main);
        assertEquals(open.getData(), new AppUriResolver(Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT))).resolve(main).getData());
    }

    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

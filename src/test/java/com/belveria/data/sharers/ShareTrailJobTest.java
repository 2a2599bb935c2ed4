package com.belveria.data.sharers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belveria.data.Trail;
import com.belveria.ui.screens.dialogs.ShareMethodDialogFragment;
import com.belveria.utils.AppUriResolver;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Job: the share action of a trail offers the share methods; "share" opens the chooser with the
 * trail's link.
 */
@RunWith(RobolectricTestRunner.class)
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
        Intent open = new AppUriResolver(Uri.parse("sitytrail://trails/1")).resolve(RuntimeEnvironment.getApplication());
        Activity details = AppLaunch.start(open);

        Trail trail = new Trail();
        trail.setID(1);
        trail.setTitle("Ridge loop");
        // What TrailExpandableFragment.share() shows for a public trail.
        ShareMethodDialogFragment.newInstance(-508, details.getString(R.string.word_trail_share), new TrailSharer(details), trail)
                .show((FragmentActivity) details);
        AppLaunch.idle();

        ShareMethodDialogFragment dialog = (ShareMethodDialogFragment) ((FragmentActivity) details).getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        View share = findByText(dialog.getDialog().getWindow().getDecorView(), details.getString(R.string.word_share));
        assertNotNull("the share method is offered", share);
        ((View) share.getParent()).performClick();
        AppLaunch.idle();

        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://hikebook.example/t/1", send.getStringExtra(Intent.EXTRA_TEXT));
        // The shared link opens the same trail again.
        assertEquals(open.getData(), new AppUriResolver(Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT))).resolve(details).getData());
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

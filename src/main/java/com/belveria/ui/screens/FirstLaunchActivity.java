/*
 * Runs the presentation slides in a pager: the button moves forward, back moves backward. At first
 * launch the licence dialog appears while the licence is unaccepted, both on creation and again at
 * the end, so the slides cannot be finished without it. Finishing records the presented videos and
 * the intro version. At first launch it also marks setup done and starts the main screen, passing
 * on the launch action and link.
 */
package com.belveria.ui.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.activity.FenvelinCompatActivity;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.listeners.OnFragmentInteractionListener;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.PreferenceConstants;
import com.belveria.data.managers.AppDataManager;
import com.belveria.ui.screens.dialogs.LicenceDialog;
import com.belveria.ui.utils.PresentationSlideManager;
import com.belveria.utils.SettingInitializer;

import java.util.List;

/**
 * Presentation slides of the app. At a real first launch ("displayAtLaunch" true) the licence must
 * be accepted (refusing it leaves the app), and finishing the slides completes the first setup and
 * opens the main screen; opened from a link it only shows the slides.
 */
public class FirstLaunchActivity extends FenvelinCompatActivity implements OnFragmentInteractionListener, ActivitySimpleDialogListener {

    /**
     * The tag sets the licence dialog's answers apart from other dialogs; the request code goes
     * with the legal documents agreement.
     */
    private static final int DIALOG_LICENCE = -1001;
    private static final int REQUEST_AGREE_LEGAL_DOCUMENTS = 1001;

    private boolean mDisplayAtLaunch;
    private ViewPager mViewPager;
    private List<Fragment> mSlides;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_launch);

        // Without the extra the screen acts as a first launch.
        mDisplayAtLaunch = getIntent().getBooleanExtra("displayAtLaunch", true);

        mSlides = PresentationSlideManager.getSlidesToDisplay();
        mViewPager = findViewById(R.id.viewPager);
        // Only the visible slide is resumed; the slide list is fixed once here in onCreate.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return mSlides.get(position);
            }

            @Override
            public int getCount() {
                return mSlides.size();
            }
        });

        // Not shown again on a recreation; done() still shows it while the licence is unaccepted.
        if (mDisplayAtLaunch && !isLicenceAccepted() && savedInstanceState == null) {
            LicenceDialog.newInstance(DIALOG_LICENCE).show(this);
        }

        Button btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(v -> {
            // Before the last slide, next moves one slide on; on the last it finishes.
            if (mViewPager.getCurrentItem() < mSlides.size() - 1) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            } else {
                done();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        } else if (!mDisplayAtLaunch) {
            super.onBackPressed();
        }
    }

    private static boolean isLicenceAccepted() {
        return App.getPreferences().getBoolean(PreferenceConstants.APP_LOGIC_GENERAL_CONDITIONS, false);
    }

    @Override
    public void onDialogButtonClick(GLVDialog dialog, int buttonCode) {
        // Answers from any other dialog are ignored.
        if (dialog.getDialogTag() != DIALOG_LICENCE) return;
        if (buttonCode == BUTTON_POSITIVE) {
            App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_GENERAL_CONDITIONS, true);
            // The acceptance is stored locally first, then sent asynchronously under its request
            // code; its result is not awaited here.
            AppDataManager.instance().asyncAgreeLegalDocuments(REQUEST_AGREE_LEGAL_DOCUMENTS);
        } else {
            // Licence refused: the app cannot be used.
            finish();
        }
    }

    @Override
    public void onDialogDismiss(GLVDialog dialog) {
    }

    private void done() {
        // While the licence is still unaccepted, the dialog is shown again and the slides stay
        // open.
        if (mDisplayAtLaunch && !isLicenceAccepted()) {
            LicenceDialog.newInstance(DIALOG_LICENCE).show(this);
            return;
        }

        // The videos presented now need not be presented again.
        String presentedVideos = App.getPreferences().getString("server.intro.videos", null);
        // With no value under the key, the old list is left as it was.
        if (presentedVideos != null) {
            App.getPreferences().putString("app.logic.oldPresentedVideos", presentedVideos);
        }
        PresentationSlideManager.updateLastIntroVersionCode();

        if (mDisplayAtLaunch) {
            SettingInitializer.setFirstSetupDone();
            Intent intent = new Intent(this, MainActivity.class);
            // Pass on what the app was launched with (shortcut action, link).
            Intent received = getIntent();
            // The plain launcher action is not passed on; any other action and any data URI are.
            if (received.getAction() != null && !Intent.ACTION_MAIN.equals(received.getAction())) intent.setAction(received.getAction());
            if (received.getData() != null) intent.setData(received.getData());
            startActivity(intent);
        }
        // When opened from a link, the screen just closes.
        finish();
    }

    /* The slides expect this host; they report nothing to act on. */

    @Override
    public void onFragmentInteraction(Fragment fragment, Uri uri, Object data) {
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {
    }

    @Override
    public void onFragmentDetached(Fragment fragment) {
    }
}

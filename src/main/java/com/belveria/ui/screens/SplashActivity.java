package com.belveria.ui.screens;

import android.content.Intent;
import android.os.Bundle;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.activity.FenvelinCompatActivity;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.timebomb.RedirectTimeBomb;
import com.fenvelin.libs.timebomb.RedirectTimeBombAppContext;
import com.fenvelin.libs.timebomb.RedirectTimeBombListener;
import com.fenvelin.libs.util.dialogs.ActivitySimpleDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.belveria.PreferenceConstants;
import com.belveria.data.managers.AppDataManager;
import com.belveria.ui.screens.dialogs.LicenceDialog;
import com.belveria.utils.SettingInitializer;

/**
 * Launcher screen. The licence must have been accepted and the version check (RedirectTimeBomb)
 * must let the app go on; then it opens FirstLaunchActivity on a first launch, MainActivity
 * otherwise, passing on what it was started with (launcher shortcut action, data, extras).
 */
public class SplashActivity extends FenvelinCompatActivity implements ActivitySimpleDialogListener, RedirectTimeBombListener {

    private static final int DIALOG_LICENCE = -1001;
    private static final int REQUEST_AGREE_LEGAL_DOCUMENTS = 1001;

    private boolean mRouted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (!App.getPreferences().getBoolean(PreferenceConstants.APP_LOGIC_GENERAL_CONDITIONS, false)) {
            // A dialog already shown comes back by itself after a configuration change.
            if (savedInstanceState == null) LicenceDialog.newInstance(DIALOG_LICENCE).show(this);
        } else {
            checkVersion();
        }
    }

    /**
     * Asks the version service whether this build may still be used; a mandatory update keeps the
     * user out (its dialog closes this screen).
     */
    private void checkVersion() {
        String lang = App.getGlobalResources().getString(R.string.current_language_code);
        new RedirectTimeBomb(this, new RedirectTimeBombAppContext(lang), this).checkAndDisplay();
    }

    @Override
    public void timeBombResponse(int response) {
        // The answer is shown by RedirectTimeBomb itself; routing waits for timeBombBypassed.
    }

    @Override
    public void timeBombBypassed() {
        route();
    }

    private void route() {
        if (mRouted || isFinishing()) return;
        mRouted = true;

        Intent intent;
        if (!SettingInitializer.isFirstSetupDone()) {
            intent = new Intent(this, FirstLaunchActivity.class);
            intent.putExtra("displayAtLaunch", true);
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        // Pass on the launcher shortcut (action), link (data) and extras this screen received.
        Intent received = getIntent();
        if (received != null) {
            if (received.getAction() != null && !Intent.ACTION_MAIN.equals(received.getAction())) {
                intent.setAction(received.getAction());
            }
            if (received.getData() != null) {
                intent.setDataAndType(received.getData(), received.getType());
            }
            if (received.getExtras() != null) {
                intent.putExtras(received.getExtras());
            }
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onDialogButtonClick(GLVDialog dialog, int buttonCode) {
        if (dialog.getDialogTag() == DIALOG_LICENCE) {
            if (buttonCode == BUTTON_POSITIVE) {
                App.getPreferences().putBoolean(PreferenceConstants.APP_LOGIC_GENERAL_CONDITIONS, true);
                AppDataManager.instance().asyncAgreeLegalDocuments(REQUEST_AGREE_LEGAL_DOCUMENTS);
                checkVersion();
            } else {
                // Licence refused: the app cannot be used.
                finish();
            }
        }
    }

    @Override
    public void onDialogDismiss(GLVDialog dialog) {
    }
}

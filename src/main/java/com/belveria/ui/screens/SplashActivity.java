/*
 * Launcher screen that waits for one server-preferences request and then forwards to the right
 * first screen. Whether the request succeeds or fails, route runs for REQUEST_SERVER_PREFERENCES.
 * It chooses FirstLaunchActivity until first setup is done and the licence flag is set, and
 * MainActivity otherwise. It copies the action, data, extras and read-URI grant of the intent the
 * splash was started with, then finishes. The listener is removed before routing so a second
 * answer cannot route again.
 */
package com.belveria.ui.screens;

import android.content.Intent;
import android.os.Bundle;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.activity.FenvelinCompatActivity;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.belveria.PreferenceConstants;
import com.belveria.data.managers.AppDataManager;
import com.belveria.utils.SettingInitializer;

/**
 * Launcher screen. It opens FirstLaunchActivity on a first launch, and as long as the licence has
 * not been accepted (the licence is accepted there), MainActivity otherwise. What it was started
 * with (launcher shortcut action, link, GPX file, extras) is passed on. It first gets the server's
 * preferences (server.*, such as the first launch's videos), then routes whether they came or not.
 */
public class SplashActivity extends FenvelinCompatActivity implements DataManagerListener {

    private static final int REQUEST_SERVER_PREFERENCES = 7101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        AppDataManager.instance().addListener(this);
        AppDataManager.instance().asyncServerPreferences(REQUEST_SERVER_PREFERENCES);
    }

    @Override
    protected void onDestroy() {
        AppDataManager.instance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onRequestSuccess(DataManager dataManager, int requestCode, Object result) {
        // Success and failure route the same way; the preferences are only fetched beforehand, not
        // read here.
        onRequestFailed(dataManager, requestCode, null);
    }

    @Override
    public void onRequestFailed(DataManager dataManager, int requestCode, Exception exception) {
        if (requestCode != REQUEST_SERVER_PREFERENCES) return;
        // Removed before routing so this screen stops receiving answers once it has moved on.
        AppDataManager.instance().removeListener(this);
        route();
    }

    @Override
    public void onRequestInfo(DataManager dataManager, int requestCode, Object info) {
    }

    private void route() {
        boolean licenceAccepted = App.getPreferences().getBoolean(PreferenceConstants.APP_LOGIC_GENERAL_CONDITIONS, false);

        Intent intent;
        // Either condition leads to FirstLaunchActivity; for example, setup done but licence flag
        // still false goes there too.
        if (!SettingInitializer.isFirstSetupDone() || !licenceAccepted) {
            intent = new Intent(this, FirstLaunchActivity.class);
            // Tells FirstLaunchActivity that it was opened at launch.
            intent.putExtra("displayAtLaunch", true);
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        Intent received = getIntent();
        if (received != null) {
            // ACTION_MAIN is the launcher's own action and is not copied, so the next screen gets
            // an action only when the splash was started with another one.
            if (received.getAction() != null && !Intent.ACTION_MAIN.equals(received.getAction())) {
                intent.setAction(received.getAction());
            }
            if (received.getData() != null) {
                // Data and MIME type are set together because setData alone would clear the type.
                intent.setDataAndType(received.getData(), received.getType());
            }
            if (received.getExtras() != null) {
                // Copied extras let the target screen read them as if it had been started
                // directly.
                intent.putExtras(received.getExtras());
            }
            // A file opened or sent to the app stays readable by the screen that imports it.
            intent.addFlags(received.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(intent);
        // Finished so that back from the next screen does not return to the splash.
        finish();
    }
}

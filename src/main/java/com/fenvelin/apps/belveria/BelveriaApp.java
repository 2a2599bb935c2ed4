package com.fenvelin.apps.belveria;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.multidex.MultiDex;

import ch.qos.logback.classic.Logger;

import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.abo.service.GLVAboCheckAlarmScheduler;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.app.ConfigReadable;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.compatibility.SSLCompat;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.maps.impl.fenvelin.cache.TileCacheDatabase;
import com.fenvelin.libs.maps.impl.fenvelin.cache.TileCacheManager;
import com.fenvelin.libs.maps.libs.MapCacheOptions;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.FileUtils;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.fenvelin.libs.wearable.WearableCommunicator;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belveria.connectivity.AppConnectivity;
import com.belveria.data.UserAuth;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.managers.AppDataManager;
import com.belveria.data.support.PicassoConfigurator;
import com.belveria.location.DtmUtils;
import com.belveria.location.LocationManagerFactory;
import com.belveria.reporting.AnalyticsUserInfo;
import com.belveria.upgrade.UpgradeManager;
import com.belveria.utils.Notifier;
import com.belveria.utils.PicassoUtils;
import com.belveria.utils.SettingInitializer;

import java.io.File;

/**
 * Application entry point; onCreate wires libraries, storage checks and user state in a fixed
 * order before any screen opens.
 */
public class BelveriaApp extends App implements ConfigReadable{

	private static FirebaseAnalytics sFirebaseAnalytics;
	private static BelveriaAppStateChangeListener sAppStateChangeListener;

    @Override
    public void onCreate() {
        super.onCreate();

		// Trust additional CA certificates if needed, DO NOT TOUCH.
		SSLCompat.trustAdditionalCACertificatesIfNeeded(this, R.raw.extracas);

		PicassoConfigurator.configure(this);

        // Crash reports & analytics service.
        PlatformSpecificUtils.setupCrashService(this);
        PlatformSpecificUtils.setupAnalyticsService(this);

        // Transfer the refresh time of location settings stored from preferences to location manager.
		GLVLocationManager lm = LocationManagerFactory.getLocationManager();
		// Debug intervals are stored as strings; a non-numeric value falls back to the default
		// interval.
		long periodicLocationUpdateMillis = getPreferences().parseStringAsLong("app.debug.location.update.interval", 1000L);
		long fastestLocationUpdateMillis = getPreferences().parseStringAsLong("app.debug.location.update.interval.fastest", 500L);
		boolean locationBatteryOptimized = getPreferences().getBoolean("app.debug.location.update.batteryOptimized", false);
		lm.configureLocationUpdateSettings(periodicLocationUpdateMillis, fastestLocationUpdateMillis, locationBatteryOptimized);

        Notifier.instance().createNotificationChannels();
        boolean simulateGarmin = getPreferences().getBoolean("app.debug.garmin.simulator", false);
        // Default frame period for the wearable transmitter is 2500 ms.
        long frameFrequencyMillis = getPreferences().parseStringAsLong("app.debug.garmin.timeUpdates", 2500L);
        WearableCommunicator.instance().configureGarminTransmitter(frameFrequencyMillis, simulateGarmin);

        PicassoUtils.logErrors(this);

		// Activity life cycle handler
		mActivityHandler = new BelveriaAppLifecycleActivityHandler();
		registerActivityLifecycleCallbacks(mActivityHandler);

		// Storage check.
		// Si le flag "alreadyLaunched" n'est pas actif, alors ceci est donc une VRAIE première fois !
		// Il faut un espace de stockage vide. Si ce n'est pas le cas, cela signifie que les données de
		// la version précédente n'ont pas été correctement supprimées.
		// TODO message d'erreur " une version redministall de l'appli a été réalisée - veuillez redémarrer votre appareil avant de lancer l'application (nécessaire pour supprimer les données précédentes et pouvoir retrouver vos sites,
		// TODO messages, etc..)"
		if(!getPreferences().getBoolean("app.alreadyLaunched", false) && !SettingInitializer.isFirstSetupDone() && !GLVStorageOptions.isStorageEmpty()){
			// A first launch with non-empty storage stops initialization here, so everything below
			// (billing, SSO, databases, user state) is skipped for this process.
			PlatformSpecificUtils.logExceptionToCrashService(new Exception("Incoherent storage state - previous uninstall not finished"));
			return;
		}

		// Must run after the storage-coherence check, otherwise the next launch would skip the
		// check.
		flagAsAppStarted();

		// Setup du géoide.
		GLVLocationManager locationManager = LocationManagerFactory.getLocationManager();
		try{
			// Any unparsable offset falls back to 0 so a bad preference never blocks startup.
			locationManager.setGeoidUserOffset(Double.parseDouble(getPreferences().getString("app.location.geoidOffset", "0")));
		}catch(Exception e){
			locationManager.setGeoidUserOffset(0d);
		}

		// Ensure the configured trial subscription ref is correctly set up on GLVAboDataManager.
		GLVAboDataManager.instance().setTrialSubscriptionRef(BuildConfig.TRIAL_SUBSCRIPTION_REF);
		// Schedule the alarm that checks the subscriptions.
		GLVAboCheckAlarmScheduler.schedule(this);

		// Debug strict mode if needed
        if(getPreferences().getBoolean("app.debug.strictMode", false)) {
            // Only logs leaked SQLite and closeable objects; it never kills the process.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog().build());
        }

		// Check the storage state and the map cache and DTM folders.
		try{
			// An unmounted medium is reported but does not stop the map cache setup below.
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				Toast.makeText(this, R.string.error_storage_dir_not_available, Toast.LENGTH_LONG).show();
				PlatformSpecificUtils.logExceptionToCrashService(new Exception("Incoherent storage state - media not mounted"));
			}
			File mapcacheDir = new File(GLVStorageOptions.getCurrentStoragePath() + "/mapcache");
			MapCacheOptions.getInstance().setCacheStoragePath(mapcacheDir.getAbsolutePath());
			// Integer.MAX_VALUE effectively lifts the tile count limit.
			MapCacheOptions.getInstance().setMaximumMapTiles(Integer.MAX_VALUE);

			// Setup map cache, come after calling to GLVStorageOptions.getCurrentStoragePath()
			TileCacheManager.instance();
			// Both singletons are created only after the cache path is set, since they depend on
			// it.
			TileCacheDatabase.instance();

			Logger logger = (Logger) GLog.LOGGER;
			// Log output also goes to parent appenders unless the preference turns it off;
			// defaults to on.
			logger.setAdditive(getPreferences().getBoolean("app.debug.log2.enabled", true));

			// Folder checks are skipped until first setup is done, because the folders may not
			// exist yet.
			if(SettingInitializer.isFirstSetupDone()) {
                // The writability probe catches folders whose flags report write access but which
                // refuse actual writes.
                if (!mapcacheDir.exists() || !mapcacheDir.canRead() || !mapcacheDir.canWrite() || !FileUtils.isPathReallyWritable(mapcacheDir)) {
                    Toast.makeText(this, R.string.error_storage_dir_not_available, Toast.LENGTH_LONG).show();
                    PlatformSpecificUtils.logExceptionToCrashService(new Exception("Incoherent storage state - mapcache folder is not available"));
                } else {
                    // listFiles returns null on an I/O error, which is treated as an unavailable
                    // folder rather than an empty one.
                    File[] filesInDirectory = mapcacheDir.listFiles();
                    if (filesInDirectory == null) {
                        Toast.makeText(this, R.string.error_storage_dir_not_available, Toast.LENGTH_LONG).show();
                        PlatformSpecificUtils.logExceptionToCrashService(new Exception("Incoherent storage state - cannot list files in mapcache folder "));
                    } else if (filesInDirectory.length == 0) {
						// Dossier de cache vide => réinitializer les tables pour la base de données cache ET pour la base de données "données et fond de cartes" (encore lié
						// à des chemins d'accès précédents...)
						GLog.i("mapcache_check", "mapcache folder empty - clearing tables in databases");

                        // Vidange de la base de données de "cache de tuiles de cartes".
                        TileCacheDatabase.instance().clear();

						// Vidange de "l'indexage" de la base de données de données.
						DatabaseHelper.getMapDatabase().clearIndexer();

                        // Réinitialisation de la base de données de cache de tuiles de cartes pour qu'elle soit rechargée par la suite.
                        TileCacheDatabase.reset();

                        // An empty cache folder means the database rows point at files that are
                        // gone; it is reported even though it is recovered.
                        PlatformSpecificUtils.logExceptionToCrashService(new Exception("mapcache folder empty - clearing tables in databases"));
                        Toast.makeText(this, R.string.error_mapcache_folder_empty, Toast.LENGTH_LONG).show();
                    }
                }

                // Vérification du dossier DTM, vérification des succès d'écriture et de lecture.
                File dtmDir = DtmUtils.getDtmDirectory();
                // Only a fully accessible DTM folder is inspected; an inaccessible one is silently
                // left alone.
                if (dtmDir.exists() && dtmDir.canRead() && dtmDir.canWrite() && FileUtils.isPathReallyWritable(dtmDir)) {
                    // OK toute la structure de fichiers semble en ordre... on vérifie le contenu du dossier !
                    File[] filesInDirectory = dtmDir.listFiles();
                    if (filesInDirectory == null) {
                        Toast.makeText(this, R.string.error_storage_dir_not_available, Toast.LENGTH_LONG).show();
                        PlatformSpecificUtils.logExceptionToCrashService(new Exception("Incoherent storage state - cannot list files in DTM folder "));
                    } else if (filesInDirectory.length == 0)
                    {
                        // Dossier de DTM vide => réinitializer les tables de la base de données "données et fond de cartes".
                        GLog.i("mapcache_check", "DTM folder empty - clearing tables in databases");

                        // Vidange des fichiers hgt de la base de données.
                        DatabaseHelper.getMapDatabase().clearHgtFiles();

                        // Elevation file records are cleared because their files are missing;
                        // reported so that the event is counted.
                        PlatformSpecificUtils.logExceptionToCrashService(new Exception("DTM folder empty - clearing tables in databases"));
                        Toast.makeText(this, R.string.error_dtm_folder_empty, Toast.LENGTH_LONG).show();
                    }

                }
            }

		} catch(Exception e){
			// Any failure in the storage block is reported but startup continues with the
			// remaining services.
			Toast.makeText(this, R.string.error_storage_dir_not_available, Toast.LENGTH_LONG).show();
			PlatformSpecificUtils.logExceptionToCrashService(new Exception("Incoherent storage state ", e));
			e.printStackTrace();
		}

		// Setup in-app billing service.
        PlatformSpecificUtils.setupInAppBilling();
        // Setup SSO platform
		GLVSityAccountDataManager.instance().setAccountType(BuildConfig.AUTH_ACCOUNT_TYPE);
		// Account type and platform must be set before the account manager is queried below.
		GLVSityAccountDataManager.instance().setCompanyPlatform(BuildConfig.SSO_LOGIN_PLATFORM);

        PlatformSpecificUtils.setupMapView();

        // Setting up the DialogBuilder's default theme.
        DialogBuilder.setTheme(R.style.AppTheme_Dialog);

        // First call to the database, before the main screen opens.
        DatabaseHelper.getDataDatabase();

		// Register connectivity receiver.
		AppConnectivity.instance().startListeningForConnectivityEvents(this);

		// Setup user authentication informations.
		GLVSityAccountDataManager.instance();
		// Touching both singletons forces their creation before the state listener and the account
		// check use them.
		AppDataManager.instance();
        sAppStateChangeListener = new BelveriaAppStateChangeListener();
		// The listener is kept in a static field so other code can query map screen visibility via
		// getAppStateChangeInfo.
		getLifecycle().setOnAppStateChangeListener(sAppStateChangeListener);

		// Send user information if "authenticated" user from preferences is still valid...
		if(GLVSityAccountDataManager.instance().hasAccount()){
			UserAuth.sendAuthenticatedUserToWatch(BuildConfig.AUTH_ACCOUNT_TYPE);
			// Logs informations about user.
			AnalyticsReporter.instance().trackUser(AnalyticsUserInfo.fromPreferences().getProperties());
		}
		else{
			// We want to send an "empty" user. If a informations from an older
			// authenticated user is present (but no more valid), it must be deleted.
			UserAuth.removeUserFromWatch();
			// Stale user data from an expired account is removed from both the watch and
			// preferences so neither shows an old identity.
			UserAuth.removeAuthenticatedUserFromPreferences();
			// Logs informations about user.
			AnalyticsReporter.instance().trackUser(AnalyticsUserInfo.noUserInfo().getProperties());
		}

        // Upgrades run off the main thread and may still be in progress while the first screens
        // open.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // On ajoute des actes de migration, au besoin !
                UpgradeManager.instance().processUpgrade();
            }
        }).start();
    }

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		// Must follow super.attachBaseContext so that secondary dex files load before any class in
		// them is used.
		MultiDex.install(this);
	}

	@Override
    public String getRootPackage() {
        return "com.fenvelin.apps.belveria";
    }

	public void share(Activity activity){
    	//TODO url raccourci :)... quand il y a du wifi !
    	String message = "Google Play Store : https://play.google.com/store/apps/details?id=com.fenvelin\n\n" +
                "App Store : https://itunes.apple.com/" + App.getGlobalResources().getString(R.string.current_language_code) + "/app/sitytrail-france/id424842434?mt=8";
    	// Used as the share subject; the chooser title comes from a string resource.
    	String chooserTitle = "SityTrail";

    	// The store links are substituted into the localized share template.
    	String msg = App.getGlobalResources().getString(R.string.share_app, message);

    	ShareCompat.IntentBuilder.from(activity)
				.setText(msg + "")
				.setSubject(chooserTitle)
				.setType("text/plain")
				.setChooserTitle(R.string.nav_drawer_share)
				.startChooser();
	}

    public static BelveriaAppStateChangeListener getAppStateChangeInfo() {
        return sAppStateChangeListener;
    }

	@Override
	public Resources getResources() {
		return super.getResources();
	}
}

/*
 * Prepares the Robolectric-hosted application, then hands over to BelveriaApp.onCreate. It
 * optionally points the app's clients at a server named by a system property, and installs a
 * default exception handler that prints. It then binds the download service, marks shared storage
 * as mounted and creates the manifest's content providers. Every step runs before super.onCreate,
 * because the app's own start reads those preferences, binds that service and checks storage.
 */
package com.fenvelin.apps.belveria;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.belveria.service.DataDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's Application as Robolectric hosts it (robolectric.properties): a device creates the
 * manifest's content providers (Firebase's init provider) before Application.onCreate, Robolectric
 * only after it, so this creates them first, as a device does. When the system property
 * {@value #SERVER_PROPERTY} names a server (the stand-in of stubs/server), the app's clients are
 * pointed at it through their development settings before the app starts.
 */
public class HostedBelveriaApp extends BelveriaApp {

	public static final String SERVER_PROPERTY = "app.debug.server";

	@Override
	public void onCreate() {
		// Null when the property is unset; preferences and the API level are then left as they
		// were.
		String server = System.getProperty(SERVER_PROPERTY);
		if (server != null) {
			// commit, not apply, so the values are written before super.onCreate reads them.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("app.debug.platform", "dev").putString("app.debug.server", server).commit();
			// The subscriptions client takes its level from here; the app sets it only when it builds
			// its first site client, after its first subscription check.
			com.fenvelin.libs.abo.GLVAboConstants.API_LEVEL = com.fenvelin.libs.sityapi.AbstractSityAPIClient.API_LEVEL_DEV;
		}
		// Crashlytics' handler ends the JVM (System.exit) when it finds no default handler to pass an
		// uncaught exception to (Firebase's session client fails so here: Robolectric binds its
		// service with a null binder). As a bare JVM does, such an exception is printed.
		if (Thread.getDefaultUncaughtExceptionHandler() == null) {
			// Installed only when no handler exists, so a handler that is already set is kept;
			// this one prints instead of ending the JVM.
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
				System.err.print("Exception in thread \"" + thread.getName() + "\" ");
				e.printStackTrace();
			});
		}
		// The main screen's start loads the categories, whose images start the download service: a
		// device hands the started service's binder to the app, Robolectric a null one unless a test
		// prepares the service (AppServices.prepare).
		Shadows.shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, DataDownloadService.class),
				Robolectric.buildService(DataDownloadService.class).get().onBind(null));
		// A device's shared storage is mounted; Robolectric's starts as removed, and the app's start
		// then reports its storage folder as not available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			// GET_PROVIDERS fills providers from the manifest; the array is null when none are
			// declared, hence the empty fallback on the next line.
			ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
			// Each provider is built through its no-argument constructor and attached, and
			// attachInfo runs the provider's onCreate.
			for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
				((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance()).attachInfo(this, info);
			}
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			// A missing class, constructor or package stops startup here, rather than letting the
			// app run without a provider.
			throw new IllegalStateException(e);
		}
		// Runs last, so the app's start sees the preferences, service binding, storage state and
		// providers set above.
		super.onCreate();
	}
}

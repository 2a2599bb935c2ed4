package com.fenvelin.apps.belveria;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * The app's Application as Robolectric hosts it (robolectric.properties): a device creates the
 * manifest's content providers (Firebase's init provider) before Application.onCreate, Robolectric
 * only after it, so this creates them first, as a device does.
 */
public class HostedBelveriaApp extends BelveriaApp {

	@Override
	public void onCreate() {
		try {
			ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
			for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
				((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance()).attachInfo(this, info);
			}
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}

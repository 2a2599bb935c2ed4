/*
 * Stands in for the parts of Android's service and location handling that Robolectric leaves out,
 * on top of AppLaunch. prepare must come before the app starts a service: it drops the app's
 * static runner, builds a controller and registers the service's binder for binding.
 * runStartedServices then drains the started-service queue, creating each prepared service once
 * and sending it a start command. enableGps resets the app's location singleton and turns the GPS
 * provider on, after which feedLocation pushes fixes and advances the looper clock.
 */
package com.fenvelin.apps.belveria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.belveria.service.DataDownloadService;
import com.belveria.service.DataDownloadServiceController;
import com.fenvelin.libs.geo.GLVBasicLocationManager;
import com.fenvelin.libs.service.ServiceRunner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test support for the app's services and location, doing what Android does on a device and
 * Robolectric does not: a started service is created and gets its start commands, a bound one
 * hands its binder to the app's connection; locations come from the location manager's GPS.
 */
public final class AppServices {

	/**
	 * One controller per service class; preparing the same class again replaces it.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();
	/**
	 * Marks the controllers that have already been created, so onCreate runs only once however
	 * many times a service is started.
	 */
	private static final Map<ServiceController<?>, Boolean> sCreated = new HashMap<>();
	/**
	 * Pre-incremented, so start ids begin at 1 and keep growing across every service and test in
	 * the JVM.
	 */
	private static int sStartId;

	private AppServices() {
	}

	/**
	 * Lets the app bind the service once it starts it; call before the action that starts it.
	 * The controller is kept here: the app holds its services only weakly. The app's runner of
	 * the service is dropped first: on a device each start of the app is a new process, while
	 * Robolectric keeps the app's static state from the tests run before in the same sandbox.
	 */
	public static <T extends Service> void prepare(Class<T> type) throws ReflectiveOperationException {
		// The runner's private static INSTANCES map, keyed by service class.
		Field runners = ServiceRunner.class.getDeclaredField("INSTANCES");
		runners.setAccessible(true);
		((Map<?, ?>) runners.get(null)).remove(type);
		// So is the download service's controller, which listens to the runner it found (the app's
		// start makes it, loading the categories).
		if (type == DataDownloadService.class) {
			Field controller = DataDownloadServiceController.class.getDeclaredField("__INSTANCE");
			controller.setAccessible(true);
			controller.set(null, null);
		}
		Application app = RuntimeEnvironment.getApplication();
		// buildService does not call onCreate; runStartedServices does that on the first start.
		ServiceController<T> controller = Robolectric.buildService(type);
		sServices.put(type, controller);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), controller.get().onBind(null));
		// Its own binder for its own intent, so that several prepared services run side by side.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), controller.get().onBind(null));
	}

	/** Creates the prepared services that the app started and runs their start commands. */
	public static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Drains the whole queue, including starts that this loop itself caused.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<? extends Service> controller = null;
			for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : sServices.entrySet()) {
				if (e.getKey().getName().equals(intent.getComponent().getClassName())) controller = e.getValue();
			}
			// A start of a service that was never prepared is dropped without running.
			if (controller == null) continue;
			if (!sCreated.containsKey(controller)) {
				controller.create();
				sCreated.put(controller, true);
			}
			controller.withIntent(intent).startCommand(0, ++sStartId);
		}
		// Lets the main-thread work posted by the start commands run.
		AppLaunch.idle();
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T get(Class<T> type) {
		// Throws NullPointerException if the type was never prepared.
		return (T) sServices.get(type).get();
	}

	/**
	 * Grants the location permissions and turns the GPS on. The app's GPS manager of a test run
	 * before (which listens to that test's Android LocationManager) is dropped, as a new process
	 * would start without it.
	 */
	public static void enableGps() throws ReflectiveOperationException {
		Field manager = GLVBasicLocationManager.class.getDeclaredField("__instance");
		manager.setAccessible(true);
		manager.set(null, null);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Robolectric's location manager reports the provider as enabled only after this call.
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** A GPS fix at the place, now, 5 m accurate, then the time passes by the given seconds. */
	public static void feedLocation(double latitude, double longitude, double altitude, int thenSeconds) {
		Application app = RuntimeEnvironment.getApplication();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
		location.setAccuracy(5);
		// Wall-clock time and the Robolectric elapsed-realtime clock are both set, so checks on a
		// fix's age see it as fresh.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Delivers the fix to the listeners already registered with the GPS provider.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
		// Advances the looper clock by thenSeconds and runs every task that falls due in that
		// time, such as timers.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(thenSeconds, TimeUnit.SECONDS);
	}

	/** Runs the main thread until the condition holds (work of the app's threads posts back to it). */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		// Unlike AppLaunch.idleUntil, this returns false on timeout instead of throwing, and it
		// checks the condition only after running the looper.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		// One last check at the deadline decides the result.
		return condition.getAsBoolean();
	}
}

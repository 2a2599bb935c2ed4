/*
 * Static helpers for Android device and app state: display shape, resource ids found by
 * reflection, the device id, raw text resources, ringer mode, intent resolution, content display
 * names and battery optimisation. Several methods get their Context or system services from
 * App.getApplication(), so the application object must be set up before they are called. The
 * methods keep no shared state. The ringer checks both read getRingerMode, and the battery checks
 * both first ask a device-specific protected-apps test.
 */
package com.fenvelin.libs.util.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.devicescompatibility.HuaweiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;

@SuppressWarnings("deprecation")
public class AndroidUtils {
	/**
	 * Public key string; no method in this class reads it.
	 */
	public static final String APP_LOGIC_SAVE_BATTERY_DIALOG_DONT_SHOW_AGAIN = "app.logic.saveBatteryDialog.dontShowAgain";
	/**
	 * 
	 * @return true if the device is of tablet size (regardless of the orientation)
	 */
	public static boolean isTablet(Display display) {
		// In rotation 0 or 180 the current width is the natural width, so a display that is wider
		// than tall in its natural orientation counts as a tablet; when rotated 90 or 270 the
		// sides swap, so height is compared instead.
		if (display.getOrientation() == Surface.ROTATION_0 || display.getOrientation() == Surface.ROTATION_180) {
			return (display.getWidth() > display.getHeight());
		} else {
			return display.getHeight() > display.getWidth();
		}
	}

	public static boolean isPhablet(Display display) {
		if (display.getOrientation() == Surface.ROTATION_0 || display.getOrientation() == Surface.ROTATION_180) {
			// The natural-orientation height, which is the current width when rotated, is compared
			// with DPI.toPixels(1000f).
			return (display.getHeight() > com.fenvelin.libs.util.android.DPI.toPixels(1000f));
		} else {
			return display.getWidth() > com.fenvelin.libs.util.android.DPI.toPixels(1000f);
		}
	}

	/**
	 * This will allow to find the id, given a resource. since getResource().getResourceName always return a lengthy not useful thing.
	 * 
	 * @param resourceType
	 * @param id
	 * @return the name of the field holding the id, or the id itself as text if none is found
	 */
	public static String getResourceNameFromResourceId(Class<?> resourceType, int id) {
		// getFields lists only public fields, inherited ones included; getInt(null) reads a static
		// int, and a field that is not a static int throws, which is printed and skipped.
		Field[] fields = resourceType.getFields();
		for (Field f : fields) {
			try {
				if (id == f.getInt(null))
					return f.getName();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// With no matching field, the id comes back as decimal text, so 42 gives "42".
		return "" + id;
	}

	/**
	 * A unique index foreach android device
	 */
	public static String getUDID() {
		App app = App.getApplication();
		// Reads the ANDROID_ID setting through the application's content resolver.
		return Settings.System.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static int getResourceIdFromResourceName(String resourceName, Class resourceType) {
		// -1 is returned when no public field has that name or its value can't be read as an int.
		int rid = -1;

		try {

			Class res = resourceType;
			Field field = res.getField(resourceName);
			rid = field.getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rid;
	}

	public static String getTextFromRawTextResource(Context context, int resourceID) throws IOException {
		Resources resources = context.getResources();
		InputStream inputStream = resources.openRawResource(resourceID);
		// An IOException raised while reading the stream propagates to the caller.
		String content = FileUtils.getContentsOfInputStream(inputStream);
		return content;
	}

	public static boolean isWear() {
		try {
			// Wearable support is detected by whether the WearableActivity class can be loaded,
			// not by querying the device.
			Class.forName("android.support.wearable.activity.WearableActivity");
			return true;
		} catch (java.lang.ClassNotFoundException e) {
			return false;
		}
	}

	@SuppressWarnings("unused")
	@Deprecated
	public static void invokeBrowser(Activity activity, String url) {
		Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(myIntent);
	}

	public static void vibrate(Context context, int miliseconds) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// The int duration widens to the long millisecond value that vibrate takes.
		v.vibrate(miliseconds);
	}

	public static Point getScreenSize() {
		WindowManager wm = (WindowManager) App.getApplication().getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		// Fills size with the default display's dimensions as the window manager reports them,
		// which follow the current rotation.
		wm.getDefaultDisplay().getSize(size);

		return size;
	}

	@Deprecated
	public static boolean isApplicationSentToBackground() {
		return App.getLifecycle().isAppInBackground();
	}

	/**
	 * Call to check if an intent can be handled by some installed apps<br>
	 * Usefull for cheking if a map app can be used to open a location before the button is clicked.
	 * 
	 * @param intent
	 * @return true if at least one activity can handle the intent
	 */
	public static boolean isIntentCallable(Intent intent) {
		PackageManager packageManager = App.getApplication().getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which
		// startActivity requires for an implicit intent.
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		return (activities.size() > 0);
	}

	public static int getRingerMode() {
		AudioManager am = (AudioManager) App.getApplication().getSystemService(Context.AUDIO_SERVICE);
		int mode = am.getRingerMode();
		return mode;
	}

	public static boolean isRingerEnabled() {
		// Only normal mode counts for the ringer, while the vibrator check below also accepts
		// vibrate mode and rejects only silent mode.
		return getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}

	public static boolean isVibratorEnabled() {
		return (getRingerMode() != AudioManager.RINGER_MODE_SILENT);
	}

	public static String getContentName(ContentResolver resolver, Uri uri) {
		Cursor cursor = resolver.query(uri, null, null, null, null);
		try {
			// The name comes from the first row's DISPLAY_NAME column; a result without that
			// column gives null, and the finally block closes the cursor on every path, including
			// the returns.
			cursor.moveToFirst();
			int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			if (nameIndex >= 0) {
				return cursor.getString(nameIndex);
			} else {
				return null;
			}
		} finally {
			cursor.close();
		}
	}

	private static boolean isWarningForDisablingBatteryOptimizationNeeded(Context context) {
		// Reports false when the protected-apps test applies; otherwise it reports true whenever
		// Build.MANUFACTURER is non-null.
		if (HuaweiUtils.hasHuaweiProtectedAppsLogic()) {
			return false;
		} else {
			if (Build.MANUFACTURER != null)
				return true;
			else
				return false;
		}
	}

	public static boolean isIgnoringBatteryOptimizations(Context context) {
		// When the protected-apps test applies, the result is false without asking PowerManager;
		// otherwise PowerManager answers for this app's package name.
		if (HuaweiUtils.hasHuaweiProtectedAppsLogic()) {
			return false;
		} else {
			return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getPackageName());
		}
	}
}

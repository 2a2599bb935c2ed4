package com.fenvelin.libs.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenvelin.libs.app.App;

import java.util.Map;

/**
 * Checks and requests of runtime permissions.
 */
public class GLVPermissionsManager {

    public static final String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Told whether the requested permissions were all granted.
     */
    public interface OnPermissionResultListener {
        void onPermissionResult(boolean granted);
    }

    private GLVPermissionsManager() {
    }

    /**
     * @return true if the application holds the permission.
     */
    public static boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(App.getApplication(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the user for the permission if the application does not hold it yet; the answer comes
     * to the activity's onRequestPermissionsResult with the request code.
     */
    public static void askForPermissionIfNeeded(Activity activity, String permission, int requestCode) {
        if (!checkPermission(permission)) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * @throws SecurityException when neither the fine nor the coarse location permission is held.
     */
    public static void throwIfMissingLocationPermissions(Context context) {
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            throw new SecurityException("Missing location permissions");
        }
    }

    /**
     * Registers a request of several permissions on the activity; the listener is told whether
     * all of them were granted. Registered in the activity's result registry without a lifecycle,
     * so that it may be asked once the screen is started (registerForActivityResult may not).
     */
    public static ActivityResultLauncher<String[]> registerForPermissionResult(ComponentActivity activity, OnPermissionResultListener listener) {
        return activity.getActivityResultRegistry().register(GLVPermissionsManager.class.getName(), new ActivityResultContracts.RequestMultiplePermissions(),
                result -> listener.onPermissionResult(allGranted(result)));
    }

    /**
     * Registers a request of several permissions on the fragment's activity; the listener is told
     * whether all of them were granted.
     */
    public static ActivityResultLauncher<String[]> registerForPermissionResult(Fragment fragment, OnPermissionResultListener listener) {
        return registerForPermissionResult(fragment.requireActivity(), listener);
    }

    private static boolean allGranted(Map<String, Boolean> result) {
        if (result.isEmpty()) return false;
        for (Boolean granted : result.values()) {
            if (granted == null || !granted) return false;
        }
        return true;
    }
}

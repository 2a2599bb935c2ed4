/*
 * Detects whether the device has a vendor "protected apps" settings screen and opens that screen
 * or related vendor settings. hasHuaweiProtectedAppsLogic probes for the activity named by
 * getProtectedAppsActivityPackage and caches the answer in a static field.
 * showHuaweiProtectedAppsSettings builds an "am start" shell command from that same class name and
 * the current user's serial number from getUserSerial. When the command exits with 255 on API 28
 * or later, it tries three explicit activities in turn. The remaining methods pick a description
 * string by SDK level or return a notification-settings intent only when it resolves.
 */
package com.fenvelin.libs.devicescompatibility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenvelin.libs.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.android.AndroidUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HuaweiUtils {
    private static String PREF_PROTECTED_APPS = "skipProtectedAppsMessageV2";

    /**
     * Null means the probe has not run yet. After the first call, the value stays fixed for the
     * life of the process.
     */
    private static Boolean isHuaweiDevice;

    public static boolean hasHuaweiProtectedAppsLogic() {
        if (isHuaweiDevice == null) {
            Intent i = new Intent();
            // Probes the same class name that showHuaweiProtectedAppsSettings launches, so the
            // check and the launch stay in step across SDK levels.
            i.setClassName("com.huawei.systemmanager", getProtectedAppsActivityPackage());
            final boolean hasActivity = AndroidUtils.isIntentCallable(i);

            // A false result is cached too, so a device that fails the first probe is never probed
            // again.
            isHuaweiDevice = hasActivity;
        }

        return isHuaweiDevice;
    }


    /**
     * Three SDK bands map to three strings: below 24, 24 to 25, and 26 and up. For example, SDK 25
     * skips the first test and returns the android7 text.
     */
    public static int getProtectedAppsDescriptionRes() {
        if (Build.VERSION.SDK_INT < 24) {
            return R.string.desc_huawei_protected_apps_android6;
        }

        if (Build.VERSION.SDK_INT < 26) {
            return R.string.desc_huawei_protected_apps_android7;
        }

        return R.string.desc_huawei_protected_apps_android8;
    }


    /**
     * Returns a fully qualified activity class name, not a package. The class differs below API 26
     * and from 26 on.
     */
    private static String getProtectedAppsActivityPackage(){
        if (Build.VERSION.SDK_INT < 26) {
            return "com.huawei.systemmanager.optimize.process.ProtectActivity";
        }

        return "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity";
    }


    /**
     * this is hack needed for Huawei devices to work properly in settings
     */
    static public void showHuaweiProtectedAppsSettings(Context context) {
        //Set command to show app as protected
        try {
            // Rewrites the class name into am's "package/.RelativeClass" form. For example,
            // systemmanager.optimize.process.ProtectActivity becomes
            // systemmanager/.optimize.process.ProtectActivity.
            String sCommand =
                    "am start -n " + getProtectedAppsActivityPackage().replace(".systemmanager.", ".systemmanager/.");
            // getUserSerial returns an empty string when the serial can't be read, and then
            // nothing follows --user.
            sCommand += " --user " + getUserSerial();

            Process process = Runtime.getRuntime().exec(sCommand);
            // Blocks the calling thread until the shell command ends. exitValue may only be read
            // after the process has finished.
            process.waitFor();
            // Only exit code 255 leads to the fallbacks, and only on API 28 or higher. Any other
            // code, or an older SDK, ends the method here.
            if (process.exitValue() == 255) {
                if (Build.VERSION.SDK_INT >= 28) {
                    // Open the startup manager app list
                    try {
                        ComponentName compName =
                                new ComponentName("com.huawei.systemmanager",
                                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                        Intent i = new Intent();
                        // NEW_TASK lets the start work from a non-Activity context, such as the
                        // application context.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setComponent(compName);
                        context.startActivity(i);
                    } catch (SecurityException e2) {
                        // Fall back to the power manager
                        try {
                            // Reached only if starting the startup-manager list threw
                            // SecurityException.
                            ComponentName compName = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.HwPowerManagerActivity");
                            Intent i = new Intent();
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setComponent(compName);
                            context.startActivity(i);
                        }catch (SecurityException e) {
                            // Last resort: the system battery usage settings
                            ComponentName compName = new ComponentName("com.android.settings",
                                    "com.android.settings.Settings$PowerUsageSummaryActivity");
                            // This last start has no handler of its own. A SecurityException here
                            // goes to the outer catch, like exec and waitFor failures.
                            Intent i = new Intent();
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setComponent(compName);
                            context.startActivity(i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure is only printed, so the caller can't tell whether any screen opened.
            e.printStackTrace();
        }
    }

    /**
     * Reads the current user's serial number by reflection: Process.myUserHandle(), then
     * UserManager.getSerialNumberForUser(handle). It returns an empty string if the service is
     * missing, the serial is null, or a listed reflective exception occurs.
     */
    private static String getUserSerial() {
        //noinspection ResourceType
        Object userManager = App.getApplication().getSystemService(Context.USER_SERVICE);
        if (userManager == null) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            // myUserHandle is static, so the receiver passed to invoke is ignored.
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            // The parameter type is taken from the runtime class of the handle that was just
            // obtained.
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        // Reached only after one of the caught reflective exceptions.
        return "";
    }


    /**
     * Returns an explicit intent for the vendor notification-management activity, or null when it
     * doesn't resolve, so callers must check for null.
     */
    public static Intent getNotificationSettingsIntent() {
        // Try opening the notification settings.
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager", "com.huawei.notificationmanager.ui.NotificationManagmentActivity");
        if (AndroidUtils.isIntentCallable(intent)) {
            return intent;
        } else {
            // Notification settings page doesn't exist on this device
            return null;
        }
    }
}

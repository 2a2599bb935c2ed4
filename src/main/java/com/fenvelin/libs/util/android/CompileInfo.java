/*
 * Reports build details of the running app: version name and code from the PackageManager, a build
 * date taken from the APK file's modification time, and BuildConfig fields read by reflection. One
 * instance, created on the first instance() call, holds the timestamp. The BuildConfig lookups are
 * static and resolve the class name from the application.
 */
package com.fenvelin.libs.util.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.app.ConfigReadable;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CompileInfo {


    private static CompileInfo compileInfo;
    private long mCompileTimestamp;

    public static CompileInfo instance(){
        if (null == compileInfo) compileInfo = new CompileInfo();
        return compileInfo;
    }
  
    /**
     * Reads the timestamp once; if the lookup fails for any reason, the current time is used, so
     * the date then reflects first use rather than the APK file.
     */
    private CompileInfo(){
        try {
            ApplicationInfo appInfo = App.getApplication().getPackageManager().getApplicationInfo(App.getApplication().getPackageName(), 0);
            File apkFile = new File(appInfo.sourceDir);
            mCompileTimestamp = apkFile.lastModified();
        } catch (Exception e) {
            mCompileTimestamp = new Date().getTime();
        }
    }
    
    /**
     * Get the version name followed by the compile date
     */
    public String getCompleteVersionName(){
        String version = "?.?";
        try {
            PackageInfo info = App.getApplication().getPackageManager().getPackageInfo(App.getApplication().getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Yields the version name, a space and the date as yyyy.MM.dd in parentheses, with "?.?"
        // as the version when the package lookup fails.
        return version+" (" + new SimpleDateFormat("yyyy.MM.dd").format(getCompileDate())+")";
    }

    public String getBuildVersion(){
        String version = "?.?";
        try {
            PackageInfo info = App.getApplication().getPackageManager().getPackageInfo(App.getApplication().getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return version;
    }

    public int getBuildCode(){
        // Stays -1 when the package cannot be found.
        int code = -1;
        try {
            PackageInfo info = App.getApplication().getPackageManager().getPackageInfo(App.getApplication().getPackageName(), 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return code;
    }
    
    public Date getCompileDate(){
        return new Date(mCompileTimestamp);
    }
    
    public boolean isDebug() {
        final Object buildConfigValue = getBuildConfigValue("DEBUG");
        if (null == buildConfigValue) return false;
        // A missing BuildConfig class or DEBUG field gives false.
        return (Boolean) buildConfigValue;
    }

    public static boolean compareBuildConfigValue(String fieldName, String value) {
        if (null == fieldName) return false;
        final Object buildConfigValue =  getBuildConfigValue(fieldName);
        if (null == buildConfigValue) return false;
        // Compares with equals against a String, so only String fields can match; a boolean field
        // compared with "true" gives false.
        return buildConfigValue.equals(value);
    }


    /**
     * Get a value from the BuildConfig class of the app's root package.
     */
    public static  Object getBuildConfigValue(String fieldName) {
        final String rootPackage = getRootPackage();
        try {
            // Loads the root package's BuildConfig by name and reads a public static field; a
            // missing class, a missing field or denied access prints the stack trace and returns
            // null.
            Class<?> clazz = Class.forName(rootPackage + ".BuildConfig");
            Field field = clazz.getField(fieldName);
            return field.get(null);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }catch (NoSuchFieldException e){
            e.printStackTrace();
        }catch (IllegalAccessException e){
            e.printStackTrace();
        }
        return null;
    }


    @Deprecated
    public static Object getBuildConfigValue(Context context, String fieldName) {
        return getBuildConfigValue(fieldName);
    }

    private static String getRootPackage(){
        String rootPackage;
        // An application implementing ConfigReadable names the package holding BuildConfig itself;
        // otherwise the package name is used.
        if (App.getApplication() instanceof ConfigReadable){
            rootPackage = ((ConfigReadable)App.getApplication()).getRootPackage();
        } else {
            rootPackage = App.getApplication().getPackageName();
        }
        return rootPackage;
    }
      
}

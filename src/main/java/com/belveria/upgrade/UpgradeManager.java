/*
 * Runs one-time upgrade tasks after moving from an older app version: uploading the old flags
 * database and deleting obsolete files. processUpgrade runs the flag upload before the cleanup,
 * and each task is guarded by its own boolean preference so that after it completes it is skipped
 * on later calls. Both tasks look up the old storage location through getOldVersionStoragePath and
 * fall back to, or also handle, the "fenvelin" folder under the current storage path.
 */
package com.belveria.upgrade;

import android.content.SharedPreferences;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.sityapi.GLVSityAPIExecutor;
import com.fenvelin.libs.sityapi.GLVBelveriaApiClientFactory;
import com.fenvelin.libs.sityapi.SityAPIException;
import com.fenvelin.libs.sityapi.SityAPIKey;
import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.FileUtils;
import com.fenvelin.belveria.apiclient.GLVBelveriaApiClient;
import com.belveria.connectivity.AppConnectivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpgradeManager {
    private static UpgradeManager __INSTANCE ;

    /**
     * The instance is created lazily on the first call and the same object is returned afterwards.
     */
    public static UpgradeManager instance(){
        if(__INSTANCE==null){
            __INSTANCE = new UpgradeManager();
        }

        return __INSTANCE;
    }

    public void processUpgrade(){
        upgradeFlags();
        processCleanup();
    }

    /**
     * Uploads the old flags database once, needing an account and a good enough connection; if
     * either is missing it returns without setting the done flag, so a later call tries again.
     */
    public void upgradeFlags(){
        if(App.getPreferences().getBoolean("app.upgrade.flags.uploaded",false)){
            GLog.i("UpgradeManager","Flags already uploaded");
            return;
        }

        if(!GLVSityAccountDataManager.instance().hasAccount() || !AppConnectivity.instance().hasSufficientConnection()){
            GLog.i("UpgradeManager","Flags upload not possible at the moment");
            return;
        }

        GLog.i("UpgradeManager","Uploading flags from old version");


        try{
            String oldVersionStoragePath = getOldVersionStoragePath();
            File flagsDbFile = null;
            if(oldVersionStoragePath!=null){
                String sOldFlagDB = oldVersionStoragePath+ File.separator+"flagfile.db";
                flagsDbFile = new File(sOldFlagDB);
            }
            // The old path is tried first; when it is unknown or has no database, the same file
            // name is looked up under the current storage's fenvelin folder.
            if(flagsDbFile ==null || !flagsDbFile.exists()) {
                GLog.i("UpgradeManager", "Flags database not found in old application storage path, trying in current application storage path");
                //Try to use current storage path
                String sFlagsDB = GLVStorageOptions.getCurrentStoragePath() + File.separator + "fenvelin" + File.separator + "flagfile.db";
                flagsDbFile = new File(sFlagsDB);
            }
            if(flagsDbFile.exists()){
                //Upload it
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
                String timeStamp = sdf.format(new Date());
                // The upload folder is named after the flags word plus the current time in
                // day/month/year hour:minute form, so each upload gets its own folder.
                final String folderName = App.getGlobalResources().getString(R.string.word_flags)+" " +timeStamp;
                final GLVBelveriaApiClient apiclient = GLVBelveriaApiClientFactory.getApiClient(SityAPIKey.getAppKey());
                // The anonymous executor can only capture effectively final variables, hence this
                // copy of the file reference.
                final File finalFlagsDbFile = flagsDbFile;
                GLVSityAPIExecutor.executeTaskWithAuthentication(new GLVSityAPIExecutor.Executor() {
                    @Override
                    public Object onExecute(int attempt) throws SityAPIException {
                        apiclient.uploadOldFlags(finalFlagsDbFile,folderName);
                        return null;
                    }
                },apiclient,true);

                GLog.i("UpgradeManager","Flags upload successful");


                // After the upload the file is moved to the storage root as flagfile_uploaded.db,
                // so a rerun no longer finds it under either searched name; renameTo's result is
                // not checked.
                flagsDbFile.renameTo(new File(GLVStorageOptions.getCurrentStoragePath() + File.separator + "flagfile_uploaded.db"));

                GLog.i("UpgradeManager","Flags file renamed");
                App.getPreferences().putBoolean("app.upgrade.flags.uploaded",true);

            }else{
                //Doesn't exist
                GLog.i("UpgradeManager","Flags database doesn't exist");
                // A missing database also counts as done, so the search is not repeated on later
                // launches.
                App.getPreferences().putBoolean("app.upgrade.flags.uploaded",true);
            }
        }catch(Exception ex){
            GLog.i("UpgradeManager","Flags upload failed");
            return;
        }

    }

    /**
     * Deletes the old version's files from the current fenvelin directory and, if it differs, from
     * the old one. Then it marks cleanup done.
     */
    private void processCleanup(){
        //Cleanup old files
        if(App.getPreferences().getBoolean("app.upgrade.cleanup.finished",false)){
            //Cleanup already done
            GLog.i("UpgradeManager","Cleanup already done");
            return;
        }
        GLog.i("UpgradeManager","Cleaning up old version files");

        String oldVersionStoragePath = getOldVersionStoragePath();
        if(oldVersionStoragePath!=null)GLog.i("UpgradeManager","oldVersionStoragePath="+oldVersionStoragePath);

        String currentVersionStoragePath = GLVStorageOptions.getCurrentStoragePath()+File.separator+"fenvelin";
        if(currentVersionStoragePath!=null)GLog.i("UpgradeManager","currentVersionStoragePath="+currentVersionStoragePath);
        // The current folder is always cleaned; the old folder gets a second pass only when it is
        // known and differs, so the same folder is not processed twice.
        processCleanup(currentVersionStoragePath);
        if(currentVersionStoragePath==null || (oldVersionStoragePath!=null && !currentVersionStoragePath.equals(oldVersionStoragePath))){
            processCleanup(oldVersionStoragePath);
        }

        // The flag is set whether or not the deletions succeeded, so cleanup runs at most once
        // after it reaches this point.
        App.getPreferences().putBoolean("app.upgrade.cleanup.finished",true);
        GLog.i("UpgradeManager","Cleanup finished");
    }

    /**
     * Removes a fixed list of old files and folders under the given path, then the map cache; the
     * FileUtils helpers report nothing back, so a missing entry does not stop the others.
     */
    private void processCleanup(String fenvelinStoragePath){
        GLog.i("UpgradeManager","Cleaning up old version files for storage path "+fenvelinStoragePath);

        File toDelete;
        //Delete files
        toDelete = new File(fenvelinStoragePath + File.separator + "accountlist.o");
        FileUtils.deleteFile(toDelete);

        toDelete = new File(fenvelinStoragePath + File.separator + "locallist.o");
        FileUtils.deleteFile(toDelete);

        toDelete = new File(fenvelinStoragePath + File.separator + "temp.sqlite");
        FileUtils.deleteFile(toDelete);

        toDelete = new File(fenvelinStoragePath + File.separator + "tracklist.o");
        FileUtils.deleteFile(toDelete);

        toDelete = new File(fenvelinStoragePath + File.separator + "tracklist.xml");
        FileUtils.deleteFile(toDelete);

        toDelete = new File(fenvelinStoragePath + File.separator + "userlist.xml");
        FileUtils.deleteFile(toDelete);

        toDelete = new File(fenvelinStoragePath + File.separator + "avatars");
        FileUtils.deleteDirectory(toDelete);

        toDelete = new File(fenvelinStoragePath + File.separator + "dtm");
        FileUtils.deleteDirectory(toDelete);

        toDelete = new File(fenvelinStoragePath + File.separator + "moredata");
        FileUtils.deleteDirectory(toDelete);

        toDelete = new File(fenvelinStoragePath + File.separator + "sym");
        FileUtils.deleteDirectory(toDelete);

        toDelete = new File(fenvelinStoragePath + File.separator + "vecdb");
        FileUtils.deleteDirectory(toDelete);


        GLog.i("UpgradeManager","Cleaning up old version maps for storage path "+fenvelinStoragePath);

        toDelete = new File(fenvelinStoragePath + File.separator + "mapscache");
        FileUtils.deleteDirectory(toDelete);

        GLog.i("UpgradeManager","Cleanup finished for storage path "+fenvelinStoragePath);
    }

    /**
     * Reads the storage path the old version kept in the "PrefFile" preferences and appends
     * "fenvelin". It returns null if no path was recorded.
     */
    private String getOldVersionStoragePath()
    {
        // Mode 0 is Context.MODE_PRIVATE; the old version's settings are read from its own
        // "PrefFile" store, not from App's preferences.
        SharedPreferences sp = App.getApplication().getSharedPreferences("PrefFile", 0);
        if(sp!=null)
        {
            String sStoragePath = sp.getString("storagepath",null);
            // No old version storage path recorded
            if(sStoragePath==null)return null;
            // A recorded path such as /sdcard gives /sdcard/fenvelin, the same layout the current
            // path uses.
            return sStoragePath+File.separator+"fenvelin";
        }
        return null;
    }



}

/*
 * Support exports that copy the app's private database files or its log folder to shared storage,
 * then hand the copy to a send chooser so the user can share it. Each database export deletes any
 * earlier copy, copies the file, then calls exportFile(). If any of those steps throws, a toast
 * shows where the copy should be so the user can send it by hand. The record export also needs a
 * running recorder service and returns silently without one.
 */
package com.belveria.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.util.android.FileUtils;
import com.belveria.data.db.RecordDatabase;
import com.belveria.service.GPSRecorderService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DebugUtils {

    public static void exportDataDatabase(Context ctx) {
        final File input = new File("/data/data/" + ctx.getPackageName() + "/databases/datadb");
        final File output = new File(GLVStorageOptions.getMainStoragePath() + "/datadb.sqlite");
        try {
            // Removes the previous export so each run starts from a fresh file.
            output.delete();
            FileUtils.copy(new FileInputStream(input), new FileOutputStream(output));

            exportFile(ctx, output, "Data database export");

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ctx, "Please send database file located in " + output.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }

    /** Export the current record database of the service. Only possible when the user is recording a trail */
    public static void exportCurrentRecordDatabase(Context ctx) {
        final ServiceRunner serviceRunner = ServiceRunner.getRunner(GPSRecorderService.class);
        final GPSRecorderService recorderService = (GPSRecorderService) serviceRunner.getService();
        // Returns without any message when the runner holds no service instance.
        if (recorderService == null) return;
        final RecordDatabase database = recorderService.getRecord().getDatabase();

        // The export is named after the recording database, e.g. a database called record1 becomes
        // record1.sqlite in the main storage folder.
        File output = new File(GLVStorageOptions.getMainStoragePath() + "/" + database.getDatabaseName() + ".sqlite");

        try {
            final File input = database.getDatabaseFile();
            output.delete();
            FileUtils.copy(new FileInputStream(input), new FileOutputStream(output));

            exportFile(ctx, output, "Record database export");

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ctx, "Please send database file located in " + output.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }

    public static void exportMapDatabase(Context ctx) {
        File output = new File(GLVStorageOptions.getMainStoragePath() + "/mapdb.sqlite");
        try {
            final File input = new File("/data/data/" + ctx.getPackageName() + "/databases/mapdb");

            output.delete();
            FileUtils.copy(new FileInputStream(input), new FileOutputStream(output));

            exportFile(ctx, output, "Map database export");


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ctx, "Please send database file located in " + output.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }

    public static void exportMaptilesDatabase(Context ctx) {
        File output = new File(GLVStorageOptions.getMainStoragePath() + "/maptilecache.db");
        try {
            final File input = new File("/data/data/" + ctx.getPackageName() + "/databases/maptilecache.db");

            output.delete();
            FileUtils.copy(new FileInputStream(input), new FileOutputStream(output));

            exportFile(ctx, output, "Maptiles database export");


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ctx, "Please send database file located in " + output.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }


    public static void exportFile(Context ctx, final File file, final String dialogTitle) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The MIME type stays text/plain whether the shared file is a database or a zip archive.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriFromFile(file));
        // An exception from startActivity reaches the calling database export's catch, which then
        // shows the fallback toast.
        ctx.startActivity(Intent.createChooser(intent, dialogTitle));
    }

    public static void exportLog(Context ctx) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
            Date date = new Date();
            // A timestamp down to the second keeps each export's zip name distinct from earlier
            // ones.
            String currentTime = formatter.format(date);

            String storage = GLVStorageOptions.getCurrentStoragePath();
            String logFolder = storage + File.separator + "logs";
            String zipFileName = "logs_export_" + currentTime + ".zip";
            String zipFile = storage + File.separator + zipFileName;
            File[] files = new File(logFolder).listFiles();

            if (files != null) {
                List<File> list = new ArrayList<>(Arrays.asList(files));
                for (int i = 0; i < list.size(); i++) {
                    // Remove folders from file list
                    if (!list.get(i).isFile()) {
                        list.remove(i);
                        // Stepping back after a removal keeps the index on the element that
                        // shifted into this slot; e.g. with [dir, file], the dir is removed at 0
                        // and the file is then checked at 0 too.
                        i--;
                    }
                }

                // Only top-level files are zipped, since subfolders were filtered out above.
                ZipUtils.zip(list, zipFile);
            }

            // If the log folder could not be listed, no zip is written here, but the chooser is
            // still opened for this path.
            final File file = new File(zipFile);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriFromFile(file));
            ctx.startActivity(Intent.createChooser(intent, "Log Export"));
        } catch (IOException e) {
            // Only IOException is caught; other failures reach the caller.
            e.printStackTrace();
        }
    }
}

/*
 * Extends TiledHgtReader so that tile lookups also keep the map database index and the downloads
 * in line with the files on disk. getFuture first lets the parent load the tile. When no future
 * comes back and the file has no index entry, it queues a download. When no future comes back but
 * isHgtFileEntryExisting holds for both flag values, the entry is reset to -2, 0 and a redownload
 * is requested. A loaded file with the wrong size is reset the same way and null is returned.
 */
package com.belveria.location;

import com.fenvelin.libs.maps.TiledHgtReader;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.util.GLog;
import com.belveria.connectivity.AppConnectivity;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.service.MapDownloadService;
import com.belveria.service.MapDownloadServiceController;

import java.io.File;
import java.util.concurrent.Future;

public class HgtReaderWithDownload extends TiledHgtReader {
    private static HgtReaderWithDownload instance_with_download;

    /**
     * Synchronized creation; the arguments only matter on the first call.
     */
    public static synchronized HgtReaderWithDownload getInstance(String path, int scale, int size) {
        if (instance_with_download == null) {
            GLog.i("hgtdownload", "----- INSTANCIATING HgtReaderWithDownload -----");
            instance_with_download = new HgtReaderWithDownload(path, scale, size);
        }
        return instance_with_download;
    }

    public HgtReaderWithDownload(String path, int hgtScale, int hgtSize) {
        super(path, hgtScale, hgtSize, 4);
    }

    @Override
    public Future<short[][]> getFuture(int iCoordinate, int jCoordinate, int conversion, int colIndex) {
        Future<short[][]> future = super.getFuture(iCoordinate, jCoordinate, conversion, colIndex);
        String filename = getHgtFileName(iCoordinate, jCoordinate);
        // A null future from the parent is handled as "file not on disk", as the log message
        // states.
        if (future == null) {
            if (DatabaseHelper.getMapDatabase().isHgtFileEntryExisting(filename, false)) {
                // If only the lookup with flag false holds, nothing is requested; both must hold
                // before the index entry is reset and a redownload started.
                if (DatabaseHelper.getMapDatabase().isHgtFileEntryExisting(filename, true)) {
                    GLog.i("hgtdownload", "INCOHERENT STATE - file not existing but existing entry in indexer for : " + filename + " - updating indexer");
                    DatabaseHelper.getMapDatabase().updateHgtFile(filename, -2, 0);
                    askHgtFileRedownload();
                }
            } else {
                askHgtFileDownload(filename);
            }
        } else {
            // hasDtmFile also deletes a file of the wrong size, and returning null keeps the
            // caller from using a future backed by that file.
            if (!DtmUtils.hasDtmFile(DtmUtils.getDtmDirectoryPath() + File.separator + filename)) {
                GLog.i("hgtdownload", "INCOHERENT STATE - corrupted file : " + filename + " - updating indexer");
                DatabaseHelper.getMapDatabase().updateHgtFile(filename, -2, 0);
                askHgtFileRedownload();
                return null;
            }
        }
        return future;
    }

    private void askHgtFileDownload(String filename) {
        GLog.i("hgtdownload", "asking for HGT file download from HGT reader : " + filename);

        MapDownloadService service = (MapDownloadService)ServiceRunner.getRunner(MapDownloadService.class).getService();
        // The task is queued whatever the connectivity; starting the download happens only when
        // the connection is sufficient.
        MapDownloadServiceController.instance().addHgtDownloadTask(filename);
        if(AppConnectivity.instance().hasSufficientConnection()) {
            if (service == null) {
                MapDownloadServiceController.instance().startDownload();
            } else {
                service.startLookupHgtDownload();
            }
        }
    }

    private void askHgtFileRedownload() {
        GLog.i("hgtdownload", "asking for HGT file redownload from HGT reader");

        MapDownloadService service = (MapDownloadService)ServiceRunner.getRunner(MapDownloadService.class).getService();
        // Unlike askHgtFileDownload, this adds no task and skips the connectivity check. Without a
        // running service the controller starts the download; otherwise the running service looks
        // up pending HGT downloads.
        if (service == null) {
            MapDownloadServiceController.instance().startDownload();
        } else {
            service.startLookupHgtDownload();
        }
    }
}

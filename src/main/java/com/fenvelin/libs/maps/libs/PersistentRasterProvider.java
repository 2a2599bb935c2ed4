package com.fenvelin.libs.maps.libs;

import com.fenvelin.libs.maps.cache.GAreaDownload;
import com.fenvelin.libs.util.exceptions.HttpNotFoundException;

public interface PersistentRasterProvider extends RasterProvider, PersistentProvider {
    /**
     * Whether tiles may be downloaded for offline storage.
     */
    boolean isDownloadable();

    /** The highest zoom level provided by the source. */
    int getSourceMaxZoomLevel();

    /** To tell a rough estimate of average tile size, so that we can estimate the average size of a selected region */
    long getAverageTileSize();

    @Override
    String name();

    /**
     * Stores one tile for the download; overwrite replaces a tile already stored.
     */
    boolean tilePersist(GAreaDownload download, int xtile, int ytile, int zoom, boolean overwrite) throws HttpNotFoundException;
}

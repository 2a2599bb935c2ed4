/*
 * Contract for a download source: expected size, restorability, remote URL, local path and
 * attached JSON.
 */
package com.belveria.data.download;

public interface DownloadableObject {
    long fileSize();
    boolean isDownloadRestorable();
    String fileURL();
    String filePath();
    String jsonData();
}

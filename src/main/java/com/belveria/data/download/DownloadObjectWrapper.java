/*
 * Mutable holder for one file transfer. The constructor copies the size, URL, path and JSON
 * payload from a DownloadableObject. Progress, timestamp, URI list and flags start at their
 * defaults and are set directly through the public fields.
 */
package com.belveria.data.download;

import android.net.Uri;

import java.util.ArrayList;

public class DownloadObjectWrapper {
        public long fileSize;
        public String fileURL;
        public String filePath;
        public long bytesDownloaded;
        public ArrayList<Uri> mFileUrls;
        public long lastModified;
        public boolean downloaded;
        public String jsonData;
        public boolean errorOccured;
        public DownloadObjectWrapper(DownloadableObject p_from)
        {
            fileSize = p_from.fileSize();
            fileURL = p_from.fileURL();
            filePath = p_from.filePath();
            jsonData = p_from.jsonData();
        }
        public DownloadObjectWrapper()
        {
            
        }
        
}

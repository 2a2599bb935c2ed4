package com.fenvelin.libs.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Writes every entry of a zip archive under one output folder.
 */
public class Unzipper {

    /**
     * Extracts a zip file into a folder.
     * @param zipFile The zip file to extract.
     * @param outputFolder The folder where the contents of this zip file should be written.
     * @throws IOException 
     */
    @SuppressWarnings("unused")
	public static void unzip(File zipFile, File outputFolder) throws IOException {
    	
        ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));

        try {
            ZipEntry entry = null;
            byte[] buf = new byte[8192];
            // Canonical form resolves "..", so paths can be compared by prefix.
            String root = outputFolder.getCanonicalPath();

            while ((entry = zipIn.getNextEntry()) != null) {
                
                File file = new File(outputFolder, entry.getName());

                // refuse entries that would end up outside the output folder
                String path = file.getCanonicalPath();
                // Adding the separator rejects siblings sharing the prefix, such as "out2" next to
                // "out".
                if (!path.equals(root) && !path.startsWith(root + File.separator))
                    throw new IOException("Entry is outside of the target folder: " + entry.getName());

                // some zip stored files as entries only
                File dir = entry.isDirectory() ? file : file.getParentFile();

                // mkdirs returns false if creation fails, but a folder that already exists is
                // accepted by the first test.
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());

                if (entry.isDirectory())
                    continue;

                FileOutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    // Reading stops at the end of the current entry, not the whole archive; the
                    // buffer is reused for every entry.
                    while ((n = zipIn.read(buf)) != -1)
                        out.write(buf, 0, n);
                } finally {
                    // Each file is closed even if a write fails; the archive stream stays open for
                    // the next entry.
                    out.close();
                }

            }

        } finally {
            zipIn.close();
        }
    }

}

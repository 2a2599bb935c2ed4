/*
 * Streams each listed file into a new zip archive as a top-level entry named after the file,
 * copying through one shared 8192-byte buffer.
 */
package com.belveria.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive helpers.
 */
public class ZipUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Writes the given files, flat (by their name), into the zip file at zipFilePath.
     */
    public static void zip(List<File> files, String zipFilePath) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFilePath));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            for (File file : files) {
                // Each input is closed in its own finally, and the outer finally closes the
                // archive on every path. Two files with the same name make putNextEntry throw a
                // ZipException, which ends the whole zip.
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
                try {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    int count;
                    while ((count = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.closeEntry();
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
    }
}

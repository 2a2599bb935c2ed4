/*
 * Counts of imported and failed files from one folder import run.
 */
package com.belveria.share;

public class ImportResult {
    public int importedFilesCount = 0;
    public int failedFilesCount = 0;
}

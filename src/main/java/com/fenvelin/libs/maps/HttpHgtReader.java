/*
 * Supplies HGT elevation grids by download instead of from local files, reusing the parent's
 * future cache and executor. The overridden task is lazy: nothing is fetched until the parent's
 * getFuture submits it. Any download error is logged and rethrown, so it reaches callers through
 * the future as an ExecutionException.
 */
package com.fenvelin.libs.maps;

import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;

import java.util.concurrent.Callable;

public class HttpHgtReader extends HgtReader {

    private static HttpHgtReader singleton;
    /**
     * Holds its own instance, separate from the parent's. The arguments are ignored on every call
     * after the first.
     */
    public static synchronized HttpHgtReader getInstance(String path, int pallelism, int hgtRowSize) {
        if (singleton == null) {
            // important to use only one instance of the HgtReader so both its caches are centralized
            GLog.v("----- INSTANCIATING HttpHgtReader -----");
            singleton = new HttpHgtReader(path, pallelism, hgtRowSize);
        }

        return singleton;
    }

    public HttpHgtReader(String path, int parallelism, int hgtRowSize) {
        super(path, parallelism, hgtRowSize);
    }

    @Override
    protected Callable<short[][]> getCallable(final int iLat, final int iLon) {
        return (new Callable<short[][]>() {
            
            @Override
            public short[][] call() throws Exception {
                String fileName = getHgtFileName(iLat, iLon);
                // The file name is appended without a separator, so the base path must already end
                // with one.
                String filePath = directoryPath + fileName;

                short[][] data;
                try {
                    data = HttpUtils.downloadHgtFile(filePath, hgtSamplesPerRow, hgtSamplesPerRow);
                } catch (Throwable e) {
                    GLog.w("Cannot download Hgt file: " + filePath, e);
                    throw e;
                }
                return data;
            }
        });
    }
}

package com.fenvelin.libs.maps;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Elevations read from HGT files fetched over HTTP.
 */
public class HttpHgtReaderTest {

    @Test
    public void aTileThatCannotBeDownloadedGivesNoElevation() {
        // Nothing listens on port 1, so the download fails.
        HttpHgtReader reader = new HttpHgtReader("http://127.0.0.1:1/", 1, 5);
        assertTrue(Double.isNaN(reader.getElevationFromHgt(50.5, 4.5)));
        assertNull(reader.getData(50, 4));
    }
}

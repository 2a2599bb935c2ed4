/*
 * Writes one small HGT cell to a temporary folder and reads elevations from it through
 * TiledHgtReader. The reader finds the file that covers a position, takes the samples around it
 * and interpolates between them. The cell is written once for the whole class, and all tests share
 * the reader built on it.
 */
package com.fenvelin.libs.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Elevations read from HGT files split into tiles, as the app's DTM reader does.
 */
public class TiledHgtReaderTest {

    /** 5 samples a side, split in 2 x 2 tiles of 3 samples. */
    private static final int SAMPLES = 5;
    private static TiledHgtReader reader;
    private static File dir;

    @BeforeClass
    public static void writeCell() throws IOException {
        dir = Files.createTempDirectory("hgt").toFile();
        // N50E004: rows from north to south; the elevation is 100 * row from the south + column.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "N50E004.hgt")))) {
            for (int fileRow = 0; fileRow < SAMPLES; fileRow++) {
                // HGT rows run from north to south, so file row 0 is row 4 from the south. A
                // sample at row r from the south and column c holds 100r + c.
                int rowFromSouth = SAMPLES - 1 - fileRow;
                for (int col = 0; col < SAMPLES; col++) {
                    // DataOutputStream writes 16-bit big-endian values, the byte order of HGT
                    // samples.
                    out.writeShort(100 * rowFromSouth + col);
                }
            }
        }
        reader = TiledHgtReader.getInstance(dir.getAbsolutePath(), 1, SAMPLES, 1);
    }

    @Test
    public void samplesAtTheGridPointsOfTheCell() {
        // The cell's south-west corner is row 0, column 0.
        assertEquals(0, reader.getElevationFromHgt(50.0, 4.0), 1e-6);
        // Latitude goes along the rows, longitude along the columns.
        assertEquals(100, reader.getElevationFromHgt(50.25, 4.0), 1e-6);
        assertEquals(1, reader.getElevationFromHgt(50.0, 4.25), 1e-6);
        // Five samples give four steps of 0.25 degree. 0.75 north is row 3 and 0.5 east is column
        // 2, so the value is 302.
        assertEquals(302, reader.getElevationFromHgt(50.75, 4.5), 1e-6);
    }

    @Test
    public void interpolatesBetweenSamples() {
        // A quarter of a sample north and a half east of (row 1, column 2): 102 + 25 + 0.5.
        assertEquals(127.5, reader.getElevationFromHgt(50.3125, 4.625), 1e-6);
    }

    @Test
    public void givesNaNWhereNoFileCoversThePosition() {
        // No file in the folder covers 10.5 N, so the reader gives NaN instead of throwing.
        assertTrue(Double.isNaN(reader.getElevationFromHgt(10.5, 4.5)));
    }

    @Test
    public void fileNamesFollowTheSouthWestCorner() {
        // A file takes the name of the whole degree to its south-west: 50.9, 4.1 lies in N50E004,
        // and -0.5, -71.2 rounds down to S01W072.
        assertEquals("N50E004.hgt", HgtReader.getHgtFileName(50.9, 4.1));
        assertEquals("S01W072.hgt", HgtReader.getHgtFileName(-0.5, -71.2));
        // 50.2 to 51.5 north and 4.2 to 5.5 east each span two whole degrees, so four files.
        assertEquals(4, HgtReader.getHgtFileNames(50.2, 4.2, 51.5, 5.5).size());
    }
}

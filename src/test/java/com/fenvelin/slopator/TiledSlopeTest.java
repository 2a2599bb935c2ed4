/*
 * Writes two synthetic 17 x 17 HGT cells into a temporary folder as big-endian shorts and reads
 * them through TiledHgtReader and a grid provider. It then checks the slopes that
 * CachedTiledSlopeProvider computes for one tile of each cell. One cell rises only northwards and
 * the other only eastwards. The first tests the 30 m north-south spacing, and the second tests
 * that east-west spacing shrinks with the cosine of the latitude.
 */
package com.fenvelin.slopator;

import static org.junit.Assert.assertEquals;

import com.fenvelin.libs.maps.TiledHgtReader;
import com.fenvelin.slopator.dem.providers.impl.CachedTiledSlopeProvider;
import com.fenvelin.slopator.dem.providers.impl.TiledHgtReaderBasedTiledGridProvider;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Slopes of the slope layer, computed from HGT cells split into tiles (30 m between samples).
 */
public class TiledSlopeTest {

    /** 17 samples a side, split in 4 x 4 tiles of 5 samples. */
    private static final int SAMPLES = 17;
    /**
     * Shared by all tests and built once in writeCells.
     */
    private static CachedTiledSlopeProvider provider;

    @BeforeClass
    public static void writeCells() throws IOException {
        File dir = Files.createTempDirectory("slopes").toFile();
        // N45E006 rises 3 m a sample northwards, N45E007 3 m a sample eastwards.
        writeCell(new File(dir, "N45E006.hgt"), 3, 0);
        writeCell(new File(dir, "N45E007.hgt"), 0, 3);
        // Five-sample tiles that share their edge samples cover the 17 samples as 0-4, 4-8, 8-12
        // and 12-16.
        TiledHgtReader reader = TiledHgtReader.getInstance(dir.getAbsolutePath(), 1, SAMPLES, 2);
        // The 30 matches the 30 m spacing that the expected slopes divide by.
        provider = new CachedTiledSlopeProvider(new TiledHgtReaderBasedTiledGridProvider(reader), 1, 30, 1);
    }

    private static void writeCell(File file, int perRow, int perColumn) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (int fileRow = 0; fileRow < SAMPLES; fileRow++) {
                // HGT rows run from north to south, so the first row written is the northernmost
                // and gets the largest northward rise.
                int rowFromSouth = SAMPLES - 1 - fileRow;
                for (int col = 0; col < SAMPLES; col++) {
                    // Heights start at 1000 m at the south-west sample; in N45E006 the north edge
                    // reaches 1000 + 3 * 16 = 1048 m.
                    out.writeShort(1000 + perRow * rowFromSouth + perColumn * col);
                }
            }
        }
    }

    @Test
    public void northwardRiseOfThreeMetersEveryThirtyIsATenthSlope() {
        // Five rows come back, and the middle sample [2][2] keeps away from the tile edges.
        float[][] slopes = provider.getSlopes(45, 6, 1, 1);
        assertEquals(5, slopes.length);
        // A 3 m rise over 30 m gives 0.1.
        assertEquals(0.1, slopes[2][2], 1e-4);
    }

    @Test
    public void eastwardSamplesAreCloserByTheCosineOfTheLatitude() {
        float[][] slopes = provider.getSlopes(45, 7, 1, 1);
        // The tile spans 45.25 to 45.5 N; its middle row lies at 45.375 N.
        double expected = 3 / (30 * StrictMath.cos(StrictMath.toRadians(45.375)));
        assertEquals(expected, slopes[2][2], 1e-4);
    }
}

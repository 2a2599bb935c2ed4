/*
 * Holds one elevation tile as rows of 16-bit samples and builds padded copies of a tile from its
 * neighbours. fromFile reads into a grid that is already sized and reverses the row order, so row
 * 0 ends up south. expandGrid then takes a 3x3 block indexed [south to north][west to east] around
 * the tile, as Derivatives passes it.
 */
package com.fenvelin.slopator.dem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * A grid of elevation samples in meters. Row 0 is the southern edge and column 0 the western
 * edge, as in the grids of the HGT readers.
 */
public class Grid {

	/**
	 * The reference is final but the arrays are not: fromFile and expandGrid write into them in
	 * place.
	 */
	public final short[][] data;

	/**
	 * An all-zero grid of w columns and h rows.
	 */
	public Grid(int w, int h) {
		// Rows first, data[y][x]: h rows of w samples.
		this.data = new short[h][w];
	}

	/**
	 * Keeps the given array itself, so changes made through either reference are shared.
	 */
	public Grid(short[][] data) {
		this.data = data;
	}

	/**
	 * Fills the grid from an HGT file: big-endian 16-bit samples, rows from north to south.
	 *
	 * @return false when the file does not exist or is too short for this grid
	 */
	public boolean fromFile(String fileName) {
		File file = new File(fileName);
		// A missing file leaves the grid untouched.
		if (!file.exists()) return false;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			// Counting y down stores the file's first row, the northern one, at the top index, so
			// row 0 becomes the southern edge. In a 1201-row grid the first row read goes to
			// data[1200].
			for (int y = data.length; y > 0; ) {
				y--;
				final short[] row = data[y];
				for (int x = 0; x < row.length; x++) {
					// readShort reads two bytes big-endian. Bytes left after the grid is full are
					// ignored, and a file that ends early throws EOFException, which is caught
					// below.
					row[x] = in.readShort();
				}
			}
			return true;
		} catch (IOException e) {
			// Rows read before the failure have already been written into the grid.
			return false;
		}
	}

	/**
	 * Pads the centre grid grids[1][1] with n samples on each side, taken from its neighbours:
	 * grids[0][1] south, grids[2][1] north, grids[1][0] west, grids[1][2] east. Neighbouring grids
	 * share their edge row or column, which is skipped. Corners, having no neighbour, stay 0.
	 */
	public static Grid expandGrid(Grid[][] grids, int n) {
		final short[][] center = grids[1][1].data;
		final int h = center.length;
		final int w = center[0].length;
		// Each side grows by n; for example, 1201x1201 with n = 2 gives 1205x1205. The four n-by-n
		// corners are never written.
		final Grid result = new Grid(w + 2 * n, h + 2 * n);
		final short[][] out = result.data;

		for (int y = 0; y < h; y++) {
			// The centre is placed at offset (n, n).
			System.arraycopy(center[y], 0, out[n + y], n, w);
		}

		final Grid south = grids[0][1];
		final Grid north = grids[2][1];
		final Grid west = grids[1][0];
		final Grid east = grids[1][2];
		// k = 1 starts one sample beyond the shared edge. With n = 2 and a 1201-row south grid,
		// rows 1199 and 1198 go to out rows 1 and 0, and north rows 1 and 2 go just above the
		// centre.
		for (int k = 1; k <= n; k++) {
			// A null neighbour leaves its band of padding at 0. Each copy takes w samples, so a
			// neighbour's rows must hold at least w.
			if (south != null) {
				System.arraycopy(south.data[south.data.length - 1 - k], 0, out[n - k], n, w);
			}
			if (north != null) {
				System.arraycopy(north.data[k], 0, out[n + h - 1 + k], n, w);
			}
		}
		for (int y = 0; y < h; y++) {
			final short[] row = out[n + y];
			for (int k = 1; k <= n; k++) {
				// A west or east neighbour must have at least h rows, since row y of the centre
				// reads row y of the neighbour.
				if (west != null) {
					final short[] westRow = west.data[y];
					row[n - k] = westRow[westRow.length - 1 - k];
				}
				if (east != null) {
					row[n + w - 1 + k] = east.data[y][k];
				}
			}
		}
		return result;
	}
}

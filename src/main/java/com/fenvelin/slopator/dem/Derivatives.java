/*
 * Turns a 3x3 block of elevation grids into slopes for the centre grid. It pads the centre grid,
 * takes derivatives along the rows and then along the columns with the same one-dimensional
 * routine, and combines them in SlopeAlgorithm.cross.
 */
package com.fenvelin.slopator.dem;

/**
 * Slopes of one grid, computed from the derivatives of its elevations along rows and columns,
 * with the samples of its neighbours for the edges (see {@link Grid#expandGrid}).
 * A slope is a tangent (rise over run), the unit of the slope color maps.
 */
public class Derivatives {

	/**
	 * Samples taken from each neighbour: the derivatives of the first two and last two samples of
	 * a profile are not computed.
	 */
	private static final int PADDING = 2;

	/**
	 * Fills slopes (one per sample of the centre grid grids[1][1], same rows and columns) and
	 * returns it.
	 *
	 * @param multiplier scale applied to the slopes
	 * @param cellSize   distance in meters between two samples along a meridian
	 * @param latFrom    latitude of the southern row
	 * @param latTo      latitude of the northern row
	 */
	public static float[][] getSlopes(float[][] slopes, Grid[][] grids, double multiplier, double cellSize, double latFrom, double latTo) {
		// Padding comes first so the centre grid's edge samples get derivatives from real
		// neighbour samples. Otherwise they would fall among the first or last two samples of a
		// profile, whose derivatives are not computed.
		final short[][] data = Grid.expandGrid(grids, PADDING).data;
		final int yLen = data.length;
		final int xLen = data[0].length;

		final double[][] dZdX = new double[yLen][];
		for (int y = 0; y < yLen; y++) {
			dZdX[y] = SlopeAlgorithm.interpolateDerivatives(data[y]);
		}

		// Each column is copied into the reused column buffer so the row routine can serve this
		// direction too. The results are then written back down column x.
		final double[][] dZdY = new double[yLen][xLen];
		final short[] column = new short[yLen];
		for (int x = 0; x < xLen; x++) {
			final double[] derivatives = SlopeAlgorithm.interpolateDerivatives(SlopeAlgorithm.getTransposed1(column, data, x));
			for (int y = 0; y < yLen; y++) {
				dZdY[y][x] = derivatives[y];
			}
		}

		// computed is read from index 0 for every row and column of slopes, so it must be at least
		// as large as slopes.
		final double[][] computed = SlopeAlgorithm.cross(false, dZdX, dZdY, multiplier, cellSize, latFrom, latTo, PADDING, slopes[0].length, PADDING, slopes.length);
		for (int y = 0; y < slopes.length; y++) {
			final float[] row = slopes[y];
			final double[] computedRow = computed[y];
			for (int x = 0; x < row.length; x++) {
				// Narrowed to float. slopes is filled in place and also returned, so a caller can
				// pass in a reused array.
				row[x] = (float) computedRow[x];
			}
		}
		return slopes;
	}
}

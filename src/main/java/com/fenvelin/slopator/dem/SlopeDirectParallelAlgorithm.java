/*
 * Computes slopes with every stage on thread pools. One pool fills the X derivatives row by row
 * and the Y derivatives column by column from the expanded grid, and it is waited on before cross
 * reads both arrays on a second pool.
 */
package com.fenvelin.slopator.dem;

import java.util.concurrent.ExecutorService;

/** Version uniquement parallele. */
public class SlopeDirectParallelAlgorithm extends SlopeAlgorithm {

	public SlopeDirectParallelAlgorithm() {
	}

	@Override
	public double[][] getSlopes(Grid[][] grids, double dRatioRadDeg, double reference_meters, double latFrom, double latTo) {
		Grid g = Grid.expandGrid(grids, 2);

		ExecutorService service = getExecutorService();
		double[][] dZdX = computeDFdX(service, g.data);
		double[][] dZdY = computeDFdY(service, g.data);
		doneWith(service);

		double[][] slopes;
		// The region starts at row and column 2, matching the margin given to expandGrid, and
		// takes the dimensions of grids[1][1]; the two zero derivatives at each end of a row or
		// column then stay outside it, provided the expanded grid reaches two cells beyond it.
		slopes = cross(true, dZdX, dZdY, dRatioRadDeg, reference_meters, latFrom, latTo, 2, grids[1][1].data[0].length, 2, grids[1][1].data.length);

		return slopes;
	}

	private static final double[][] computeDFdX(ExecutorService service, final short[][] data) {
		final int yLen = data.length;

		double[][] dFdX;
		dFdX = new double[yLen][];

		for (int y = dFdX.length; y > 0;) {
			y--;
			int yy = y;

			service.execute(new Runnable() {

				@Override
				public void run() {
					// Each task fills its own row slot, so no two tasks write the same element.
					dFdX[yy] = interpolateDerivatives(data[yy]);
				}
			});

		}

		return dFdX;
	}

	private static final double[][] computeDFdY(ExecutorService service, final short[][] data) {
		final int yLen = data.length;
		// Width is taken from row 0, so data must be rectangular.
		final int xLen = data[0].length;

		double[][] dFdY;
		dFdY = new double[yLen][xLen];

		for (int x = dFdY[0].length; x > 0;) {
			x--;
			int xx = x;

			service.execute(new Runnable() {

				@Override
				public void run() {
					// Each task owns column xx and writes only dFdY[y][xx], so tasks share row
					// arrays but never the same elements.
					final short[] transposed = getTransposed1(new short[yLen], data, xx);
					final double[] interpolateDerivatives = interpolateDerivatives(transposed);
					for (int y = yLen; y > 0;) {
						y--;
						dFdY[y][xx] = interpolateDerivatives[y];
					}
				}
			});
		}

		return dFdY;
	}
}

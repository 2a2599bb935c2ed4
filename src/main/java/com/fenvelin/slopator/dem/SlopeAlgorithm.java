/*
 * Turns elevation grids into slope values. Subclasses supply getSlopes, and the static helpers
 * here do the shared work: they copy grid columns, estimate a derivative at each sample along a
 * row or column, and combine X and Y derivatives into a slope magnitude over a pixel region. The
 * combining step runs either serially or as one task per row on a fixed thread pool. Every
 * parallel use is bracketed by getExecutorService and doneWith, and the output arrays are complete
 * only after doneWith returns.
 */
package com.fenvelin.slopator.dem;

import org.apache.commons.math3.util.Precision;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SlopeAlgorithm {
	private static final int MAX_ULPS = 1;
	
	/**
	 * Fixed once, at class load, from the processor count; every pool built below gets this many
	 * threads.
	 */
	private static final int parallelism = Runtime.getRuntime().availableProcessors();

	/**
	 * Each call builds a new pool, so callers hand it to doneWith to end its threads.
	 */
	public static final ExecutorService getExecutorService() {
		System.out.println("----- [SlopeAlgorithm] newFixedThreadPool(PARALLELISM) -----");
		return Executors.newFixedThreadPool(parallelism);
	}

	/**
	 * Refuses new tasks, then spins until every queued task has finished, so arrays the tasks
	 * write are fully filled once this returns.
	 */
	static void doneWith(ExecutorService service) {
		service.shutdown();
		while (!service.isTerminated()) {}
	}

	public abstract double[][] getSlopes(Grid[][] grids, double dRatioRadDeg, double reference_meters, double latFrom, double latTo);

	/**
	 * Copies column colum of data into column, last row first, and returns that same array; column
	 * must have at least data.length entries.
	 */
	static double[] getTransposed0(double[] column, short[][] data, int colum) {
		for (int y = data.length; y > 0;) {
			y--;
			column[y] = data[y][colum];
		}
		return column;
	}

	/**
	 * Same column copy as getTransposed0 but keeps the values as shorts.
	 */
	static short[] getTransposed1(short[] column, short[][] data, int colum) {
		for (int y = data.length; y > 0;) {
			y--;
			column[y] = data[y][colum];
		}
		return column;
	}

	/**
	 * Output is pixRegionHeight by pixRegionWidth; input rows and columns are addressed globally
	 * from pixRegionFromY and pixRegionFromX, while output indices start at zero.
	 */
	static double[][] cross(boolean parallelTest, final double[][] dZdX, final double[][] dZdY, final double dRatioRadDeg, final double reference_meters, final double latFrom, final double latTo,
			final int pixRegionFromX, final int pixRegionWidth, final int pixRegionFromY, final int pixRegionHeight) {
		double[][] slopes;

		if (parallelTest) {
			ExecutorService service = getExecutorService();
			slopes = cross0(service, dZdX, dZdY, dRatioRadDeg, reference_meters, latFrom, latTo, pixRegionFromX, pixRegionWidth, pixRegionFromY, pixRegionHeight);
			doneWith(service);
		} else
			slopes = cross0(dZdX, dZdY, dRatioRadDeg, reference_meters, latFrom, latTo, pixRegionFromX, pixRegionWidth, pixRegionFromY, pixRegionHeight);

		return slopes;
	}

	private static double[][] cross0(double[][] dZdX, double[][] dZdY, double dRatioRadDeg, double reference_meters, double latFrom, double latTo, int pixRegionFromX, int pixRegionWidth, int pixRegionFromY, int pixRegionHeight) {
		double[][] slopes;
		slopes = new double[pixRegionHeight][pixRegionWidth];

		// Latitude runs linearly from latFrom on the first output row to latTo on the last, so the
		// step divides by the row count minus one.
		final double dHeight_m = slopes.length - 1;

		final int pixRegionGlobalToY = pixRegionFromY + pixRegionHeight;
		final int pixRegionGlobalToX = pixRegionFromX + pixRegionWidth;

		final double dh = latTo - latFrom;

		for (int y = pixRegionFromY; y < pixRegionGlobalToY;) {
			final int yy = (y - pixRegionFromY);
			double dd = latFrom + yy / dHeight_m * dh;

			final double s = StrictMath.cos(StrictMath.toRadians(dd));
			final double formulaY = s * s;

			final double dReference = dRatioRadDeg / (s * reference_meters);

			final double[] dZdY_ = dZdY[y];
			final double[] dZdX_ = dZdX[y];
			final double[] slope = slopes[yy];
			for (int x = pixRegionFromX; x < pixRegionGlobalToX;) {
				final int xx = (x - pixRegionFromX);

				final double dx = dZdX_[x];
				final double dy = dZdY_[x];

				// The expression equals sqrt((dx/s)² + dy²)·dRatioRadDeg/reference_meters, so the
				// X derivative is stretched by 1/cos(latitude); at latitude 60, s = 0.5 and the
				// slope is sqrt(4dx² + dy²)·dRatioRadDeg/reference_meters.
				slope[xx] = StrictMath.sqrt(dx * dx + formulaY * dy * dy) * dReference;

				x++;
			}
			y++;
		}
		return slopes;
	}

	/**
	 * One task per row; each task writes only its own output row, so tasks never write the same
	 * element, and the returned array is still being filled until the caller waits on the service.
	 */
	private static double[][] cross0(ExecutorService service, final double[][] dZdX, final double[][] dZdY, final double dRatioRadDeg, final double reference_meters, final double latFrom,
			final double latTo,
			final int pixRegionFromX, final int pixRegionWidth, final int pixRegionFromY, final int pixRegionHeight) {

		double[][] slopes;
		slopes = new double[pixRegionHeight][pixRegionWidth];

		final double dHeight_m = slopes.length - 1;

		final int pixRegionGlobalToY = pixRegionFromY + pixRegionHeight;
		final int pixRegionGlobalToX = pixRegionFromX + pixRegionWidth;

		final double dh = latTo - latFrom;

		for (int y = pixRegionFromY; y < pixRegionGlobalToY; y++) {
			final int yy = y;

			service.execute(new Runnable() {
				@Override
				public void run() {
					final int yy_pixRegionFromY = (yy - pixRegionFromY);
					double dd = latFrom + yy_pixRegionFromY / dHeight_m * dh;

					final double s = StrictMath.cos(StrictMath.toRadians(dd));
					final double formulaY = s * s;

					final double dReference = dRatioRadDeg / (s * reference_meters);

					final double[] dZdY_ = dZdY[yy];
					final double[] dZdX_ = dZdX[yy];
					final double[] slope = slopes[yy_pixRegionFromY];
					for (int x = pixRegionFromX; x < pixRegionGlobalToX;) {
						final int xx = (x - pixRegionFromX);

						final double dx = dZdX_[x];
						final double dy = dZdY_[x];

						slope[xx] = StrictMath.sqrt(dx * dx + formulaY * dy * dy) * dReference;

						x++;
					}
				}
			});
		}
		return slopes;
	}

	/**
	 * Estimates a derivative at each sample by blending the two neighbouring differences, each
	 * weighted by how much the differences change on the opposite side; for data {0,1,3,6,10} the
	 * differences are {1,2,3,4}, both weights are 1, and vret[2] = (2 + 3) / 2 = 2.5.
	 */
	static double[] interpolateDerivatives(short[] data) {
		double[] v;
		double[] iii;
		int i, n;
		double t;

		final int dLen = data.length - 1;

		double hi, his, sigis;
		iii = new double[dLen];
		v = new double[dLen];

		i = 0;
		// Needs at least two samples. v[i] is the forward difference and iii[i] is |v[i] -
		// v[i-1]|; iii[0] stays 0.
		his = data[i + 1] - data[i];
		v[i] = his;
		for (i = 1; i < dLen; i++) {
			hi = data[i + 1] - data[i];
			v[i] = hi;

			t = hi - his;
			iii[i] = StrictMath.abs(t);

			his = hi;
		}

		final int l = data.length;

		double[] vret;
		vret = new double[l];

		// interior
		for (i = 2; i < l - 2; i++) {
			int j = i + 1;
			int i_ = i - 1;
			sigis = iii[j];
			double iiii = iii[i_];
			// The values derive from shorts, so the weights are whole numbers and a one-ulp
			// tolerance is in effect an exact zero test; when both weights are zero the plain mean
			// avoids 0/0, for instance on evenly rising data.
			boolean exa0 = Precision.equals(sigis, 0d, MAX_ULPS);
			boolean exa1 = Precision.equals(iiii, 0d, MAX_ULPS);
			if (exa0 && exa1) {
				vret[i] = .5d * (v[i_] + v[i]);
				continue;
			}

			vret[i] = (v[i_] * sigis + v[i] * iiii) / (sigis + iiii);
		}

		return vret;
	}
}

/*
 * Searches for a connection of the lines by leaving some of them out. For each way of omitting one
 * line, a LineConnector is fed the remaining lines, asked to connect them within dMax, and any
 * non-null result is kept as a fix. Larger omissions, two through five lines, are tried in turn
 * only while no fix has been found. The result therefore holds only the fixes from the smallest
 * number of omitted lines that produced any.
 */
package com.fenvelin.libs.merging;

import com.fenvelin.libs.math.Distanciator;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;

import java.util.ArrayList;

public class LineConnectorFixer {
	final ArrayList<LineString> lineStrings;
	final Distanciator distanciator;

	public LineConnectorFixer(ArrayList<LineString> lineStrings, Distanciator distanciator) {
		this.lineStrings = lineStrings;
		this.distanciator = distanciator;
	}

	/**
	 * Omits each line once; s lines give s trials, each using a fresh connector.
	 */
	private void do1(double dMax, ArrayList<ArrayList<Coordinate>> fixes) {
		int s = lineStrings.size();

		for (int i = 0; i < s; i++) {
			LineConnector lineConnector = new LineConnector(distanciator);
			for (int j = 0; j < s; j++) {
				if (i != j)
					lineConnector.add(lineStrings.get(j));
			}
			lineConnector.connect(dMax);
			ArrayList<Coordinate> fix = lineConnector.getResult();
			if (fix != null)
				fixes.add(fix);
		}
	}

	/**
	 * Omits each unordered pair; with 6 lines that is 15 trials. The j > i ordering avoids trying
	 * the same pair twice.
	 */
	private void do2(double dMax, ArrayList<ArrayList<Coordinate>> fixes) {
		int s = lineStrings.size();

		for (int i = 0; i < s; i++) {
			for (int j = i + 1; j < s; j++) {
				LineConnector lineConnector = new LineConnector(distanciator);
				for (int k = 0; k < s; k++) {
					if (i != k && j != k)
						lineConnector.add(lineStrings.get(k));
				}
				lineConnector.connect(dMax);
				ArrayList<Coordinate> fix = lineConnector.getResult();
				if (fix != null)
					fixes.add(fix);
			}
		}
	}

	/**
	 * Omits each triple with i < j < k; with 6 lines, 20 trials.
	 */
	private void do3(double dMax, ArrayList<ArrayList<Coordinate>> fixes) {
		int s = lineStrings.size();

		for (int i = 0; i < s; i++) {
			for (int j = i + 1; j < s; j++) {
				for (int k = j + 1; k < s; k++) {
					LineConnector lineConnector = new LineConnector(distanciator);
					for (int l = 0; l < s; l++) {
						if (i != l && j != l && k != l)
							lineConnector.add(lineStrings.get(l));
					}
					lineConnector.connect(dMax);
					ArrayList<Coordinate> fix = lineConnector.getResult();
					if (fix != null)
						fixes.add(fix);
				}
			}
		}
	}

	/**
	 * Omits each set of four lines; with 6 lines, 15 trials.
	 */
	private void do4(double dMax, ArrayList<ArrayList<Coordinate>> fixes) {
		int s = lineStrings.size();

		for (int i = 0; i < s; i++) {
			for (int j = i + 1; j < s; j++) {
				for (int k = j + 1; k < s; k++) {
					for (int l = k + 1; l < s; l++) {
						LineConnector lineConnector = new LineConnector(distanciator);
						for (int m = 0; m < s; m++) {
							if (i != m && j != m && k != m && l != m)
								lineConnector.add(lineStrings.get(m));
						}
						lineConnector.connect(dMax);
						ArrayList<Coordinate> fix = lineConnector.getResult();
						if (fix != null)
							fixes.add(fix);
					}
				}
			}
		}
	}

	/**
	 * Omits each set of five lines; with 6 lines, 6 trials, each leaving one line.
	 */
	private void do5(double dMax, ArrayList<ArrayList<Coordinate>> fixes) {
		int s = lineStrings.size();

		for (int i = 0; i < s; i++) {
			for (int j = i + 1; j < s; j++) {
				for (int k = j + 1; k < s; k++) {
					for (int l = k + 1; l < s; l++) {
						for (int m = l + 1; m < s; m++) {
							LineConnector lineConnector = new LineConnector(distanciator);
							for (int n = 0; n < s; n++) {
								if (i != n && j != n && k != n && l != n && m != n)
									lineConnector.add(lineStrings.get(n));
							}
							lineConnector.connect(dMax);
							ArrayList<Coordinate> fix = lineConnector.getResult();
							if (fix != null)
								fixes.add(fix);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns an empty list when no omission of one to five lines yields a result.
	 */
	public ArrayList<ArrayList<Coordinate>> getFixes(double dMax) {
		ArrayList<ArrayList<Coordinate>> fixes = new ArrayList<ArrayList<Coordinate>>();

		do1(dMax, fixes);

		// Each wider omission runs only if at least one line would remain, e.g. do2 needs three or
		// more lines.
		if (fixes.isEmpty() && lineStrings.size() > 2)
			do2(dMax, fixes);

		if (fixes.isEmpty() && lineStrings.size() > 3)
			do3(dMax, fixes);

		if (fixes.isEmpty() && lineStrings.size() > 4)
			do4(dMax, fixes);

		if (fixes.isEmpty() && lineStrings.size() > 5)
			do5(dMax, fixes);

		return fixes;
	}

}

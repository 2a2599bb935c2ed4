/*
 * Merges or prunes line strings whose ends cluster into junctions, reading only the first and last
 * point of each line. The constructor wraps every input line in a LineCC holding its two ends. It
 * then groups the ends into nodes by chaining ends that lie closer than dMax to one another.
 * clean() runs three passes in a set order: drop dead-end branches at three-way nodes, drop the
 * shorter of two lines joining the same pair of three-way nodes, then join the four lines at each
 * four-way node into two merged lines. getLineStrings() then rebuilds the result from the lines
 * whose ends are still held by a node.
 */
package com.fenvelin.libs.merging;

import com.fenvelin.libs.math.Distanciator;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class LineConnectorCleaner {
	private final ArrayList<LineString> lineStrings;
	private final Distanciator distanciator;
	private final Bearingator bearingator;
	private final double dMax;
	/**
	 * One entry per current line; connect removes the two lines it merges and appends the joined
	 * one.
	 */
	private final ArrayList<LineCC> lineCCs;
	/**
	 * Junction clusters; fix_3_1 and fix_4 remove nodes from this list.
	 */
	private final ArrayList<CoordinatePlusNode> coordinatePlusNodes;
	private final GeometryFactory geometryFactory;
	/**
	 * Total vertex count of all input lines plus one, set by makeLineCCs.
	 */
	private int maxCoordinates;

	/**
	 * One end of a line, holding a copy of that end's position; side is false for the first point
	 * and true for the last, and the node stays null until clustering assigns one.
	 */
	private static class CoordinatePlus extends Coordinate {
		final boolean side;
		CoordinatePlusNode coordinatePlusNode = null;

		final boolean noded() {
			return coordinatePlusNode != null;
		}

		/**
		 * Requires the end to be in a node. Detaches it and returns the node it left, so connect
		 * can attach the merged line's matching end there.
		 */
		final CoordinatePlusNode disconnect() {
			CoordinatePlusNode coordinatePlusNodekeep = coordinatePlusNode;
			coordinatePlusNodekeep.coordinates.remove(this);
			coordinatePlusNode = null;
			return coordinatePlusNodekeep;
		}

		final LineCC lineCC;

		CoordinatePlus(Coordinate coordinate, boolean side, LineCC lineCC) {
			super(coordinate);
			this.side = side;
			this.lineCC = lineCC;
		}

		/**
		 * Each end is itself, not its position: ends of several lines at one point all join one node,
		 * and removing one from a node leaves the others there.
		 */
		@Override
		public boolean equals(Object other) {
			return this == other;
		}
	}

	/**
	 * A junction; its list size is the number of line ends meeting there, which decides which fix
	 * pass applies.
	 */
	private static class CoordinatePlusNode {
		final ArrayList<CoordinatePlus> coordinates;

		final void add(CoordinatePlus coordinatePlus) {
			coordinatePlus.coordinatePlusNode = this;
			coordinates.add(coordinatePlus);
		}

		/**
		 * Compares against the end's own back-reference, not the list, so an end removed from the
		 * list but still pointing here counts as contained.
		 */
		final boolean contains(CoordinatePlus coordinatePlus) {
			return this == coordinatePlus.coordinatePlusNode;
		}

		final void remove(CoordinatePlus coordinatePlus) {
			coordinates.remove(coordinatePlus);
		}

		CoordinatePlusNode() {
			coordinates = new ArrayList<CoordinatePlus>(2);
		}
	}

	private static class LineCC {
		final LineString lineString;
		final CoordinatePlus coordinate0;
		final CoordinatePlus coordinateN;

		LineCC(LineString lineString) {
			CoordinateSequence coordinateSequence = lineString.getCoordinateSequence();

			this.lineString = lineString;
			coordinate0 = new CoordinatePlus(coordinateSequence.getCoordinate(0), false, this);
			coordinateN = new CoordinatePlus(coordinateSequence.getCoordinate(coordinateSequence.size() - 1), true,
					this);
		}

		/**
		 * True when either end of this line sits in the given node, which is how fix_3_3 finds two
		 * lines spanning the same two nodes.
		 */
		boolean inNode(CoordinatePlusNode coordinatePlusNode) {
			return coordinatePlusNode.contains(coordinate0) || coordinatePlusNode.contains(coordinateN);
		}

		/**
		 * Straight distance between the two ends, not the length along the line's vertices.
		 */
		double length(Distanciator distanciator) {
			return distanciator.distance(coordinate0.x, coordinate0.y, coordinateN.x, coordinateN.y);
		}

	}

	/**
	 * Order matters: lineStrings must be set before makeLineCCs reads it, and lineCCs must exist
	 * before makeNodes walks them.
	 */
	public LineConnectorCleaner(ArrayList<LineString> lineStrings, Distanciator distanciator, Bearingator bearingator,
			double dMax, GeometryFactory geometryFactory) {
		this.lineStrings = lineStrings;
		this.distanciator = distanciator;
		this.bearingator = bearingator;
		this.dMax = dMax;
		this.lineCCs = makeLineCCs();
		this.geometryFactory = geometryFactory;
		this.coordinatePlusNodes = makeNodes();
	}

	/**
	 * Nothing changes when any node joins more than four ends. Dead-end pruning runs first, so a
	 * three-way node it reduces to two ends is no longer a candidate for fix_3_3.
	 */
	public void clean() {
		if (fixable()) {
			fix_3_1();
			fix_3_3();
			fix_4();
		}
	}

	/**
	 * Collects lines through the ends still held by nodes, so lines dropped by the fix passes
	 * disappear. The linked set keeps first-seen order and lists a line once even though both its
	 * ends are in nodes. Returns null when not fixable.
	 */
	public ArrayList<LineString> getLineStrings() {
		if (fixable()) {
			LinkedHashSet<LineString> tmp = new LinkedHashSet<LineString>();
			for (CoordinatePlusNode coordinatePlusNode : coordinatePlusNodes) {
				for (CoordinatePlus coordinatePlus : coordinatePlusNode.coordinates)
					tmp.add(coordinatePlus.lineCC.lineString);
			}
			return new ArrayList<LineString>(tmp);
		} else
			return null;
	}

	private ArrayList<LineCC> makeLineCCs() {
		ArrayList<LineCC> lineCCs = new ArrayList<LineCC>(lineStrings.size());
		maxCoordinates = 0;
		for (LineString lineString : lineStrings) {
			lineCCs.add(new LineCC(lineString));
			// Unused by the clustering itself, which reads only each line's two ends.
			maxCoordinates += lineString.getNumPoints();
		}
		maxCoordinates++;
		return lineCCs;
	}

	private double getD(Coordinate coordinate0, Coordinate coordinate1) {
		return distanciator.distance(coordinate0.x, coordinate0.y, coordinate1.x, coordinate1.y);
	}

	/**
	 * Returns every other unnoded end strictly within dMax of the given end.
	 */
	private ArrayList<CoordinatePlus> getWithin(CoordinatePlus coordinate) {
		ArrayList<CoordinatePlus> within = new ArrayList<CoordinatePlus>();
		for (LineCC lineCC : lineCCs) {
			if (lineCC.coordinate0 != coordinate && !lineCC.coordinate0.noded()
					&& getD(coordinate, lineCC.coordinate0) < dMax)
				within.add(lineCC.coordinate0);
			if (lineCC.coordinateN != coordinate && !lineCC.coordinateN.noded()
					&& getD(coordinate, lineCC.coordinateN) < dMax)
				within.add(lineCC.coordinateN);
		}
		return within;
	}

	private CoordinatePlusNode makeNode(CoordinatePlus coordinate) {
		ArrayList<CoordinatePlus> set = new ArrayList<CoordinatePlus>();
		set.add(coordinate);
		// The set grows while it is scanned, giving a chained cluster: ends A, B, C with A–B 0.8,
		// B–C 0.8, A–C 1.6 and dMax 1 all land in one node, although A and C are farther apart
		// than dMax.
		for (int i = 0; i < set.size(); i++) {
			ArrayList<CoordinatePlus> closest = getWithin(set.get(i));
			for (CoordinatePlus coordinatePlus : closest) {
				if (!set.contains(coordinatePlus))
					set.add(coordinatePlus);
			}
		}

		CoordinatePlusNode coordinatePlusNode = new CoordinatePlusNode();
		// Assigning ends here marks them noded, so later getWithin calls skip them.
		for (CoordinatePlus coordinatePlus : set) {
			coordinatePlusNode.add(coordinatePlus);
		}

		return coordinatePlusNode;
	}

	/**
	 * Each end is unnoded when picked and is then noded by makeNode, so every end of every line
	 * belongs to exactly one node, possibly alone.
	 */
	private ArrayList<CoordinatePlusNode> makeNodes() {
		ArrayList<CoordinatePlusNode> nodes = new ArrayList<CoordinatePlusNode>(lineCCs.size());

		for (LineCC lineCC : lineCCs) {
			if (!lineCC.coordinate0.noded()) {
				nodes.add(makeNode(lineCC.coordinate0));
			}
			if (!lineCC.coordinateN.noded()) {
				nodes.add(makeNode(lineCC.coordinateN));
			}
		}

		return nodes;
	}

	/**
	 * A node joining five or more ends is outside what the passes handle.
	 */
	public boolean fixable() {
		for (CoordinatePlusNode coordinatePlusNode : coordinatePlusNodes) {
			if (coordinatePlusNode.coordinates.size() > 4)
				return false;
		}
		return true;
	}

	/**
	 * Advances the index only when nothing was removed, because removal shifts the next node into
	 * slot i.
	 */
	private void remove_empty_nodes() {
		int i = 0;
		while (i < coordinatePlusNodes.size())
			if (coordinatePlusNodes.get(i).coordinates.size() == 0)
				coordinatePlusNodes.remove(i);
			else
				i++;
	}

	/**
	 * At a three-way node, drops one branch whose far end touches no other line, leaving a two-end
	 * node. At most one branch per node is removed.
	 */
	private void fix_3_1() {
		for (int i = 0; i < coordinatePlusNodes.size(); i++) {
			CoordinatePlusNode coordinatePlusNode0 = coordinatePlusNodes.get(i);
			if (coordinatePlusNode0.coordinates.size() == 3) {
				// si l'un deux est tout seul => l'enlever
				for (int ii = 0; ii < coordinatePlusNode0.coordinates.size(); ii++) {
					CoordinatePlus coordinatePlus0 = coordinatePlusNode0.coordinates.get(ii);
					// Picks the opposite end of the same line by identity, since equals on ends is
					// identity.
					CoordinatePlus coordinatePlus1 = (coordinatePlus0.lineCC.coordinate0 == coordinatePlus0)
							? (coordinatePlus0.lineCC.coordinateN)
							: (coordinatePlus0.lineCC.coordinate0);
					// A node of size 1 means the far end is a dead end; emptying it and removing
					// this end leaves the line unreachable from any node.
					if (coordinatePlus1.coordinatePlusNode.coordinates.size() == 1) {
						// kill !
						coordinatePlus1.coordinatePlusNode.coordinates.clear();
						// Removing by index shifts the list, so the break also stops the scan from
						// skipping an element.
						coordinatePlusNode0.coordinates.remove(ii);
						break;
					}
				}
			}
		}
		remove_empty_nodes();
	}

	/**
	 * Takes both ends out of their node lists and points them at fresh nodes that are not in
	 * coordinatePlusNodes, so getLineStrings no longer reaches the line and inNode no longer
	 * matches it.
	 */
	private void unreference(LineCC lineCC) {
		lineCC.coordinate0.coordinatePlusNode.remove(lineCC.coordinate0);
		lineCC.coordinateN.coordinatePlusNode.remove(lineCC.coordinateN);
		lineCC.coordinate0.coordinatePlusNode = new CoordinatePlusNode();
		lineCC.coordinateN.coordinatePlusNode = new CoordinatePlusNode();
	}

	/**
	 * For two three-way nodes joined by two different lines, removes the shorter one, leaving both
	 * nodes with two ends.
	 */
	private void fix_3_3() {
		for (int i = 0; i < coordinatePlusNodes.size(); i++) {
			CoordinatePlusNode coordinatePlusNode0 = coordinatePlusNodes.get(i);
			if (coordinatePlusNode0.coordinates.size() == 3) {
				scan: for (int j = i + 1; j < coordinatePlusNodes.size(); j++) {
					CoordinatePlusNode coordinatePlusNode1 = coordinatePlusNodes.get(j);
					if (coordinatePlusNode1.coordinates.size() == 3) {
						for (int k = 0; k < coordinatePlusNode0.coordinates.size(); k++) {
							LineCC lineCC0 = coordinatePlusNode0.coordinates.get(k).lineCC;
							for (int l = 0; l < coordinatePlusNode1.coordinates.size(); l++) {
								LineCC lineCC1 = coordinatePlusNode1.coordinates.get(l).lineCC;
								// The two distinct lines each have one end in each of the two
								// nodes, so they are parallel links between the same junctions.
								if (lineCC0 != lineCC1 && lineCC0.inNode(coordinatePlusNode1)
										&& lineCC1.inNode(coordinatePlusNode0)) {
									// kill !
									LineCC lineCC = (lineCC0.length(distanciator) < lineCC1.length(distanciator))
											? (lineCC0)
											: (lineCC1);
									// Length is end-to-end distance; on a tie lineCC1 is removed.
									unreference(lineCC);
									// Only one line is removed per node0, after which it no longer
									// has three ends.
									break scan;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Both joining points are kept, so lines of 3 and 4 points give a 7-point result. A reversed
	 * input is read from its last point back to its first.
	 */
	private LineString connect(LineString lineString0, boolean reverse0, LineString lineString1, boolean reverse1) {
		ArrayList<Coordinate> fix = new ArrayList<Coordinate>(lineString0.getNumPoints() + lineString1.getNumPoints());
		if (reverse0) {
			for (int i = lineString0.getNumPoints() - 1; i >= 0; i--)
				fix.add(lineString0.getCoordinateN(i));
		} else {
			for (Coordinate coordinate : lineString0.getCoordinates())
				fix.add(coordinate);
		}
		if (reverse1) {
			for (int i = lineString1.getNumPoints() - 1; i >= 0; i--)
				fix.add(lineString1.getCoordinateN(i));
		} else {
			for (Coordinate coordinate : lineString1.getCoordinates())
				fix.add(coordinate);
		}
		return geometryFactory.createLineString(fix.toArray(new Coordinate[fix.size()]));
	}

	/**
	 * Joins two lines meeting at the given node so the result runs from one far end through the
	 * node to the other far end. The far ends' nodes receive the new line's ends, so a later
	 * four-way node can merge the merged line again. The ends at this node are left in its list.
	 */
	private void connect(LineCC lineCC0, LineCC lineCC1, CoordinatePlusNode coordinatePlusNode) {
		LineString lineString2;
		CoordinatePlusNode coordinatePlusNode0;
		CoordinatePlusNode coordinatePlusNode1;
		if (lineCC0.coordinate0.coordinatePlusNode == coordinatePlusNode) {
			if (lineCC1.coordinate0.coordinatePlusNode == coordinatePlusNode) {
				// retourner lineCC0
				lineString2 = connect(lineCC0.lineString, true, lineCC1.lineString, false);
				coordinatePlusNode0 = lineCC0.coordinateN.disconnect();
				coordinatePlusNode1 = lineCC1.coordinateN.disconnect();

			} else {
				// lineCC1 vers l'avant
				lineString2 = connect(lineCC1.lineString, false, lineCC0.lineString, false);
				coordinatePlusNode0 = lineCC1.coordinate0.disconnect();
				coordinatePlusNode1 = lineCC0.coordinateN.disconnect();
			}
		} else {
			if (lineCC1.coordinate0.coordinatePlusNode == coordinatePlusNode) {
				// lineCC0 vers l'avant
				lineString2 = connect(lineCC0.lineString, false, lineCC1.lineString, false);
				coordinatePlusNode0 = lineCC0.coordinate0.disconnect();
				coordinatePlusNode1 = lineCC1.coordinateN.disconnect();
			} else {
				// lineCC1 vers l'arrière
				lineString2 = connect(lineCC0.lineString, false, lineCC1.lineString, true);
				coordinatePlusNode0 = lineCC0.coordinate0.disconnect();
				coordinatePlusNode1 = lineCC1.coordinate0.disconnect();
			}
		}

		// The old LineCCs leave the line list but stay referenced from this node, which fix_4
		// needs to read indices 2 and 3 after the first join.
		lineCCs.remove(lineCC0);
		lineCCs.remove(lineCC1);
		LineCC lineCC = new LineCC(lineString2);
		// disconnect removed the old far ends, so each far node keeps its size, with the new end
		// appended last.
		coordinatePlusNode0.add(lineCC.coordinate0);
		coordinatePlusNode1.add(lineCC.coordinateN);
		lineCCs.add(lineCC);
	}

	/**
	 * Bearing from the end at the node toward that line's neighbouring vertex, i.e. the direction
	 * the line leaves the junction. Returns 0 when the line has no end in the node.
	 */
	private double bearing(LineCC lineCC, CoordinatePlusNode node) {
		Coordinate coordinate0;
		Coordinate coordinate1;
		if (lineCC.coordinate0.coordinatePlusNode == node) {
			coordinate0 = lineCC.coordinate0;
			coordinate1 = lineCC.lineString.getCoordinateN(1);
		} else if (lineCC.coordinateN.coordinatePlusNode == node) {
			coordinate0 = lineCC.coordinateN;
			coordinate1 = lineCC.lineString.getCoordinateN(lineCC.lineString.getNumPoints() - 2);
		} else
			return 0;
		return bearingator.bearing(coordinate0.x, coordinate0.y, coordinate1.x, coordinate1.y);
	}

	/**
	 * Picks the end whose bearing differs most from end 0's, taken as the straight continuation;
	 * ties favour the lower index. Differences are taken the short way round, so they run from 0 to
	 * half a turn in the bearingator's unit, whose bearing due south gives that half turn.
	 */
	private int whatFor0(CoordinatePlusNode coordinatePlusNode) {
		double bearing0 = bearing(coordinatePlusNode.coordinates.get(0).lineCC, coordinatePlusNode);
		double halfTurn = StrictMath.abs(bearingator.bearing(0, 0, 0, -1));

		int result;
		double difference;

		// With a half turn of 180: bearing0 10 and other 350 give |diff| 340, then 180 − |180 −
		// 340| = 20; bearing0 90 and other 270 give 180, the best continuation.
		double d1 = halfTurn - StrictMath.abs(halfTurn - StrictMath.abs(bearing0 - bearing(coordinatePlusNode.coordinates.get(1).lineCC, coordinatePlusNode)));
		double d2 = halfTurn - StrictMath.abs(halfTurn - StrictMath.abs(bearing0 - bearing(coordinatePlusNode.coordinates.get(2).lineCC, coordinatePlusNode)));
		if (d2 > d1) {
			result = 2;
			difference = d2;
		} else {
			result = 1;
			difference = d1;
		}
		double d3 = halfTurn - StrictMath.abs(halfTurn - StrictMath.abs(bearing0 - bearing(coordinatePlusNode.coordinates.get(3).lineCC, coordinatePlusNode)));
		if (d3 > difference) {
			result = 3;
		}

		return result;
	}

	/**
	 * Splits each four-way node into two through-lines, pairing end 0 with its straightest
	 * continuation and the remaining two ends with each other.
	 */
	private void fix_4() {
		for (int i = 0; i < coordinatePlusNodes.size(); i++) {
			CoordinatePlusNode coordinatePlusNode = coordinatePlusNodes.get(i);
			if (coordinatePlusNode.coordinates.size() == 4) {
				int pairing0 = whatFor0(coordinatePlusNode);
				switch (pairing0) {
				case 1:
					// 0==1 && 2==3
					connect(coordinatePlusNode.coordinates.get(0).lineCC, coordinatePlusNode.coordinates.get(1).lineCC,
							coordinatePlusNode);
					connect(coordinatePlusNode.coordinates.get(2).lineCC, coordinatePlusNode.coordinates.get(3).lineCC,
							coordinatePlusNode);
					break;
				case 2:
					// 0==2 && 1==3
					connect(coordinatePlusNode.coordinates.get(0).lineCC, coordinatePlusNode.coordinates.get(2).lineCC,
							coordinatePlusNode);
					connect(coordinatePlusNode.coordinates.get(1).lineCC, coordinatePlusNode.coordinates.get(3).lineCC,
							coordinatePlusNode);
					break;
				case 3:
					// 0==3 && 1==2
					connect(coordinatePlusNode.coordinates.get(0).lineCC, coordinatePlusNode.coordinates.get(3).lineCC,
							coordinatePlusNode);
					connect(coordinatePlusNode.coordinates.get(1).lineCC, coordinatePlusNode.coordinates.get(2).lineCC,
							coordinatePlusNode);
					break;
				}

				// kill it
				coordinatePlusNode.coordinates.clear();
				// The node is emptied and dropped. Its lines now live on as merged lines reachable
				// through their far nodes.
				coordinatePlusNodes.remove(coordinatePlusNode);
				// the next node has shifted into index i
				i--;
			}
		}
	}

}

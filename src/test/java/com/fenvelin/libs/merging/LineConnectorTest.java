package com.fenvelin.libs.merging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

public class LineConnectorTest {

	private final GeometryFactory gf = new GeometryFactory();

	private LineString line(double x1, double y1, double x2, double y2) {
		return gf.createLineString(new Coordinate[]{new Coordinate(x1, y1), new Coordinate(x2, y2)});
	}

	@Test
	public void closeEndsAreJoinedIntoOneLine() {
		LineConnector connector = new LineConnector(DistanciatorFactory.EUCLIDIAN_DISTANCIATOR);
		connector.add(line(0, 0, 10, 0));
		// Drawn the other way round: it is turned to follow the first one.
		connector.add(line(20, 0, 11, 0));
		connector.connect(2);

		ArrayList<Coordinate> result = connector.getResult();
		assertNotNull(result);
		assertEquals(4, result.size());
		Coordinate first = result.get(0);
		Coordinate last = result.get(result.size() - 1);
		assertTrue((first.x == 0 && last.x == 20) || (first.x == 20 && last.x == 0));
		// Inputs are cleared by connect.
		assertTrue(connector.getLineStrings().isEmpty());
	}
	@Test
	public void fourEndNodeJoinsEndZeroToItsStraightContinuation() {
		// Four lines leave a node near (0,0) with bearings 170, -170, -10 and 80 degrees: the straight
		// continuation of the first one is the third, while the second runs 20 degrees beside it.
		ArrayList<LineString> lines = new ArrayList<>();
		double[] bearings = {170, -170, -10, 80};
		for (int i = 0; i < bearings.length; i++) {
			double rad = StrictMath.toRadians(bearings[i]);
			lines.add(line(0.01 * i, 0, 10 * StrictMath.sin(rad), 10 * StrictMath.cos(rad)));
		}
		LineConnectorCleaner cleaner = new LineConnectorCleaner(lines, DistanciatorFactory.EUCLIDIAN_DISTANCIATOR,
				BearingatorFactory.EUCLIDIAN_BEARINGATOR_IN_DEG, 1, gf);
		cleaner.clean();

		// The first line, reversed, is joined to the third: from the first's far end to the third's.
		boolean straight = false;
		for (LineString merged : cleaner.getLineStrings())
			straight |= merged.getStartPoint().getCoordinate().equals2D(lines.get(0).getCoordinateN(1))
					&& merged.getEndPoint().getCoordinate().equals2D(lines.get(2).getCoordinateN(1));
		assertTrue(straight);
	}
	@Test
	public void endsAtOnePointMakeOneNode() {
		// Four lines leave (0,0) northwards, eastwards, southwards and westwards: they become two
		// lines, north to south and east to west.
		ArrayList<LineString> lines = new ArrayList<>();
		lines.add(line(0, 0, 0, 10));
		lines.add(line(0, 0, 10, 0));
		lines.add(line(0, 0, 0, -10));
		lines.add(line(0, 0, -10, 0));
		LineConnectorCleaner cleaner = new LineConnectorCleaner(lines, DistanciatorFactory.EUCLIDIAN_DISTANCIATOR,
				BearingatorFactory.EUCLIDIAN_BEARINGATOR_IN_DEG, 1, gf);
		cleaner.clean();

		assertEquals(2, cleaner.getLineStrings().size());
	}
}

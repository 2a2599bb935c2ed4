package com.fenvelin.libs.merging;

import com.fenvelin.libs.math.Distanciator;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * <pre>
 * Connects a collection of LineString into one sequence of coordinates.
 * 
 * Each free end point is linked to the closest free end point of another LineString, as long as the distance
 * is not above dMax and that other end point has the first one as its own closest free end point.
 * When two end points are as close, or when the closest end points do not match each other, a conflict is
 * detected and no result is produced.
 * 
 * The result is a closed ring when every LineString is linked at both ends, otherwise an open line starting
 * at a LineString linked only once.
 * </pre>
 */ 
public class LineConnector
{
	private final Distanciator distanciator;

	/**
	 * Inputs accumulate until connect(), which clears them; the other state below is per-call and
	 * is nulled afterwards.
	 */
	private final ArrayList<LineString> lineStrings = new ArrayList<>();
	/**
	 * Number of links per LineString: 0, 1 or 2 once makeLinks() has run.
	 */
	private int[] refLineCC = null;
	private ArrayList<Link> links = null;
	private ArrayList<LineCC> lineCCs = null;
	private HashSet<CoordinatePlus> connected = null;
	private boolean multiple = false;
	/**
	 * closestD, closestK, whichSide and multiple hold the running best candidate of one loop()
	 * scan; resetParams() must run before each scan.
	 */
	private double closestD = Double.MAX_VALUE;
	private int closestK = -1;
	private boolean whichSide = false;
	private boolean problem = false;
	private double dMax = 0;

	private int maxCoordinates = 0;
	private ArrayList<Coordinate> result = null;
	
	/**
	 * Constructor for the class.
	 * @param givenDistanciator the object which will evaluate the distance between the nodes.
	 */
	public LineConnector(final Distanciator givenDistanciator)
	{
		this.distanciator = givenDistanciator;
	}
	
	/**
	 * @param givenUnscannedLineString A new LineString to be scanned.
	 */
	public void add(final LineString givenUnscannedLineString)
	{
		this.lineStrings.add(givenUnscannedLineString);
	}
	
	public void add(final MultiLineString givenUnscannedMLS)
	{
		int sizeMLS = givenUnscannedMLS.getNumGeometries();
		for (int index = 0; index < sizeMLS; index++) this.add((LineString)givenUnscannedMLS.getGeometryN(index));
	}
	/**
	 * Determines and stores the distance between two points, and the corresponding orientation, and the source LineString.
	 * @param coordCandidat the end point to be connected
	 * @param possibleEndPoint the end point to be checked
	 * @param k the index of the LineString of the end point to be checked
	 */
	private void considerEndPoint(final CoordinatePlus coordCandidat, final CoordinatePlus possibleEndPoint, final int k) 
	{
		if (!this.connected.contains(possibleEndPoint)) {
			double distance = this.distanciator.distance(coordCandidat.x, coordCandidat.y, possibleEndPoint.x, possibleEndPoint.y);
			// A distance equal to the current best is a tie. It is ambiguous and later makes linkEndPoint()
			// report a conflict.
			if (distance > this.closestD) return;
			if (distance == this.closestD) multiple = true;
			else {
				// A strictly closer point clears a tie found earlier.
				multiple = false;
				closestK = k;
				whichSide = possibleEndPoint.side;
				closestD = distance;
			}
		}
	}
	
	/**
	 * Initialize the inner state to detect conflicts.
	 */
	private void resetParams() 
	{
		this.multiple = false;
		this.closestK = -1;
		this.closestD = Double.MAX_VALUE;
	}
	
	private void loop(final CoordinatePlus coord, final int sub)
	{
		for (int j = 0, lineCCsSize = this.lineCCs.size(); j < lineCCsSize; j++) {
			if (j == sub) continue;
			final LineCC lineCC = this.lineCCs.get(j);
			this.considerEndPoint(coord, lineCC.coordinate0, j);
			this.considerEndPoint(coord, lineCC.coordinateN, j);
		}	
	}

	/**
	 * Determines the closest end point of all other LineString instances and links both end points
	 * when each one is the closest of the other.
	 * @param "coord" is the end point checked, "sub" is the index of the LineString the end point belongs to.
	 */	
	private void linkEndPoint(final CoordinatePlus coord, final int sub)
	{
		// An end already linked is skipped, so no end point gets two links.
		if (connected.contains(coord)) return;
		resetParams();
		loop(coord, sub);
		if (multiple) //conflict clear, either root or free end point
			problem = true;
		else if (0 <= closestK && closestD <= dMax) {
			final int k = closestK;
			final boolean endPoint1 = whichSide;
			resetParams();
			final LineCC line = lineCCs.get(k);
			final CoordinatePlus endPoint2 = endPoint1 ? line.coordinateN : line.coordinate0;
			// Reverse check: the chosen end point's own nearest free end point must be coord
			// itself, mutually nearest and unique, or the whole connection fails.
			loop(endPoint2, k);
			if (multiple || sub != closestK || whichSide != coord.side) //either root or free end point conflict
				problem = true;
			else {
				connected.add(coord);
				connected.add(endPoint2);
				links.add(new Link(sub, coord.side, k, endPoint1));
				refLineCC[sub]++;
				refLineCC[k]++;
			}
		} 
	}
	
	/**
	 * Finds a LineString linked only once, i.e. an end of the chain, or -1 if there is none.
	 */
	private int findStart() 
	{
		for (int i = 0; i < refLineCC.length; i++)
			if (1 == refLineCC[i]) return i;
		return -1;
	}
	
	private boolean isLinked(final int sub, final boolean which)
	{
		for (final Link link : links)
			if ((sub == link.i && which == link.iSide) || (sub == link.k && which == link.kSide)) return true;
		return false;	
	}
	
	private void makeLineCCs() 
	{
		this.lineCCs = new ArrayList<>(this.lineStrings.size());
		this.refLineCC = new int[this.lineStrings.size()];
		this.maxCoordinates = 0; 
		for (final LineString line : lineStrings) {
			this.lineCCs.add(new LineCC(line))	;
			this.maxCoordinates += line.getNumPoints();
		}
		// One extra slot for the closing coordinate that loopWalk() appends.
		this.maxCoordinates++;
	}

	private void makeLinks() 
	{
		this.links = new ArrayList<>(this.lineStrings.size());
		final int lineCCsSize = this.lineCCs.size();
		this.problem = false;
		for (int j = 0; j < lineCCsSize && !this.problem; j++) {
			final LineCC lineCC = this.lineCCs.get(j);
			// This is a reference comparison. Each LineCC builds two separate CoordinatePlus
			// objects, so it is always false here.
			this.problem = lineCC.coordinate0 == lineCC.coordinateN;
		}
		// All start points are linked first, then all end points. The order can change which links
		// form when distances are close.
		for (int j = 0; j < lineCCsSize && !this.problem; j++)
			this.linkEndPoint(this.lineCCs.get(j).coordinate0, j);
		for (int j = 0; j < lineCCsSize && !this.problem; j++)
			this.linkEndPoint(this.lineCCs.get(j).coordinateN, j);
	}
	
	private void addLineCC(final LineCC lineCC, final boolean which)
	{
		final Coordinate[] coords = lineCC.lineString.getCoordinates();
		// which == true means the walk enters this line at its last point, so the coordinates are
		// added reversed. Shared end points are added twice, once from each line.
		if (which)
			for (int j = 0; j < coords.length; j++) result.add(coords[coords.length - j - 1]);
		else
			for (int j = 0; j < coords.length; j++) result.add(coords[j]);
	}

	private Link findLink(final int i, final boolean side)
	{
		for (final Link link : links)
			if ((i == link.i && side == link.iSide) || (i == link.k && side == link.kSide)) return link;
		return null;	
	}

	private void lineWalk(final int i) 
	{
		// Enters at the start point if that end is free, otherwise at the end point; the walk then
		// leaves through the other end.
		final boolean side = isLinked(i, false);
		addLineCC(lineCCs.get(i), side);

		Link link = findLink(i, !side);
		int cursor = i;		
		int visited = 1;
		while (link != null) {
			visited++;
			if (link.i == cursor) {
				cursor = link.k;
				addLineCC(lineCCs.get(cursor), link.kSide);
				link = findLink(cursor, !link.kSide);
			} else {
				cursor = link.i;
				addLineCC(lineCCs.get(cursor), link.iSide);
				link = findLink(link.i, !link.iSide);
			}
		}
		if (visited != lineCCs.size()) this.problem = true;
	}
	
	private void loopWalk() 
	{
		final boolean side = isLinked(0, false);
		addLineCC(lineCCs.get(0), side);

		Link link = findLink(0, !side);
		int cursor = 0;		
		// In a ring every line has two links, so visiting size-1 further lines covers them all
		// without null checks.
		for (int i = 1; i < lineCCs.size(); i++) {
			if (i > 1 && cursor == 0) { this.problem = true; return; }
			if (link.i == cursor) {
				cursor = link.k;
				addLineCC(lineCCs.get(cursor), link.kSide);
				link = findLink(cursor, !link.kSide);
			} else {
				cursor = link.i;
				addLineCC(lineCCs.get(cursor), link.iSide);
				link = findLink(link.i, !link.iSide);
			}
		}
		// Repeats the first coordinate so the result is a closed ring.
		result.add(result.get(0));
	}

	private void assemble() 
	{
		if (this.problem) return;
		result = new ArrayList<>(maxCoordinates);
		// n lines with n links form a ring. With n-1 links they form a chain, which needs an end
		// linked only once. Any other count leaves gaps and is treated as a failure.
		if (!links.isEmpty() && links.size() == lineCCs.size())
			loopWalk();
		else if (links.size() == lineCCs.size() - 1) {
			final int start = findStart();
			if (start < 0) {
				this.problem = true;
				this.result = null;
			} else
				lineWalk(start);
		} else
			this.problem = true;
	}

	/**
	 * @param dMax the maximum distance accepted to create a link
	 */
	public void connect(final double dMax)
	{
		this.dMax = dMax;
		makeLineCCs();
		this.connected = new HashSet<>();
		makeLinks();
		assemble();

		// Inputs are cleared even on failure, so each connect() works only on the lines added
		// since the previous call.
		this.lineStrings.clear();
		this.links = null;
		this.lineCCs = null;
		this.refLineCC = null;
		this.connected = null;
	}

	/**
	 * @return the coordinates in a list. The list might be a circle (Coordinate Sequence with endpoints having the same coordinates) or not.
	 * If the connect method has not succeeded, null is returned.
	 */
	public ArrayList<Coordinate> getResult()
	{
		// A result from an earlier successful call stays stored but is hidden while problem is
		// set.
		return this.problem ? null : this.result;
	}

	/**
	 * @return a copy of the LineString objects added since the last call to connect.
	 */
	public ArrayList<LineString> getLineStrings() 
	{
		return new ArrayList<>(this.lineStrings);
	}
	// helper class;
	private static class Link 
	{
		final int i, k;
		final boolean iSide, kSide;
		
		Link(int i, boolean iS, int k, boolean kS) 
		{
			this.i = i;
			this.iSide = iS;
			this.k = k;
			this.kSide = kS;
		}
	}
	
	private static class LineCC
	{
		final LineString lineString;
		final CoordinatePlus coordinate0;
		final CoordinatePlus coordinateN;
		
		LineCC(final LineString lineString) 
		{
			final CoordinateSequence cc = lineString.getCoordinateSequence();
			this.lineString = lineString;
			this.coordinate0 = new CoordinatePlus(cc.getCoordinate(0), false, lineString);
			this.coordinateN = new CoordinatePlus(cc.getCoordinate(cc.size() - 1), true, lineString);
		}
	}
	/**
	 * Inherits Coordinate equality, so connected matches end points by coordinates. Two lines
	 * sharing an end point position count as both connected once one is linked.
	 */
	private static class CoordinatePlus extends Coordinate
	{
		final boolean side;
		final LineString lineString;
		
		public CoordinatePlus(final Coordinate coordinate, final boolean side, final LineString line)
		{
			super(coordinate);
			this.side = side;
			this.lineString = line;
		}
	}
	
}

/*
 * Models a route as an ordered list of points that can be read forwards or backwards, and answers
 * geometric queries against it. The constructor packs the input, then derives a reversed copy, a
 * point-to-index map, a quad tree of segment bounds, and per-segment and cumulated lengths; none
 * of these change afterwards. Only the reverse flag changes, and every accessor translates indexes
 * through it, so callers work in the current direction. TrackInfo projects a location onto one
 * segment, getSegmentIndexes finds candidate segments inside a box, and getLocationAhead and
 * getLocationBehind walk a distance along the track.
 */
package com.fenvelin.libs.tracking.logic;

import com.fenvelin.libs.geometry.index.ObjectVisitor;
import com.fenvelin.libs.geometry.index.quadtree.QuadTree;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class Track {

    /**
     * Result of matching a location against one segment, read through Track.this.get, so the
     * segment is taken in the direction active when the object is built.
     */
    public final class TrackInfo {

        public final int mSegmentIndex;
        /**
         * True when the arc projection falls within the segment's endpoints; the projection, not a
         * track point, is then the closest point.
         */
        public final boolean mProjectionOnSegment;
        public final double[] mProjection;
        /**
         * Track index of the nearer endpoint, or -1 when the projection lies on the segment.
         */
        public final int mClosestPointIndex;
        /**
         * mD1 and mD2 are the distances to the segment start and end; both stay -1 when the
         * projection is on the segment.
         */
        public final double mD1;
        public final double mD2;

        /**
         * Distance to the projection on the great-circle arc, kept even when that projection lies
         * outside the segment.
         */
        public final double mDistanceToSegment;

        TrackInfo(Location location, int segmentIndex) {
            mSegmentIndex = segmentIndex;

            // Calculate common values
            Location start = Track.this.get(segmentIndex);
            Location end = Track.this.get(segmentIndex + 1);
            // Index 0 holds the projected latitude and index 1 the longitude, as read below.
            mProjection = projectOnArc0(start, end, location);
            double distanceToSegment = GeoUtils.distanceBetweenAccurate(location.getLatitude(),
                    location.getLongitude(), mProjection[0], mProjection[1]);
            mDistanceToSegment = distanceToSegment;

            // Check if projection is on segment
            boolean projectionOnSegment = false;
            double startLon = start.getLongitude();
            double endLon = end.getLongitude();
            // The projection counts as on the segment when its longitude lies between the
            // endpoints' longitudes, bounds included.
            if (StrictMath.min(startLon, endLon) <= mProjection[1] && mProjection[1] <= StrictMath.max(startLon, endLon)) {
                projectionOnSegment = true;
            } else {
                // A segment whose endpoints share a longitude (within 1e-10) has almost no
                // longitude range, so the test falls back to latitude bounds.
                if (StrictMath.abs(endLon - startLon) < 1e-10) {
                    double startLat = start.getLatitude();
                    double endLat = end.getLatitude();
                    if (StrictMath.min(startLat, endLat) <= mProjection[0] && mProjection[0] <= StrictMath.max(startLat, endLat)) {
                        projectionOnSegment = true;
                    }
                }
            }

            // Compute distances
            double distanceToStart = -1D;
            double distanceToEnd = -1D;

            if (!projectionOnSegment) {
                // Projection is not on segment, one point is the closest
                distanceToStart = distance0(location, start);
                distanceToEnd = distance0(location, end);
                // Ties pick the end point, because the start is kept only when it is strictly
                // closer; for example, d1 = 20 and d2 = 20 gives segmentIndex + 1.
                if (!(distanceToStart < distanceToEnd)) {
                    segmentIndex += 1;
                }
            } else {
                // Projection on segment, it will be the closest point
                segmentIndex = -1;
            }

            // Set fields
            mProjectionOnSegment = projectionOnSegment;
            mClosestPointIndex = segmentIndex;
            mD1 = distanceToStart;
            mD2 = distanceToEnd;
        }

        /**
         * Distance along the track to the closest point: the cumulated distance to the segment
         * start plus the distance from that start to the projection or to the chosen endpoint.
         */
        public float getPertinentLength() {
            return getCumulatedDistance(mSegmentIndex, new Location(getClosestLatitude(), getClosestLongitude()));
        }

        public double getPertinentDistance() {
            if (mProjectionOnSegment) {
                // Distance to closest point is projection
                return mDistanceToSegment;
            } else {
                // Distance to closest point is min between to start or end
                return StrictMath.min(mD1, mD2);
            }
        }

        private double getDistanceToSegment0() {
            return mDistanceToSegment;
        }

        public double getClosestLatitude() {
            return (mProjectionOnSegment) ? mProjection[0]
                    : Track.this.get(mClosestPointIndex).getLatitude();
        }

        public double getClosestLongitude() {
            return (mProjectionOnSegment) ? mProjection[1]
                    : Track.this.get(mClosestPointIndex).getLongitude();
        }

        public int getClosestPointIndex() {
            return mClosestPointIndex;
        }
    }

    /**
     * The only mutable state; it selects which copy and which cumulated table every accessor
     * reads.
     */
    private boolean mReverse;
    private final ArrayList<Location> mTrack;
    private final ArrayList<Location> mReverseTrack;
    private final int mTrackSize;
    /**
     * Maps each packed point to its forward index; getLocationIndex mirrors the index when the
     * track is reversed.
     */
    private final HashMap<Location, Integer> mLocationToIndexMap;
    private final double[] mSegmentLength;
    /**
     * Both tables have one entry per segment, and entry i is the length from the first point of
     * their order to point i, so the final point has no entry.
     */
    private final float[] mCumulatedDistances;
    private final float[] mReverseCumulatedDistances;
    /**
     * Holds each segment's bounding box, with its forward segment index as payload.
     */
    private final QuadTree mQuadTree;

    public Track(List<Location> route) {
        mReverse = false;
        // Packing works on a copy, so the caller's list keeps its contents; all later tables use
        // the packed size.
        mTrack = packTrack2D0(new ArrayList<>(route));
        // The reversed copy holds the same Location references as mTrack.
        mReverseTrack = new ArrayList<>(mTrack);
        Collections.reverse(mReverseTrack);

        mTrackSize = mTrack.size();
        mLocationToIndexMap = getLocationToIndexMap0(mTrack);
        mQuadTree = getQuadTree0(mTrack);
        mSegmentLength = getSegmentLength0(mTrack);
        mCumulatedDistances = getCumulatedDistances0(mSegmentLength);
        mReverseCumulatedDistances = getReversedCumulatedDistances0(mSegmentLength);
    }

    public Track(LocationPath route) {
        this(route.noDuplicates().getLocationsArray());
    }

    /**
     * Compares only latitude and longitude, with exact double equality.
     */
    static boolean equals2D0(Location p1, Location p2) {
        return p1.getLatitude() == p2.getLatitude() && p1.getLongitude() == p2.getLongitude();
    }

    // Drops, in place, null points and points equal in 2D to the last kept one
    private static ArrayList<Location> packTrack2D0(ArrayList<Location> points) {
        final int geomSize = points.size();

        if (1 < geomSize) {
            // o is the index of the last kept point; each newly kept point is written to the slot
            // after it.
            int o = 0;

            // 1st pass
            for (int d = 1; d < geomSize; d++) {
                Location pD = points.get(d);
                if (pD == null || equals2D0(pD, points.get(o)))
                    continue;
                // Example: [A, A, null, B, B, C] keeps A at 0, writes B to 1 and C to 2, then the
                // tail is cut to size 3; only neighbours are merged, so A, B, A stays whole.
                points.set(++o, pD);
            }
            // discard the rest
            while (o + 1 < points.size()) {
                points.remove(points.size() - 1);
            }
        }

        return points;
    }

    private static HashMap<Location, Integer> getLocationToIndexMap0(List<Location> track) {
        // Sized so the default 0.75 load factor fits all points without a rehash.
        final HashMap<Location, Integer> locationToIndexMap = new HashMap<>(track.size() * 4 / 3 + 1);
        int i = 0;
        for (Location p : track) {
            // A point equal by Location.equals to an earlier one keeps the later index, because
            // put overwrites.
            locationToIndexMap.put(p, i++);
        }
        return locationToIndexMap;
    }

    /**
     * workArray is scratch filled by getExactBounds; its four values go into the BBOX before the
     * next call overwrites them.
     */
    private static BBOX getBBOX0(double[] workArray, Location p1, Location p2) {
        GeoUtils.getExactBounds(workArray, p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude());
        return new BBOX(workArray[0], workArray[1], workArray[2], workArray[3]);
    }

    private static QuadTree getQuadTree0(ArrayList<Location> points) {
        final QuadTree quadTree = new QuadTree();

        final int geomSize = points.size();
        final double[] bboxCoords = new double[4];

        if (1 < geomSize) {
            int i, j = 0;
            Location p1 = null;
            Location p2 = points.get(j);
            for (i = 1; i < geomSize; i++, j++) {
                p1 = p2;
                p2 = points.get(i);

                // Payload j is the index of the segment's start point; for example, the segment
                // from point 3 to point 4 is stored as 3.
                quadTree.insert(getBBOX0(bboxCoords, p1, p2), j);
            }
        }

        return quadTree;
    }

    private static double[] getSegmentLength0(List<Location> track) {
        // An empty track gives null here and null distance tables. A single point gives an empty
        // array, and the cumulated builders then give empty tables.
        if (track.isEmpty())
            return null;

        final double[] length = new double[track.size() - 1];
        Location p1 = track.get(0), p2;

        for (int i = 1; i < track.size(); i++) {
            p2 = track.get(i);

            length[i-1] = GeoUtils.distanceBetweenAccurate(p1.getLatitude(), p1.getLongitude(),
                    p2.getLatitude(), p2.getLongitude());

            p1 = p2;
        }

        return length;
    }

    private static float[] getCumulatedDistances0(double[] segmentLength) {
        if (segmentLength == null)
            return null;

        // A track of n points has n - 1 segments, so the table covers points 0 to n - 2.
        final float[] distances = new float[segmentLength.length];

        if (distances.length > 0)
            distances[0] = 0F;
        for (int i = 1; i < segmentLength.length; i++)
            distances[i] = distances[i-1] + (float) segmentLength[i-1];

        return distances;
    }

    private static float[] getReversedCumulatedDistances0(double[] segmentLength) {
        if (segmentLength == null)
            return null;

        final float[] distances = new float[segmentLength.length];

        if (distances.length > 0)
            distances[0] = 0F;
        for (int i = 1; i < segmentLength.length; i++)
            distances[i] = distances[i-1] + (float) segmentLength[segmentLength.length - i];

        return distances;
    }

    public final ArrayList<Location> getTrack() {
        return (mReverse) ? mReverseTrack : mTrack;
    }

    public final boolean isEmpty() {
        return mTrack.isEmpty();
    }

    public final int size() {
        return mTrackSize;
    }

    public final void setReverse(boolean reverse) {
        mReverse = reverse;
    }

    public final void swapReverse() {
        mReverse = !mReverse;
    }

    public final int getLocationIndex(Location location) {
        Integer idx = mLocationToIndexMap.get(location);
        // A point not in the map gives -1; otherwise the forward index is mirrored, so index 1 of
        // 5 points reads as 3 when reversed.
        return (idx != null) ? (mReverse) ? (mTrackSize - idx - 1) : idx : -1;
    }

    public final Location get(int index) {
        return (mReverse) ? mReverseTrack.get(index) : mTrack.get(index);
    }

    public final double getSegmentLength(int segmentIndex) {
        if (mReverse)
            segmentIndex = mTrackSize - segmentIndex - 2;

        return mSegmentLength[segmentIndex];
    }

    public final float getCumulatedDistance(int segmentIndex, Location projectionCoords) {
        final Location p = get(segmentIndex);
        // segmentIndex must lie in 0 to n - 2 for the current direction; the added offset uses
        // GeoUtils.distanceBetween, not the accurate variant used for stored lengths.
        return (mReverse ? mReverseCumulatedDistances[segmentIndex] : mCumulatedDistances[segmentIndex]) + GeoUtils.distanceBetween(p.getLatitude(), p.getLongitude(), projectionCoords.getLatitude(), projectionCoords.getLongitude());
    }

    public final Location getLocationAhead(Location location, int segmentIndex, double distance) {
        // A non-positive distance returns the given instance itself.
        if (distance <= 0D)
            return location;

        // Only segments 0 to n - 2 exist, so a track with fewer than two points rejects every
        // index.
        if (segmentIndex < 0 || segmentIndex > mTrackSize - 2)
            throw new IllegalArgumentException("Bad Index");

        Location next = get(segmentIndex + 1);
        // The first leg is measured from the given location, which may lie inside the segment,
        // rather than from the segment's start point.
        double distBetween = GeoUtils.distanceBetweenAccurate(location.getLatitude(), location.getLongitude(), next.getLatitude(), next.getLongitude());
        return getLocationAhead0(location, segmentIndex, distance, distBetween);
    }

    public final Location getLocationBehind(Location location, int segmentIndex, double distance) {
        // Flipping the flag lets the forward walk run backwards; the second flip restores the
        // flag.
        swapReverse();
        // Mirrors the segment index so the same physical segment is walked; for example, segment 1
        // of 5 points becomes 2.
        Location p = getLocationAhead(location, mTrackSize - segmentIndex - 2, distance);
        swapReverse();
        return p;
    }

    private Location getLocationAhead0(Location from, int segmentIndex, double distance, double distBetween) {
        final Location to = get(segmentIndex + 1);
        // The target falls within this leg, so the point is interpolated at the fraction distance
        // / distBetween toward the leg's end.
        if (distBetween >= distance) {
            double[] coords = new double[2];
            GeoUtils.interpolateInDeg(coords, distance / distBetween, from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
            Location p = new Location();
            // The interpolated values are converted with toDegrees before being stored as latitude
            // and longitude.
            p.setLatitude(StrictMath.toDegrees(coords[0]));
            p.setLongitude(StrictMath.toDegrees(coords[1]));
            return p;
        } else {

            // A distance beyond the final point is clamped to a copy of that point.
            if (segmentIndex + 1 == mTrackSize - 1)
                return new Location(to);

            // Carries the remainder onto the next segment: 100 m with 30 m left to the next point
            // and a 50 m next segment recurses with 70 m, then interpolates 20 m into the segment
            // after.
            return getLocationAhead0(to, segmentIndex + 1, distance - distBetween, getSegmentLength(segmentIndex + 1));
        }
    }

    public final ArrayList<Integer> getSegmentIndexes(Location topLeft, Location bottomRight) {
        final ArrayList<Integer> indexes = new ArrayList<>();
        BBOX bbox = new BBOX(topLeft.getLatitude(), bottomRight.getLatitude(), topLeft.getLongitude(), bottomRight.getLongitude());
        ObjectVisitor visitor = (mReverse) ? new ObjectVisitor() {
            @Override
            public void visitObject(Object o) {
                // Forward payloads are mirrored to current-direction indexes, as in
                // getSegmentLength.
                indexes.add(mTrackSize - (Integer) o - 2);
            }
        } : new ObjectVisitor() {
            @Override
            public void visitObject(Object o) {
                indexes.add((Integer) o);
            }
        };
        // Indexes come back in the order the quad tree visits matching boxes.
        mQuadTree.query(bbox, visitor);

        return indexes;
    }

    public TrackInfo getTrackInfo(Location location, int segmentIndex) {
        // Built against the current direction, so segmentIndex and segmentIndex + 1 must both be
        // valid point indexes.
        return new TrackInfo(location, segmentIndex);
    }

    private static double distance0(Location p1, Location p2) {
        return GeoUtils.distanceBetweenAccurate(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude());
    }

    private static double[] projectOnArc0(Location linePoint1, Location linePoint2, Location point) {
        return GeoUtils.projectOnArcDeg(
                linePoint1.getLatitude(), linePoint1.getLongitude(),
                linePoint2.getLatitude(), linePoint2.getLongitude(),
                point.getLatitude(), point.getLongitude());
    }

}

/*
 * Reshapes JTS MultiLineStrings: it resamples each part, merges all parts into one LineString, or
 * picks the longest part. mergeToLineString first resamples the parts, then hands them to a
 * LineConnector with a tolerance of 50 and falls back to a LineConnectorFixer.
 * oldMergeToLineString instead chains the parts in their stored order. Every part is cast to
 * LineString, so other geometry kinds fail with a ClassCastException.
 */
package com.fenvelin.libs.geometry;

import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.merging.DistanciatorFactory;
import com.fenvelin.libs.merging.LineConnector;
import com.fenvelin.libs.merging.LineConnectorFixer;
import com.fenvelin.libs.merging.NotMergeableException;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LineStringUtils {


    public static MultiLineString uniformMultiLineString(MultiLineString mls, double minLength){
        ArrayList<LineString> newlines = new ArrayList<>();
        for(int i=0; i<mls.getNumGeometries(); i++){
            LineString line = (LineString)mls.getGeometryN(i);
            LocationPath lp = new LocationPath(line);
            double length = lp.getLength();
            // Only lines longer than minLength are resampled through LocationPath.uniform. Shorter
            // lines are kept unchanged, and the part order is preserved.
            if (length > minLength){
                LocationPath lp2 = lp.uniform(minLength, null);
                newlines.add(lp2.buildLineString());
            } else {
                newlines.add(line);
            }
        }
        LineString[] lines = new LineString[newlines.size()];
        newlines.toArray(lines);
        GeometryFactory gf = new GeometryFactory();
        MultiLineString mls2 = gf.createMultiLineString(lines);
        return mls2;
    }


    /**
     * Merges a MultiLineString into a single LineString.
     * The lines are first made uniform, then connected with a LineConnector.
     * If no connection is found, the first fix from a LineConnectorFixer is used.
     * @param mls the lines to merge
     * @return the merged LineString
     * @throws NotMergeableException if the lines cannot be connected and no fixes are found
     */
    public static LineString mergeToLineString(MultiLineString mls) throws NotMergeableException{
        mls = uniformMultiLineString(mls, 40);
        LineConnector connector = new LineConnector(DistanciatorFactory.LAT_LON_DISTANCIATOR);
        connector.add(mls);

        // The lines are read before connect runs, and the same list goes to the fixer when
        // connecting gives nothing.
        ArrayList<LineString> lineStrings = connector.getLineStrings();

        connector.connect(50);
        List<Coordinate> l = connector.getResult();
        // A null or empty result counts as failure. The first fix found with the same tolerance of
        // 50 is then used, and if there are no fixes at all, NotMergeableException is raised.
        if( l == null || l.isEmpty() ) {
            LineConnectorFixer fixer = new LineConnectorFixer(lineStrings,
                    DistanciatorFactory.LAT_LON_DISTANCIATOR);
            ArrayList<ArrayList<Coordinate>> fixes = fixer.getFixes(50);
            if( fixes.isEmpty() ) {
                throw new NotMergeableException("Cannot merge the linestring, and no fixes are found");
            }
            l = fixes.get( 0 );
        }
        Coordinate[] coordinates = new Coordinate[l.size()];
        l.toArray( coordinates );

        GeometryFactory gf = new GeometryFactory();
        return gf.createLineString( coordinates );
    }

    @Deprecated
    public static LineString oldMergeToLineString(MultiLineString mls) throws NotMergeableException {
        ArrayList<Coordinate> list = new ArrayList<>();
        Coordinate last = null;

        for(int i=0; i<mls.getNumGeometries(); i++){
            LineString linestring = (LineString)mls.getGeometryN(i);

            Coordinate[] cs = linestring.getCoordinates();

            Coordinate first = cs[0];
            Coordinate end = cs[cs.length-1];

            List<Coordinate> coords = Arrays.asList(cs);

            // The first part is taken as stored. Each later part must have its start or end within
            // 50 of the last coordinate appended, with y passed before x for each point.
            if( last != null ) {
                double db1 = GeoUtils.distanceBetween( first.y, first.x, last.y, last.x );
                double db2 = GeoUtils.distanceBetween( end.y, end.x, last.y, last.x );
                double maxdistance = 50.0;

                // The start is checked first, so a part with both ends near the join keeps its
                // direction. A part whose end is near is reversed so that the join point leads.
                // The join points of both parts are kept, and duplicates are not merged.
                if( db1 < maxdistance ) {
                    coords = Arrays.asList(cs);
                } else if( db2 < maxdistance ) {
                    //We create a new list to not reverse the other array
                    coords = new ArrayList<>(Arrays.asList(cs));
                    Collections.reverse(coords);
                } else {
                    throw new NotMergeableException( "Cannot merge the linestring" );
                }
            }

            for ( int j = 0; j < coords.size(); j++ ) {
                list.add( coords.get( j ) );
                last = coords.get( j );
            }
        }

        GeometryFactory gf = new GeometryFactory();

        Coordinate[] coordsarray = new Coordinate[list.size()];
        list.toArray(coordsarray);

        LineString line = gf.createLineString(coordsarray);

        return line;

    }

    public static LineString findLongestSegment(MultiLineString route){

        // Double.MIN_VALUE is the smallest positive double, so a part of zero length is never
        // picked. With no parts, or only zero-length ones, the method returns null. The strict
        // comparison keeps the first of equal lengths: for lengths 10, 30, 30, index 1 is
        // returned.
        double currentLength = Double.MIN_VALUE;
        int index = -1;

        for(int i=0; i<route.getNumGeometries(); i++){
            LineString l = (LineString)route.getGeometryN(i);
            double length = GeoUtils.computeLengthInMeters(l);

            if (currentLength < length) {
                currentLength = length;
                index = i;
            }
        }

        if (index == -1) return null;

        return (LineString)route.getGeometryN(index);
    }







}

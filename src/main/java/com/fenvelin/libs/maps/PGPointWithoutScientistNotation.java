/*
 * Writes a PostGIS Point's WKT coordinate text, formatting X, Y and Z with
 * CoordinateFormatterWithoutScientistNotation so they never use exponent notation, and trimming a
 * trailing ".0" after each value.
 */
package com.fenvelin.libs.maps;

import com.fenvelin.libs.format.CoordinateFormatterWithoutScientistNotation;

import net.postgis.jdbc.geometry.Point;

public class PGPointWithoutScientistNotation extends Point {

    @Override
    public void innerWKT(StringBuffer sb){
        //X
        sb.append(CoordinateFormatterWithoutScientistNotation.writeNumber(x));
        // For example, "12.0" becomes "12", while "12.50" is left unchanged.
        cutint(sb);
        sb.append(' ');
        //Y
        sb.append(CoordinateFormatterWithoutScientistNotation.writeNumber(y));
        cutint(sb);
        //Z
        if(dimension == 3){
            sb.append(' ');
            sb.append(CoordinateFormatterWithoutScientistNotation.writeNumber(z));
            cutint(sb);
        }
        //M
        if(haveMeasure){
            sb.append(' ');
            // M is appended with StringBuffer's default double formatting, not the formatter.
            sb.append(m);
            cutint(sb);
        }
    }

    /**
     * Reads the last two characters, so the buffer must hold at least two.
     */
    private static void cutint(StringBuffer sb) {
        int ll = sb.length();
        if( (sb.charAt(ll-1) == '0') && (sb.charAt(ll-2) == '.') ){
            //cut
            sb.setLength(ll-2);
        }
    }


}

/*
 * Turns SortParams into an ORDER BY expression for SQL. When the params are null or carry a base
 * point, the expression is empty and getOrderBaseLocation returns the point as a Location instead.
 */
package com.belveria.data.db;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.sityapi.sorting.SortParams;
import com.fenvelin.libs.util.StringUtils;
import com.vividsolutions.jts.geom.Point;

class OrderScriptBuilder {


    SortParams mSP;
    String mResult;
    public OrderScriptBuilder(SortParams pSortParams){
        mSP = pSortParams;
        // Proximity ordering is handled through the base location, not SQL.
        if (mSP == null || mSP.getBasePoint() != null){
            mResult = "";
            return;
        }

        mResult = "";
        String suffix = " ";
        if (mSP.getFieldName().startsWith("name"))
            suffix = " COLLATE NOCASE ";
        // Field name "name" with order asc gives "name COLLATE NOCASE ASC", sorting
        // case-insensitively. Any order other than "asc" becomes DESC.
        mResult = StringUtils.toUnderscore(mSP.getFieldName()) + suffix +(mSP.getSortOrder().equals("asc")? "ASC": "DESC");
    }

    public String toSQLFilter(){
        return mResult;
    }

    public Location getOrderBaseLocation(){
        if (mSP == null){
            return null;
        }
        Point basePoint = mSP.getBasePoint();
        if (basePoint == null){
            return null;
        }
        // Passes the point's Y coordinate first and its X coordinate second.
        return new Location(basePoint.getY(),basePoint.getX());
    }
}

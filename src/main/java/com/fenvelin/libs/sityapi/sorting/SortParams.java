/*
 * Describes how to sort a query: a field name, an ascending or descending order, an optional base
 * point for sorting by distance, or a list of nested SortParams. It can be parsed from, and
 * written back to, a compact underscore-separated parameter.
 */
package com.fenvelin.libs.sityapi.sorting;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;

public class SortParams {
	public static final String SORT_ORDER_ASCENDING = "asc";
	public static final String SORT_ORDER_DESCENDING = "desc";

	private String fieldName;
	private String sortOrder = SORT_ORDER_ASCENDING;
	private Point basePoint = null;
	private ArrayList<SortParams> sortParamsList = null;
	
	public SortParams(String paramName){
		if (paramName.contains("_")){
			// The first part is the field and the rest of the string becomes the order, so
			// "name_desc" gives field "name" and order "desc".
			String [] params = paramName.split("_");
			fieldName = params[0];
			sortOrder = paramName.replaceFirst(fieldName + "_", "");
			// With four or more parts, the second part is the order and the third and fourth are
			// latitude and longitude; "dist_asc_48.8_2.3" yields a point with x 2.3 and y 48.8. If
			// a number fails to parse, the order keeps the second part and no point is set.
			if (params.length >= 4){
				try {
					sortOrder = params[1];
					double lat = Double.parseDouble(params[2]);
					double lon = Double.parseDouble(params[3]);
					GeometryFactory geomFactory = new GeometryFactory();
					basePoint = geomFactory.createPoint(new Coordinate(lon, lat));
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		else {
			this.fieldName = paramName;
		}
	}
	
	public SortParams(ArrayList<SortParams> sortParamsList){
		this.sortParamsList = sortParamsList;
	}
	
	public SortParams(String fieldName, String sortOrder){
		this.fieldName = fieldName;
		this.sortOrder = sortOrder;
	}
	
	public SortParams(String fieldName, String sortOrder, Point basePoint){
		this.fieldName = fieldName;
		this.sortOrder = sortOrder;
		this.basePoint = basePoint;
	}
	
	public String getParamForQueryString(){
		String res = fieldName;
		// The order is written only when it is not ascending or when a point follows, so a plain
		// ascending sort renders as just the field name; the point is written latitude first,
		// matching the parsing constructor.
		if (sortOrder != null && (!sortOrder.equals(SORT_ORDER_ASCENDING) || basePoint != null)){
			res += "_" + sortOrder;
		}
		if (basePoint != null){
			res += "_" + basePoint.getY() + "_" + basePoint.getX();
		}
		return res;
	}
	
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getSortOrder() {
		return sortOrder;
	}
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	@Override
	public String toString(){
		return "SortParams [fieldName=" + fieldName + " sortOrder=" + sortOrder + " basePoint=" + basePoint +"]";
	}

	public Point getBasePoint() {
		return basePoint;
	}

	public void setBasePoint(Point basePoint) {
		this.basePoint = basePoint;
	}

	public ArrayList<SortParams> getSortParamsList() {
		return sortParamsList;
	}

	public void setSortParamsList(ArrayList<SortParams> sortParamsList) {
		this.sortParamsList = sortParamsList;
	}

}

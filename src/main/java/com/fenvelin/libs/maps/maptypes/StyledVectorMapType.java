/*
 * Vector map type backed by a style object, with the style's URL kept for getStyleUrl. It can be
 * built from raw style JSON, from an already parsed style, or from a
 * StyledDownloadableVectorLayer, whose style gets a grey background layer in front of its own
 * layers. Download size estimates grow linearly with area. A country mask string can be stored and
 * read back.
 */
package com.fenvelin.libs.maps.maptypes;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.layers.StyledDownloadableVectorLayer;
import com.fenvelin.libs.stylejson.Layer;
import com.fenvelin.libs.stylejson.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StyledVectorMapType extends VectorDownloadableMapType {
	private final Style mStyle;
	private final String mStyleUrl;
	
	private String mCountryMask;

	public StyledVectorMapType(String name, String styleJson, String styleUrl) {
		this(name, Style.fromJson(styleJson), styleUrl);
	}
	
	public StyledVectorMapType(String name, Style style, String styleUrl) {
		// mName is an inherited field and is set directly, not through a superclass constructor.
		mName = name;
		mStyle = style;
		mStyleUrl = styleUrl;
	}

	public StyledVectorMapType(StyledDownloadableVectorLayer l) {
		Style style = new Style(l.getStyle());
		
		// A new list is built so the background layer is not inserted into the list returned by
		// getLayers.
		List<Layer> layers = new ArrayList<Layer>(style.getLayers());
		
		Layer bgLayer = new Layer();
		bgLayer.setId("layer-background");
		bgLayer.setType("background");
		HashMap<String, Object> paint = new HashMap<String, Object>();
		paint.put("background-color", "#DDDDDD");
		bgLayer.setPaint(paint);
		
		// Style JSON draws layers in list order, so index 0 puts the grey background beneath every
		// other layer.
		layers.add(0, bgLayer);
		
		style.setLayers(layers);
		
		mStyle = style;
		mStyleUrl = l.getStyleUrl();
		mName = l.getName();

	}

	public Style getStyle() {
		return mStyle;
	}
	
	@Override
	public String getStyleUrl() {
		return mStyleUrl;
	}
	
	public void setCountryMask(String mask) {
		mCountryMask = mask;
	}
	
	public String getCountryMask() {
		return mCountryMask;
	}

	@Override
	public long estimateSize(BBOX bbox) {
		// Delegates to the area overload using the box's area in km².
		return estimateSize(bbox.getAreaKm2());
	}

	@Override
	public long estimateSize(double areakm2) {
		// Linear estimate: e.g. 10 km² gives 277500; the cast truncates any fraction.
		return (long)(areakm2 * 27750);
	}
}

/*
 * Keeps one element list per zoom level, indexed by zoom. Lists are stored by
 * makeClusterForZoomLevel and read back per level or merged across all levels.
 */
package com.fenvelin.libs.cluster;

import com.fenvelin.libs.util.Geolocalizable;

import java.util.ArrayList;
import java.util.List;

/**
 * A comprehensive cluster model (all zoom levels).
 */
public class ClusterModel<T extends Geolocalizable> {
	
	private Zoom<T>[] mZooms;
	
	public ClusterModel(int maxZoomLevel) {
		// The array gets maxZoomLevel+1 slots so that levels 0 through maxZoomLevel are valid
		// indexes; 18 gives 19 slots.
		mZooms = new Zoom[maxZoomLevel+1];
	}
	
	public void makeClusterForZoomLevel(int zoomLevel, ArrayList<T> elementsForZoomLEvel) {
		mZooms[zoomLevel] = new Zoom<T>(elementsForZoomLEvel);
	}
	
	public ArrayList<T> feedZoomLevel(int forZoomLevel) {
		Zoom<T> zoom = mZooms[forZoomLevel];
		// A level never filled reads as a new empty list rather than null.
		if(zoom == null) return new ArrayList<T>();
		return zoom.getElements();
	}
	
	public List<T> getAllElements() {
		ArrayList<T> out = new ArrayList<T>();
		for(int i=0 ; i<mZooms.length ; i++) {
			Zoom<T> zoom = mZooms[i];
			if(zoom != null) {
				out.addAll(zoom.getElements());
			}
		}
		return out;
	}
	
	public static final class Zoom<Y> {
		private ArrayList<Y> mElements;
		public Zoom(List<Y> forElements) {
			// The caller's list is copied, but getElements hands out this internal list itself.
			mElements = new ArrayList<Y>(forElements);
		}
		public ArrayList<Y> getElements() {
			return mElements;
		}
	}

}

/*
 * Serializable wrapper around a list of Maptypes that finds one by its id.
 */
package com.fenvelin.maps.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class MaptypesList implements Serializable {

	private ArrayList<Maptypes> maptypes = new ArrayList<>();

	public MaptypesList() {
		this.maptypes = new ArrayList<>();
	}

	public MaptypesList(ArrayList<Maptypes> maptypes) {
		this.maptypes = new ArrayList<>();
		this.maptypes = maptypes;
	}

	public ArrayList<Maptypes> getMaptypes() {
		return maptypes;
	}

	public void setMaptypes(ArrayList<Maptypes> maptypes) {
		this.maptypes = maptypes;
	}

	/**
	 * Linear scan returning the first entry whose id equals the argument; a null argument or no
	 * match returns null, and entries with null ids are skipped.
	 */
	public Maptypes getMaptype(String maptypeId) {
		if (maptypeId == null) return null;
		for(Maptypes maptype : maptypes) {
			if (maptype.getMaptypeId() != null && maptype.getMaptypeId().equals(maptypeId)) return maptype;
		}
		return null;
	}
}

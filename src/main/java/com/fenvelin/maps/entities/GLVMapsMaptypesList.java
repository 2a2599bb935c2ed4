/*
 * Serializable holder for a list of MapsMaptypes with a lookup by id; the no-argument constructor
 * starts with an empty list, while the other stores the list passed in.
 */
package com.fenvelin.maps.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class GLVMapsMaptypesList implements Serializable {

    // <maptypes>
    private ArrayList<MapsMaptypes> maptypes = new ArrayList<>();

    public GLVMapsMaptypesList(ArrayList<MapsMaptypes> maptypes){
        this.maptypes = maptypes;
    }

    public GLVMapsMaptypesList(){

    }

    public ArrayList<MapsMaptypes> getMaptypes() {
        return maptypes;
    }

    public void setMaptypes(ArrayList<MapsMaptypes> maptypes) {
        this.maptypes = maptypes;
    }

    public MapsMaptypes getMaptype(String id){
        if (id == null){
            return null;
        }
        // Linear scan returning the first entry whose id equals the given one; entries with a null
        // id are skipped, and no match gives null.
        for (MapsMaptypes maptype : maptypes){
            if (maptype.getMaptypeId()!=null && maptype.getMaptypeId().equals(id)){
                return maptype;
            }
        }
        return null;
    }

}

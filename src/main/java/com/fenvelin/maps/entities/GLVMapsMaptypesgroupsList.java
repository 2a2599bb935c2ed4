/*
 * Serializable holder for a list of MapsMaptypesgroups with a lookup by id and a reordering that
 * moves subscribed groups to the front. The lookup and the reorder both work on the list currently
 * stored, which setMaptypes replaces.
 */
package com.fenvelin.maps.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class GLVMapsMaptypesgroupsList implements Serializable {
    public GLVMapsMaptypesgroupsList(ArrayList<MapsMaptypesgroups> maptypesgroups){
        this.maptypesgroups = maptypesgroups;
    }

    public GLVMapsMaptypesgroupsList(){

    }

    // <maptypesgroups>
    private ArrayList<MapsMaptypesgroups> maptypesgroups = new ArrayList<>();

    public ArrayList<MapsMaptypesgroups> getMaptypesgroups() {
        return maptypesgroups;
    }

    public void setMaptypes(ArrayList<MapsMaptypesgroups> maptypesgroups) {
        this.maptypesgroups = maptypesgroups;
    }

    public MapsMaptypesgroups getMaptypegroup(String id) {
        if (id == null){
            return null;
        }
        // Returns the first group whose id matches; groups with a null id are skipped.
        for (MapsMaptypesgroups maptypegroup : maptypesgroups){
            if (maptypegroup.getMaptypegroupId()!=null && maptypegroup.getMaptypegroupId().equals(id)){
                return maptypegroup;
            }
        }
        return null;
    }

    public void orderBySubscribedFirst(){
        ArrayList<MapsMaptypesgroups> subscribedOnes = new ArrayList<>();
        ArrayList<MapsMaptypesgroups> others = new ArrayList<>();
        for (MapsMaptypesgroups group : maptypesgroups){
            if (group.isSubscribed()){
                subscribedOnes.add(group);
            }else{
                others.add(group);
            }
        }
        // Refilling the same list instance keeps references obtained from getMaptypesgroups valid,
        // and each partition keeps its original order: groups A, b, C with only b subscribed
        // become b, A, C.
        maptypesgroups.clear();
        maptypesgroups.addAll(subscribedOnes);
        maptypesgroups.addAll(others);
    }
}

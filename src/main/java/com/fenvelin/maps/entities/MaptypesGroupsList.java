/*
 * Serializable wrapper around a list of MaptypesGroups that finds a group by id and can reorder
 * the list so subscribed groups come first.
 */
package com.fenvelin.maps.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class MaptypesGroupsList implements Serializable {

	private ArrayList<MaptypesGroups> maptypesgroups = new ArrayList<>();

	public MaptypesGroupsList() {
		this.maptypesgroups = new ArrayList<>();
	}

	/**
	 * Keeps the caller's list reference, so the caller sees later changes such as the reordering
	 * done by orderBySubscribedFirst.
	 */
	public MaptypesGroupsList(ArrayList<MaptypesGroups> maptypesgroups) {
		this.maptypesgroups = new ArrayList<>();
		this.maptypesgroups = maptypesgroups;
	}

	public ArrayList<MaptypesGroups> getMaptypesgroups() {
		return maptypesgroups;
	}

	public void setMaptypes(ArrayList<MaptypesGroups> maptypesgroups) {
		this.maptypesgroups = maptypesgroups;
	}

	/**
	 * Linear scan returning the first match; a null id, no match, or entries with null ids all
	 * lead to null or a skip.
	 */
	public MaptypesGroups getMaptypegroup(String maptypegroupId) {
		if (maptypegroupId == null) return null;
		for(MaptypesGroups maptypesgroup : maptypesgroups) {
			if (maptypesgroup.getMaptypegroupId() != null && maptypesgroup.getMaptypegroupId().equals(maptypegroupId)) return maptypesgroup;
		}
		return null;
	}

    /**
     * Stable partition done in place: [A, B*, C, D*] with * marking subscribed becomes [B*, D*, A,
     * C], and anyone holding the list sees the new order.
     */
    public void orderBySubscribedFirst() {
        ArrayList<MaptypesGroups> subscribed = new ArrayList<>();
        ArrayList<MaptypesGroups> notSubscribed = new ArrayList<>();
        for (MaptypesGroups maptypesgroup : maptypesgroups) {
            if (maptypesgroup.isSubscribed()) {
                subscribed.add(maptypesgroup);
            } else {
                notSubscribed.add(maptypesgroup);
            }
        }
        maptypesgroups.clear();
        maptypesgroups.addAll(subscribed);
        maptypesgroups.addAll(notSubscribed);
    }
}

/*
 * Serializable named filter holding a list of criteria, a type string that defaults to "trail",
 * and a flag that marks it as custom. Criteria can be replaced as a whole list or appended one at
 * a time.
 */
package com.belveria.data.entities;

import com.fenvelin.libs.sityapi.filtering.FilterCriteria;

import java.io.Serializable;
import java.util.ArrayList;

public class Filters implements Serializable {
    private String mName;
    private String mType = "trail";
    private ArrayList<FilterCriteria> mCriterias = new ArrayList<>();
    private boolean mIsCustomFilter = false;

    public void setName(String p_name) {
        mName = p_name;
    }

    public String getName() {
        return mName;
    }

    public void setType(String p_type) {
        mType = p_type;
    }

    public String getType() {
        return mType;
    }

    /**
     * Stores the caller's list reference itself, so later addCriteria calls modify that same list;
     * after passing null, addCriteria throws.
     */
    public void setCriterias(ArrayList<FilterCriteria> p_criterias) {
        mCriterias = p_criterias;
    }

    public ArrayList<FilterCriteria> getCriterias() {
        return mCriterias;
    }

    public void setIsCustomFilter(boolean p_isCustomFilter) {
        mIsCustomFilter = p_isCustomFilter;
    }

    public boolean isCustomFilter() {
        return mIsCustomFilter;
    }

    public void addCriteria(FilterCriteria p_criteria) {
        mCriterias.add(p_criteria);
    }

}

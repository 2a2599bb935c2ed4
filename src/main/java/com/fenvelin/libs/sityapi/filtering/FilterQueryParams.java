/*
 * A list of FilterCriteria that turns itself into a query string by joining each criterion's
 * representation with &. It comes with a builder for assembling the list.
 */
package com.fenvelin.libs.sityapi.filtering;

import java.util.ArrayList;
import java.util.List;

public class FilterQueryParams extends ArrayList<FilterCriteria> {


    public String getQueryString(){
        String queryStr = "";
        for (int i = 0, len = this.size(); i < len; i++) {
            FilterCriteria filterCriteria = this.get(i);
            String part = filterCriteria.getQueryStringRepresentation();
            queryStr += part;
            if(i < len - 1)
                queryStr+="&";
        }
        return queryStr;
    }

    public boolean hasFilterWithFieldName(String fieldName){
        for(FilterCriteria criteria : this){
            // Matches by prefix, so asking for name also finds a criterion on name_full. A
            // criterion whose field name is null throws NullPointerException here.
            if(criteria.getFieldName().startsWith(fieldName)){
                return true;
            }
        }
        return false;
    }

    public static final class Builder {

        private FilterQueryParams mFParams;

        public Builder(){
            mFParams = new FilterQueryParams();
        }

        public Builder addFilter(FilterCriteria fc){
            mFParams.add(fc);
            return this;
        }

        public Builder addFilters(List<FilterCriteria> fcs) {
            mFParams.addAll(fcs);
            return this;
        }
        /**
         * Returns the same list every time, so filters added after build also appear in lists that
         * were already returned.
         */
        public FilterQueryParams build(){
            return mFParams;
        }
    }
}

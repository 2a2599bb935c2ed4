/*
 * Turns a list of FilterCriteria into an SQL fragment of INNER JOIN clauses followed by a WHERE
 * clause, for trails, pois or folders queries. The constructor first sorts the criteria so
 * activity and category relations come first. It then walks them once, collecting deduplicated
 * joins and AND-joined conditions into mResult. Callers read the fragment through toSQLFilter and
 * the placeholder values through getArgs. A "within" criterion that is not a location box is not
 * turned into SQL; callers get it through getProximityFilter.
 */
package com.belveria.data.db;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the SQL joins and WHERE clause matching a list of filter criteria.
 */
class FilterScriptBuilder {

    public static final String IDENTITY_TRAILS = "trails";

    public static final String IDENTITY_POIS = "pois";

    public static final String IDENTITY_FOLDERS = "folders";

    /**
     * Selects the target table. Each relation branch matches only one identity, so a criterion
     * that fits no branch adds nothing to the query.
     */
    private String mIdentityType;
    /**
     * Holds the join text, then WHERE and the conditions with the trailing AND removed. When no
     * condition was produced it holds only the join text, which is at least a single space.
     */
    private String mResult;
    private List<FilterCriteria> mFilters;
    /**
     * The last "within" criterion that is not a geompoint location; stays null if there is none.
     */
    private FilterCriteria mProximityFilter;
    /**
     * Grows only in the folders user branch, with one entry for each "?" written.
     */
    private ArrayList<String> mArgs = new ArrayList<String>();

    /**
     * mFilters must be set before sorting because sortFiltersBeforeAnalyzing copies it. All work
     * happens here, so the getters only read stored results.
     */
    public FilterScriptBuilder(String pIdentityType, List<FilterCriteria> pFilters){
        mIdentityType =  pIdentityType;
        mFilters = pFilters;
        mFilters = sortFiltersBeforeAnalyzing();
        analyze(mFilters );
    }

    /**
     * Takes criteria from the front of a copy until the copy is empty. Except for the folders user
     * case, values are written into the SQL text through string concatenation.
     */
    private void analyze(List<FilterCriteria> pFilters){
        mResult = "";
        // Starts as one space so the fragment never begins directly with JOIN or WHERE;
        // addToInnerJoin appends to this string.
        String inJoin = " ";
        String filterPilling = "";
        ArrayList<FilterCriteria> criteriaList = new ArrayList<FilterCriteria>(pFilters);
        while (criteriaList.size()>0){
            FilterCriteria currentCriteria = criteriaList.get(0);
            if (currentCriteria.getFilterType().equals("rel")){
                if (currentCriteria.getFieldName().equals("activity") &&
                        currentCriteria.getFieldType().equals("numeric") &&
                        mIdentityType.equals(IDENTITY_TRAILS)){
                    inJoin = addToInnerJoin(inJoin,"INNER JOIN trails_categories ON (trails.id = trails_categories.id_trail) ");
                    // Opens a parenthesised OR, so a trail matches either the category id itself
                    // or a category whose parent has that id. For example, eq 4 yields
                    // "(trails_categories.id_category = 4 OR categories.parent_category = 4) AND
                    // ".
                    filterPilling +=  "(trails_categories.id_category "+ symbol(currentCriteria.getComparator())+" " + currentCriteria.getValue() +" OR ";
                    inJoin = addToInnerJoin(inJoin, "INNER JOIN categories ON (trails_categories.id_category = categories.id) ");
                    filterPilling += "categories.parent_category "+ symbol(currentCriteria.getComparator())+" " + currentCriteria.getValue() +") AND ";
                } else if (currentCriteria.getFieldName().equals("duration") &&
                        currentCriteria.getFieldType().equals("numeric") &&
                        mIdentityType.equals(IDENTITY_TRAILS)){
                    // Duration adds a condition only when the trails_categories join already
                    // exists. That is why activity filters are sorted first; without an activity
                    // filter, a duration criterion is ignored.
                    if (innerJoinAlreadyDone(inJoin,"INNER JOIN trails_categories ON (trails.id = trails_categories.id_trail) ")){
                        filterPilling +=  "trails_categories.duration " + symbol(currentCriteria.getComparator()) +" " + currentCriteria.getValue() + " AND ";
                    }
                } else if (currentCriteria.getFieldName().equals("difficulty") &&
                        currentCriteria.getFieldType().equals("numeric") &&
                        mIdentityType.equals(IDENTITY_TRAILS)) {
                    if (innerJoinAlreadyDone(inJoin,"INNER JOIN trails_categories ON (trails.id = trails_categories.id_trail) ")){
                        // An "in" comparator with a list becomes a comma list, so [1, 3] gives
                        // "trails_categories.difficulty IN (1,3)". An empty list gives "IN ()".
                        // Any other pairing of value type and comparator adds nothing.
                        if ((currentCriteria.getValue() instanceof ArrayList) && currentCriteria.getComparator().equals("in")){
                            StringBuilder difficultiesString = new StringBuilder();
                            ArrayList difficulties = (ArrayList)currentCriteria.getValue();
                            if (difficulties.size()>0){
                                // Appends every element but the last with a trailing comma, then
                                // the last one alone, so the list never ends in a comma.
                                for (int i = 0; i < difficulties.size()-1; i++){
                                    difficultiesString.append(difficulties.get(i).toString()+",");
                                }
                                difficultiesString.append(difficulties.get(difficulties.size()-1));
                            }
                            filterPilling += "trails_categories.difficulty IN ("+difficultiesString.toString()+") AND ";
                        } else if ((currentCriteria.getValue() instanceof Integer) && !currentCriteria.getComparator().equals("in")){
                            filterPilling += "trails_categories.difficulty " + symbol(currentCriteria.getComparator()) +" " + currentCriteria.getValue() + " AND ";
                        }

                    }
                } else if (currentCriteria.getFieldName().equals("category") &&
                        currentCriteria.getFieldType().equals("numeric") &&
                        mIdentityType.equals(IDENTITY_POIS)){
                    // Mirrors the trails activity case for pois: a poi matches a category id
                    // directly or through that category's parent.
                    inJoin = addToInnerJoin(inJoin,"INNER JOIN pois_categories ON (pois.id = pois_categories.id_poi) ");
                    filterPilling += "(pois_categories.id_category " + symbol(currentCriteria.getComparator())+" " + currentCriteria.getValue()+" OR ";
                    inJoin = addToInnerJoin(inJoin, "iNNER JOIN categories ON (pois_categories.id_category = categories.id) ");
                    filterPilling += "categories.parent_category "+ symbol(currentCriteria.getComparator())+" " + currentCriteria.getValue() +") AND ";


                } else if (currentCriteria.getFieldName().equals("community") &&
                        currentCriteria.getFieldType().equals("numeric") &&
                        mIdentityType.equals(IDENTITY_TRAILS)){
                    inJoin = addToInnerJoin(inJoin,"INNER JOIN communities_trails ON (trails.id = communities_trails.id_trail) ");
                    // No space is written before the operator, giving for example
                    // "communities_trails.id_community= 7"; SQL accepts this.
                    filterPilling +=    "communities_trails.id_community" + symbol(currentCriteria.getComparator()) +" " + currentCriteria.getValue() + " AND ";

                } else if (currentCriteria.getFieldName().equals("community") &&
                        currentCriteria.getFieldType().equals("numeric") &&
                        mIdentityType.equals(IDENTITY_POIS)){
                    inJoin = addToInnerJoin(inJoin,"INNER JOIN communities_pois ON (pois.id = communities_pois.id_poi) ");
                    filterPilling += "communities_pois.id_community" + symbol(currentCriteria.getComparator())+" " + currentCriteria.getValue()+" AND ";

                } else if (currentCriteria.getFieldName().equals("user") &&
                        currentCriteria.getFieldType().equals("numeric") &&
                        mIdentityType.equals(IDENTITY_TRAILS)){
                    filterPilling += " (trails.id_user_owner "  + symbol(currentCriteria.getComparator()) +" " + currentCriteria.getValue();
                    // For neq, rows with no owner are kept as well, because "id_user_owner != 5"
                    // is not true when the column is NULL. Neq 5 yields "(trails.id_user_owner !=
                    // 5 OR trails.id_user_owner IS NULL) AND ".
                    if (currentCriteria.getComparator().equals("neq"))
                        filterPilling += " OR trails.id_user_owner IS NULL";
                    filterPilling += ") AND ";
                } else if (currentCriteria.getFieldName().equals("user") &&
                        currentCriteria.getFieldType().equals("numeric") &&
                        mIdentityType.equals(IDENTITY_POIS)){
                    filterPilling += " (pois.id_user_owner "   + symbol(currentCriteria.getComparator())+" " + currentCriteria.getValue();
                    if (currentCriteria.getComparator().equals("neq"))
                        filterPilling += " OR pois.id_user_owner IS NULL";
                    filterPilling += ") AND ";
                }
                else if (currentCriteria.getFieldName().equals("folder") &&
                        currentCriteria.getFieldType().equals("numeric") &&
                        mIdentityType.equals(IDENTITY_TRAILS)){
                    inJoin = addToInnerJoin(inJoin,"INNER JOIN folders_trails ON (trails.id = folders_trails.id_trail) ");
                    filterPilling +=    "folders_trails.id_folder" + symbol(currentCriteria.getComparator()) +" " + currentCriteria.getValue() + " AND ";

                } else if (currentCriteria.getFieldName().equals("folder") &&
                        currentCriteria.getFieldType().equals("numeric") &&
                        mIdentityType.equals(IDENTITY_POIS)){
                    inJoin = addToInnerJoin(inJoin,"INNER JOIN folders_pois ON (pois.id = folders_pois.id_poi) ");
                    filterPilling += "folders_pois.id_folder" + symbol(currentCriteria.getComparator())+" " + currentCriteria.getValue()+" AND ";

                } else if (currentCriteria.getFieldName().equals("user") &&
                        currentCriteria.getFieldType().equals("numeric") &&
                        mIdentityType.equals(IDENTITY_FOLDERS)){
                    // The only branch that binds its value. It writes "?" and appends the value as
                    // a string to mArgs, which keeps getArgs in step with the placeholders.
                    filterPilling += "folders.id_user " + symbol(currentCriteria.getComparator()) + " ? AND ";
                    mArgs.add(String.valueOf(currentCriteria.getValue()));
                }
            } else if (currentCriteria.getFilterType().equals("crit")){
                // Criteria filters are not applied to the local query.
            } else if(currentCriteria.getFilterType().equals("base")){

                // "within" on a geompoint location becomes a latitude/longitude box. Any other
                // "within" criterion is stored for the caller rather than turned into SQL, and a
                // later one replaces an earlier one.
                if (currentCriteria.getComparator().equals("within")){
                    if (currentCriteria.getFieldName().equals("location") && currentCriteria.getFieldType().equals("geompoint")){
                        BBOX bbox = (BBOX)currentCriteria.getValue();
                        // The box uses strict comparisons, so points lying exactly on an edge are
                        // excluded. The bounds come from the upper-right, lower-right and
                        // lower-left corners.
                        filterPilling += "latitude" + " < " + bbox.getUpperRightCorner().getLatitude() + " AND ";
                        filterPilling += "latitude" + " > " + bbox.getLowerRightCorner().getLatitude() + " AND ";
                        filterPilling += "longitude" + " > " + bbox.getLowerLeftCorner().getLongitude() + " AND ";
                        filterPilling += "longitude" + " < " + bbox.getLowerRightCorner().getLongitude() + " AND ";
                    }
                    else {
                        mProximityFilter = currentCriteria;
                    }
                }
                else if (currentCriteria.getFieldName().equals("isLoop") && currentCriteria.getFieldType().equals("numeric") && mIdentityType.equals("trails")){
                    filterPilling += "trails.is_loop = " + currentCriteria.getValue() +" AND ";
                } else {
                    // Fallback: the field name is used as the column unchanged. For example, field
                    // price, comparator l and value 10 give "price < 10 AND ".
                    filterPilling += currentCriteria.getFieldName() + " "+symbol(currentCriteria.getComparator())+" " + currentCriteria.getValue() + " AND ";
                }

            }



            // Removing the head after processing ends the loop once every criterion has been
            // visited once.
            criteriaList.remove(0);
        }
        // WHERE is written only when some condition was produced; otherwise the fragment is the
        // join text alone.
        if (!filterPilling.equals("")) mResult = inJoin + "WHERE " + filterPilling;
        else mResult = inJoin;
        // Strips only the final AND, so " WHERE trails.is_loop = 1 AND " becomes " WHERE
        // trails.is_loop = 1".
        if (mResult.endsWith(" AND ")){
            int index = mResult.lastIndexOf(" AND ");
            mResult = mResult.substring(0,index);
        }

    }

    /**
     * Appends a join only when its exact text is not already present, so several criteria that
     * need the same table share one join.
     */
    private String addToInnerJoin(String existingJoin, String joinString){
        if (!existingJoin.contains(joinString)) return existingJoin + joinString;
        return existingJoin;
    }

    /**
     * Exact-text check; the dependent trail filters use it to find out whether the activity branch
     * already added trails_categories.
     */
    private boolean innerJoinAlreadyDone(String existingJoin, String joinString){
        return existingJoin.contains(joinString);
    }


    public String toSQLFilter(){
        return mResult;
    }

    /** Values of the "?" placeholders of toSQLFilter, in order. */
    public String[] getArgs(){
        return mArgs.toArray(new String[0]);
    }

    /**
     * Null unless analyze met a "within" criterion outside the geompoint location case.
     */
    public FilterCriteria getProximityFilter(){
        return mProximityFilter;
    }

    /**
     * Moves activity and category relation filters first, so their joins exist before dependent filters.
     */
    private List<FilterCriteria> sortFiltersBeforeAnalyzing(){
        // Sorts a copy, so the caller's list keeps its order. The comparator puts a left-side
        // activity or category relation first and moves a right-side one ahead; all other pairs
        // compare equal.
        ArrayList additionalSorting = new ArrayList(mFilters);
        Collections.sort(additionalSorting, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                FilterCriteria rhsFilterCriteria;
                FilterCriteria lshdFilterCriteria = (FilterCriteria)lhs;
                if (lshdFilterCriteria.getFilterType().equals("rel") &&
                        (lshdFilterCriteria.getFieldName().equals("activity") ||
                        lshdFilterCriteria.getFieldName().equals("category"))){
                    return -1;
                }
                rhsFilterCriteria = (FilterCriteria)rhs;
                if (rhsFilterCriteria.getFilterType().equals("rel") &&
                        (rhsFilterCriteria.getFieldName().equals("activity") ||
                        rhsFilterCriteria.getFieldName().equals("category"))){
                    return 1;
                }
                return 0;
            }
        });
        return additionalSorting;
    }

    /**
     * Maps the comparator codes to SQL operators. Any unrecognised code, including "in" and
     * "within", falls back to "=".
     */
    private String symbol(String pComparator){
        if (pComparator.equals("eq"))
            return "=";
        else if (pComparator.equals("meq"))
            return ">=";
        else if (pComparator.equals("m"))
            return ">";
        else if (pComparator.equals("l"))
            return "<";
        else if (pComparator.equals("leq"))
            return "<=";
        else if (pComparator.equals("neq"))
            return "!=";
        else if (pComparator.equals("lk")){
            return "LIKE";
        }
        return "=";
    }
}

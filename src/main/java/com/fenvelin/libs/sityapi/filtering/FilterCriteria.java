/*
 * Represents one filter condition as a filter type, field name, field type, comparator and value,
 * and converts it to and from a query-string parameter of the form
 * f_[type_]field=[fieldtype_][op_]value. extractFilterCriteriaFromRequest reads every request
 * parameter starting with "f_" into criteria. getQueryStringRepresentation writes one criterion
 * back, and getQueryString joins several with "&". getFilterCriteria looks up a criterion in a
 * list by its type, field and comparator, and optionally by its value. The string constants are
 * the tokens that the parser and the writer share, so a new comparator or field type has to be
 * handled in both.
 */
package com.fenvelin.libs.sityapi.filtering;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.UrlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Unknown JSON properties are skipped when Jackson reads a criterion, so the read does not fail on
 * them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterCriteria {


    /**
     * Filter types: "base" puts no type segment in the parameter name, while any other type
     * appears as f_<type>_<field>.
     */
    public static final String FILTER_TYPE_BASE = "base";
    public static final String FILTER_TYPE_CRITERIA = "crit";
    public static final String FILTER_TYPE_RELATION = "rel";



    /**
     * Field types decide how the value is written and parsed: string values are quoted, date
     * values travel as epoch milliseconds, and geompoint values hold a BBOX.
     */
    public static final String FIELD_TYPE_STRING = "string";
    public static final String FIELD_TYPE_NUMERIC = "numeric";
    public static final String FIELD_TYPE_DATE = "date";
    public static final String FIELD_TYPE_GEOMPOINT = "geompoint";

    /**
     * Comparator tokens appear in the parameter value before an underscore. eq and lk are never
     * written out, while null and notnull make up the whole value.
     */
    public static final String COMPARATOR_EQUAL = "eq";
    public static final String COMPARATOR_NOT_EQUAL = "neq";
    public static final String COMPARATOR_LESS_THAN = "l";
    public static final String COMPARATOR_LESS_THAN_OR_EQUAL = "leq";
    public static final String COMPARATOR_MORE_THAN = "m";
    public static final String COMPARATOR_MORE_THAN_OR_EQUAL = "meq";
    public static final String COMPARATOR_IN = "in";
    public static final String COMPARATOR_NOT_IN = "notin";
    public static final String COMPARATOR_LIKE = "lk";
    public static final String COMPARATOR_IS_NOT_NULL = "notnull";
    public static final String COMPARATOR_IS_NULL = "null";
    public static final String COMPARATOR_WITHIN = "within";

    private String filterType;
    private String fieldName;
    private String fieldType;
    private String comparator;
    private Object value;

    public FilterCriteria() {
        super();
    }

    public FilterCriteria(String filterType, String fieldName, String fieldType, String comparator, Object value) {
        this.filterType = filterType;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.comparator = comparator;
        this.value = value;
    }

    /**
     * Copies each field, but the value object is shared with the source, so changing a list or
     * BBOX value affects both criteria.
     */
    public FilterCriteria(FilterCriteria filter) {
        this.filterType = filter.getFilterType();
        this.fieldName = filter.getFieldName();
        this.fieldType = filter.getFieldType();
        this.comparator = filter.getComparator();
        this.value = filter.getValue();
    }

    /**
     * Builds a base criterion on a numeric field. The int is boxed to an Integer, which is also
     * what the parser produces for unquoted numbers, so getFilterCriteria's equals check can match
     * parsed criteria.
     */
    public static FilterCriteria byProperty(String fieldName, String op, int value){
        return  new FilterCriteria(FILTER_TYPE_BASE, fieldName, FIELD_TYPE_NUMERIC,op,value);
    }

    /**
     * @param fieldName Name of the field (geometryfield) used
     * @param range Distance used to build the envelope around the location
     * @param currentCoords client location
     * @return A "within" criteria on the envelope around the given location
     */
    public static FilterCriteria byProximity(String fieldName, int range, Location currentCoords){
        BBOX bb = BBOX.envelope(currentCoords,range);
        return  new FilterCriteria(FILTER_TYPE_BASE, fieldName, FIELD_TYPE_GEOMPOINT,COMPARATOR_WITHIN,bb);
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getComparator() {
        return comparator;
    }

    public void setComparator(String comparator) {
        this.comparator = comparator;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }


    @Override
    @JsonIgnore
    public String toString() {
        return "FilterCriteria [filterType=" + filterType + " fieldName=" + fieldName + " fieldType=" + fieldType
                + " comparator=" + comparator + " value=" + value + "]";
    }

    /**
     * Builds one parameter for this criterion. For example, type base, field age, numeric,
     * comparator m and value 18 give f_age=m_18. Type rel, field city, string, eq and value Paris
     * give f_rel_city= followed by the URL-encoded 'Paris'.
     */
    @JsonIgnore
    public String getQueryStringRepresentation(){
        String queryStr = "";
        // filterType and comparator must be non-null here or this throws
        // NullPointerException.
        if(filterType.equals(FILTER_TYPE_BASE)) {
            queryStr += "f_";
        }
        else{
            queryStr +="f_"+filterType+"_";
        }
        queryStr += fieldName;
        queryStr += "=";
        // Date criteria skip the other branches. The value is cast to Date and written as date_
        // followed by the comparator and the millisecond time, so a value that is not a Date
        // throws ClassCastException.
        if(FIELD_TYPE_DATE.equals(fieldType)){
            queryStr+="date_"+comparator + ((Date)value).getTime();
        }
        else if(comparator.equals(COMPARATOR_IS_NULL) ||comparator.equals(COMPARATOR_IS_NOT_NULL)){
            // null and notnull carry no value, giving for instance f_deleted=null.
            queryStr +=  comparator;
        }
        else{
            // eq and lk get no operator prefix; the parser reads a bare value as eq, or as lk when
            // it is quoted.
            if(comparator.equals(COMPARATOR_EQUAL)
               || comparator.equals(COMPARATOR_LIKE)){
                /* DO NOTHING*/
            }
            else
                queryStr +=  comparator+"_";


            // The value must be a List here. Items are joined with commas, and string items are
            // quoted and URL-encoded one by one, so [1,2,3] with in gives in_1,2,3.
            if(comparator.equals(COMPARATOR_IN)
               || comparator.equals(COMPARATOR_NOT_IN)){
                List list = (List) value;
                for(int i = 0, lenLt = list.size(); i < lenLt;i++) {
                    Object valueItem = list.get(i);
                    if (valueItem instanceof String) {
                        queryStr += UrlUtils.encode("'" + valueItem + "'");
                    } else {
                        queryStr += valueItem;
                    }
                    if (i < lenLt - 1) {
                        queryStr += ",";
                    }
                }
                }
            else
            {
                // fieldType must be non-null on this branch. Strings are quoted and encoded, a
                // within on a geompoint writes the BBOX's own toString, and any other value is
                // added by string concatenation.
                if(fieldType.equals(FIELD_TYPE_STRING))
                    queryStr +=UrlUtils.encode("'"+value+"'");
                else if(fieldType.equals(FIELD_TYPE_GEOMPOINT) && comparator.equals(COMPARATOR_WITHIN)){
                    queryStr += ((BBOX) value).toString();
                }
                else queryStr +=value;
            }
        }
        return queryStr;
    }
    /**
     * Turns each non-empty value of each parameter whose name starts with f_ into one criterion. A
     * parameter repeated three times yields three criteria, and parameters without the prefix are
     * ignored.
     */
    @JsonIgnore
    public static ArrayList<FilterCriteria> extractFilterCriteriaFromRequest(HttpServletRequest request){
        ArrayList<FilterCriteria> criterias = new ArrayList<>();
        Enumeration<String> paramsEnum = request.getParameterNames();
        while(paramsEnum.hasMoreElements()){
            String criteriaName = paramsEnum.nextElement();
            String [] values = request.getParameterValues(criteriaName);
            for (String criteriaValue : values) {
                if(criteriaValue == null || criteriaValue.equals("")){
                    /// We omit empty or null values
                } else {
                    if (criteriaName.startsWith("f_")){
                        String filterType = "";
                        // After f_ is removed, the text before the first underscore is taken as
                        // the filter type. f_rel_city gives type rel and field city, and
                        // f_first_name likewise gives type first and field name, so a base field
                        // name that contains an underscore is read as a type plus a shorter name.
                        String fieldName = criteriaName.substring(2);
                        if(fieldName.contains("_")){
                            filterType = fieldName.split("_")[0];
                            fieldName = fieldName.replaceFirst(filterType+"_","");
                        }
                        else{
                            filterType = FILTER_TYPE_BASE;
                        }
                        GLog.v("PARAM : "+fieldName + "VALUE : "+criteriaValue);
                        String fieldType = null;
                        String comparator = null;
                        FilterCriteria criteria = new FilterCriteria();
                        // null and notnull set only the comparator; the value and the field type
                        // stay null.
                        if( criteriaValue.equals(COMPARATOR_IS_NULL)
                                || criteriaValue.equals(COMPARATOR_IS_NOT_NULL)){
                            comparator = criteriaValue;
                        }
                        else {
                            String operator = COMPARATOR_EQUAL;
                            // Only the part before the first quote is searched for underscores, so
                            // underscores inside a quoted string stay in the value.
                            int quoteIdx = criteriaValue.indexOf("'");
                            String head = quoteIdx < 0 ? criteriaValue : criteriaValue.substring(0, quoteIdx);
                            if(head.contains("_")){
                                // When a quote is present, the split limit equals the number of
                                // segments in the unquoted head, which keeps the rest intact. For
                                // m_'a_b' the head is m_, which splits into two pieces, so the
                                // result is m and 'a_b'.
                                String[] valArr = quoteIdx < 0 ? criteriaValue.split("_") : criteriaValue.split("_", head.split("_", -1).length);
                                // Three or more pieces mean fieldType_operator_value, as in
                                // date_m_1000; two pieces mean operator_value. Any pieces after
                                // the third are dropped.
                                if(valArr.length > 2) {
                                    fieldType = valArr[0];
                                    operator = valArr[1];
                                    criteriaValue = valArr[2];
                                }
                                else{
                                    operator = valArr[0];
                                    criteriaValue = valArr[1];
                                }
                            }
                            // Only an explicit date field type reaches this branch. The value must
                            // be a long millisecond count, or Long.parseLong throws
                            // NumberFormatException.
                            if(fieldType != null && fieldType.equals(FIELD_TYPE_DATE))
                            {
                                criteria.setValue(new Date(Long.parseLong(criteriaValue)));
                                comparator = operator;
                            }
                            else
                            if(operator.equals(COMPARATOR_WITHIN)) {
                                // The box text is URL-decoded before BBOX.parseBBOX reads it, and
                                // the field type is set to geompoint whatever the prefix said.
                                criteria.setValue(BBOX.parseBBOX(UrlUtils.decode(criteriaValue)));
                                fieldType = FIELD_TYPE_GEOMPOINT;
                                comparator = operator;
                            }
                            else if(operator.equals(COMPARATOR_IN)
                            || operator.equals(COMPARATOR_NOT_IN)){
                                List list = new ArrayList();
                                // Items are split on commas. Quoted items become strings without
                                // their quotes, and all others must parse as int. The field type
                                // follows the last item, so in_'a',2 ends up numeric.
                                String[] items = criteriaValue.split(",");
                                for(String val : items){
                                    if(val.startsWith("'") && val.endsWith("'")){
                                        list.add(val.substring(1,val.length()-1));
                                        fieldType = FIELD_TYPE_STRING;
                                    } else{
                                        list.add(Integer.parseInt(val));
                                        fieldType = FIELD_TYPE_NUMERIC;
                                    }
                                }
                                criteria.setValue(list);
                                comparator = operator;
                            }
                            else {
                                // A quoted value with no explicit operator becomes "lk".
                                if(criteriaValue.startsWith("'") && criteriaValue.endsWith("'")){
                                    criteria.setValue(criteriaValue.substring(1,criteriaValue.length()-1));
                                    fieldType = FIELD_TYPE_STRING;
                                    comparator = operator.equals(COMPARATOR_EQUAL) ? COMPARATOR_LIKE : operator;
                                }
                                else {
                                    // An unquoted value that is not a plain int, such as 1.5 or
                                    // abc, throws NumberFormatException, which ends the whole
                                    // extraction.
                                    criteria.setValue(Integer.parseInt(criteriaValue));
                                    fieldType = FIELD_TYPE_NUMERIC;
                                    comparator = operator;
                                }
                            }
                        }
                        // fieldName and filterType come from the parameter name; the field type,
                        // comparator and value come from the parameter value.
                        criteria.setFieldType(fieldType);
                        criteria.setComparator(comparator);
                        criteria.setFieldName(fieldName);
                        criteria.setFilterType(filterType);
                        criterias.add(criteria);
                    }
                }
            }
        }
        return criterias;
    }

    @Deprecated
    @JsonIgnore
    public static String getQueryString(ArrayList<FilterCriteria> fParams){
        String queryStr = "";
        for (int i = 0, len = fParams.size(); i < len; i++) {
            FilterCriteria filterCriteria = fParams.get(i);
            String part = filterCriteria.getQueryStringRepresentation();
            queryStr += part;
            if(i < len - 1)
                queryStr+="&";
        }
        return queryStr;
    }

    /**
     * @param fParams The filter params list to search in.
     * @param filterType The filter type to search in
     * @param fieldName The field name to search in
     * @param criteria The comparator to search in
     * @return A Filter Criteria with the given properties or null if it was not found.
     */
    public static FilterCriteria getFilterCriteria(ArrayList<FilterCriteria> fParams, String filterType, String fieldName,String criteria){
        return getFilterCriteria(fParams,filterType,fieldName,criteria,null);
    }

    /**
     * @param fParams The filter params list to search in.
     * @param filterType The filter type to search in.
     * @param fieldName The field name to search in.
     * @param comparator The comparator to search in.
     * @param value The value to match. Null to simply find the first filter that matches all other criteria
     * @return A Filter Criteria with the given properties or null if it was not found.
     */
    public static FilterCriteria getFilterCriteria(ArrayList<FilterCriteria> fParams, String filterType, String fieldName, String comparator, Object value) {
        // Returns the first criterion in list order whose comparator, field name and filter type
        // equal the arguments. A criterion with any of those three null never matches, even when
        // the matching argument is also null.
        for (FilterCriteria filter : fParams) {
            if(filter.getComparator() == null || !filter.getComparator().equals(comparator))
                continue;
            if(    filter.getFieldName() == null
                || !filter.getFieldName().equals(fieldName)
                 )
                continue;
            if( filter.getFilterType() == null
                || !filter.getFilterType().equals(filterType) )
                continue;
            // Values are compared with equals, so an Integer 5 matches only an Integer 5, not a
            // Long or the string 5.
            if (value != null && (filter.getValue() == null || !filter.getValue().equals(value))){
                continue;
            }
            return filter;
        }
        return null;
    }
}

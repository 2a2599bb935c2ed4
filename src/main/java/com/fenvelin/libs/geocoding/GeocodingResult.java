/*
 * Holds one geocoding answer as a mutable bean: optional coordinates, address parts, a name, a
 * bounding box kept as text, an importance score, a provider label and a success flag. The
 * bounding box is stored only as a string. getBBOX parses it and setBBOX writes a BBOX back into
 * it, and both are marked to be left out of JSON, so only the string accessors carry the box
 * there. getResultBasedOnLevel picks one place label by zoom level, and toString lists only the
 * fields that are set.
 */
package com.fenvelin.libs.geocoding;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fenvelin.libs.maps.BBOX;

public class GeocodingResult {
    /**
     * Coordinates are boxed so that null can mean not set, and toString skips them while they are
     * null.
     */
    private Double latitude = null;
    private Double longitude = null;

    private String country = null;
    private String commune = null;
    private String localite = null;
    private String postalcode = null;
    private String admin_area1 = null;
    private String admin_area2 = null;
    private String name = null;
    /**
     * The text form is the only store for the box, and getBBOX reads it back through
     * BBOX.parseBBOX.
     */
    private String bboxstring;
    /**
     * Zero is the default, and toString treats it as unset.
     */
    private int importance = 0;
    private String provider;


    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCommune() {
        return commune;
    }

    public void setCommune(String commune) {
        this.commune = commune;
    }

    public String getLocalite() {
        return localite;
    }

    public void setLocalite(String localite) {
        this.localite = localite;
    }

    public String getPostalcode() {
        return postalcode;
    }

    public void setPostalcode(String postalcode) {
        this.postalcode = postalcode;
    }

    public String getAdmin_area1() {
        return admin_area1;
    }

    public void setAdmin_area1(String admin_area1) {
        this.admin_area1 = admin_area1;
    }

    public String getAdmin_area2() {
        return admin_area2;
    }

    public void setAdmin_area2(String admin_area2) {
        this.admin_area2 = admin_area2;
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonIgnore
    public BBOX getBBOX(){
        // When no box is set this returns null instead of trying to parse; otherwise it parses the
        // string again on each call.
        if (bboxstring==null) return null;

        return BBOX.parseBBOX(bboxstring);
    }

    public void setBBOXString(String bbox){
        this.bboxstring = bbox;
    }

    public String getBBOXString(){
        return this.bboxstring;
    }

    @JsonIgnore
    public void setBBOX(BBOX bbox){
        // Stores the box's toString form, which getBBOX later hands to BBOX.parseBBOX. A null box
        // throws NullPointerException here.
        this.bboxstring = bbox.toString();
    }

    @JsonIgnore
    private boolean succeeded = false;






    public boolean isSucceeded() {
        return succeeded;
    }

    public void setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * A lower zoom gives a coarser label: below 7 the country, below 9 the first admin area, below
     * 13 the second, then the locality and finally the name. Each step needs its field to be
     * non-null, so a missing field falls through to the next finer step. For zLevel 5 with no
     * country but admin_area1 set, admin_area1 is returned. The result is null when localite and
     * name are both null.
     */
    public String getResultBasedOnLevel(int zLevel) {


        String l = this.getLocalite();

        String admin_area1 = this.getAdmin_area1();
        String admin_area2 = this.getAdmin_area2();


        String country = this.getCountry();


        if (zLevel < 7 && country!=null) {
            return country;
        } else if (zLevel < 9 && admin_area1!=null) {
            return admin_area1;
        } else if (zLevel < 13 && admin_area2!=null){
            return admin_area2;
        } else if (l!=null) {
            return l;
        } else {
            return this.getName();
        }

    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append("GeocodingResult {");
        if (latitude!=null){
            sb.append(" latitude=");
            sb.append(latitude);
            sb.append(",");
        }
        if (longitude!=null){
            sb.append(" longitude=");
            sb.append(longitude);
            sb.append(",");
        }
        if (country!=null){
            sb.append(" country='");
            sb.append(country);
            sb.append("',");
        }
        if (commune!=null){
            sb.append(" commune='");
            sb.append(commune);
            sb.append("',");
        }
        if (localite!=null){
            sb.append(" localite='");
            sb.append(localite);
            sb.append("',");
        }
        if (postalcode!=null){
            sb.append(" postalcode='");
            sb.append(postalcode);
            sb.append("',");
        }
        if (admin_area1!=null){
            sb.append(" admin_area1='");
            sb.append(admin_area1);
            sb.append("',");
        }
        if (admin_area2!=null){
            sb.append(" admin_area2='");
            sb.append(admin_area2);
            sb.append("',");
        }
        if (this.name!=null){
            sb.append(" name='");
            sb.append(name);
            sb.append("',");
        }
        if (bboxstring!=null){
            sb.append(" bboxstring='");
            sb.append(bboxstring);
            sb.append("',");
        }
        if (importance!=0){
            sb.append(" importance=");
            sb.append(importance);
            sb.append(",");
        }
        if (provider!=null){
            sb.append(" provider='");
            sb.append(provider);
            sb.append("',");
        }

        // Each set field ends with a comma, so the last comma is dropped before closing. With no
        // field set, the last char is '{' and nothing is removed, giving "GeocodingResult { }".
        if (sb.charAt(sb.length()-1)==','){
            sb.deleteCharAt(sb.length()-1);
        }

        sb.append(" }");

        return sb.toString();
    }
}

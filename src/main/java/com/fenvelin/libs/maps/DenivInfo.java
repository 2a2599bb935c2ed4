/*
 * Holds the result of an elevation computation: gain, loss, their sum, the number of points used,
 * and the highest and lowest altitude. Each is a nullable wrapper, where null means the figure
 * could not be computed. The computing flag marks a cache placeholder whose work is still running;
 * it is left out of Jackson JSON output, so serialized results carry only the figures.
 */
package com.fenvelin.libs.maps;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class DenivInfo {
    private Double posden;
    private Double negden;
    private Double totalden;
    private Integer npointsused;

    private Double maxalt;
    private Double minalt;

    @JsonIgnore
    private boolean computing;


    /**
     * Every figure starts null and computing starts false; callers set computing themselves to
     * make a placeholder.
     */
    public DenivInfo(){
        maxalt = null;
        minalt = null;
        posden = null;
        negden = null;
        totalden = null;
        npointsused = null;
        computing = false;
    }

    /**
     * Results built here are never placeholders, so computing is always false.
     */
    public DenivInfo(Double posden, Double negden, Double totalden, Integer npointsused, Double maxalt, Double minalt){
        computing = false;
        this.posden = posden;
        this.negden = negden;
        this.totalden = totalden;
        this.npointsused = npointsused;
        this.maxalt = maxalt;
        this.minalt = minalt;
    }

    public Double getPosden() {
        return posden;
    }

    public void setPosden(Double posden) {
        this.posden = posden;
    }

    public Double getNegden() {
        return negden;
    }

    public void setNegden(Double negden) {
        this.negden = negden;
    }

    public Double getTotalden() {
        return totalden;
    }

    public void setTotalden(Double totalden) {
        this.totalden = totalden;
    }

    public Integer getNpointsused() {
        return npointsused;
    }

    public void setNpointsused(Integer npointsused) {
        this.npointsused = npointsused;
    }

    @Override
    public String toString(){
        // The computing flag is included because cache log lines print entries through this
        // method.
        return "computing = "+computing+" posden = "+posden+" negden = "+negden+" totalden="+totalden+" npointsused = "+npointsused+" maxalt="+maxalt+" minalt ="+minalt;
    }

    public Double getMaxalt() {
        return maxalt;
    }

    public void setMaxalt(Double maxalt) {
        this.maxalt = maxalt;
    }

    public Double getMinalt() {
        return minalt;
    }

    public void setMinalt(Double minalt) {
        this.minalt = minalt;
    }

    public boolean isComputing() {
        return computing;
    }

    public void setComputing(boolean computing) {
        this.computing = computing;
    }
}

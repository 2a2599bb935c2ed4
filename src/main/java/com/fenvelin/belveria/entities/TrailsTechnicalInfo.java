/*
 * Plain holder, with no persistence mapping, that groups figures computed for one trail: elevation
 * data in a DenivInfo, a length, a point count, a list of TrailsCategories for duration and
 * difficulty, and a km-effort value. Every field except the list starts as null.
 */
package com.fenvelin.belveria.entities;

import com.fenvelin.libs.maps.DenivInfo;

import java.util.ArrayList;

public class TrailsTechnicalInfo {
    private DenivInfo denivInfo;
    private Integer length;
    private Integer nPoints;
    /**
     * Starts as an empty list, so callers can add to it without a null check. The setter stores
     * the list it is given, not a copy.
     */
    private ArrayList<TrailsCategories> durationAndDifficultyInfo = new ArrayList<>();
    private Double kmEffort;

    public DenivInfo getDenivInfo() {
        return denivInfo;
    }

    public void setDenivInfo(DenivInfo denivInfo) {
        this.denivInfo = denivInfo;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getnPoints() {
        return nPoints;
    }

    public void setnPoints(Integer nPoints) {
        this.nPoints = nPoints;
    }

    public ArrayList<TrailsCategories> getDurationAndDifficultyInfo() {
        return durationAndDifficultyInfo;
    }

    public void setDurationAndDifficultyInfo(ArrayList<TrailsCategories> durationAndDifficultyInfo) {
        this.durationAndDifficultyInfo = durationAndDifficultyInfo;
    }

    public Double getKmEffort() {
        return kmEffort;
    }

    public void setKmEffort(Double kmEffort) {
        this.kmEffort = kmEffort;
    }
}

/*
 * Abstract serializable base for check results. It carries the check date, two flags saying
 * whether a new check is needed now or soon, and the deadline for that check, while subclasses add
 * the activation payload.
 */
package com.fenvelin.libs.abo;

import java.io.Serializable;
import java.util.Date;

public abstract class GLVAboResult implements Serializable {

    private Date date;
    /**
     * Both flags start false and the deadline starts null, so a newly built result reports no
     * pending check until its setters are called.
     */
    private boolean needsNewCheck = false;
    private boolean willSoonNeedNewCheck = false;
    private Date limitDateForNewCheck = null;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isNeedsNewCheck() {
        return needsNewCheck;
    }

    public void setNeedsNewCheck(boolean needsNewCheck) {
        this.needsNewCheck = needsNewCheck;
    }

    public boolean isWillSoonNeedNewCheck() {
        return willSoonNeedNewCheck;
    }

    public void setWillSoonNeedNewCheck(boolean willSoonNeedNewCheck) {
        this.willSoonNeedNewCheck = willSoonNeedNewCheck;
    }

    public Date getLimitDateForNewCheck() {
        return limitDateForNewCheck;
    }

    public void setLimitDateForNewCheck(Date limitDateForNewCheck) {
        this.limitDateForNewCheck = limitDateForNewCheck;
    }
}

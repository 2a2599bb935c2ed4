/*
 * Carries a user id and a target id together as one parameter object, with no persistence mapping.
 * Both are Integer, so the no-argument constructor leaves them null and callers must check for
 * null before unboxing.
 */
package com.fenvelin.belveria.entities;

public class messagingFilterParam {
    private Integer usrId;
    private Integer targetId;
    
    public messagingFilterParam(){
        
    }
    public messagingFilterParam(Integer usrId, Integer targetId){
        this.usrId = usrId;
        this.targetId = targetId;
    }
    
    public Integer getUsrId(){
        return usrId;
    }
    
    public Integer getTargetId(){
        return targetId;
    }
    
    public void setUsrId(Integer usrId){
        this.usrId = usrId;
    }
    
    public void setTargetId(Integer targetId){
        this.targetId = targetId;
    }
}

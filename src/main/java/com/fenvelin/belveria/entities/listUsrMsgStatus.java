package com.fenvelin.belveria.entities;

/**
 * Pairs an STUsers with a boolean message status in a plain holder that has no persistence
 * mapping. The no-argument constructor leaves usr as a fresh empty STUsers rather than null, and
 * leaves the flag false.
 */
public class listUsrMsgStatus {
    
    STUsers usr = new STUsers();
    boolean msg_status;
    
    public listUsrMsgStatus(){
        
    }
    public listUsrMsgStatus(STUsers usr, boolean msg_status){
        this.msg_status = msg_status;
        this.usr = usr;
    }
    
    public STUsers getUsr(){
        return usr;
    }
    
    public boolean getMsg_status(){
        return msg_status;
    }
    
    public void setUsr(STUsers usr){
        this.usr = usr;
    }
    
    public void setMsg_status(boolean msg_status){
        this.msg_status = msg_status;
    }
}

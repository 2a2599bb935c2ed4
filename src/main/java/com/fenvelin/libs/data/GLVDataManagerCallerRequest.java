/*
 * Describes one data-manager request from a caller. It holds the caller id, the id of an optional
 * follow-up request, a time-to-live counter, an optional parent request and a map of extra data.
 * consumeRequest lowers the counter and isRequestValid checks that it is still above zero; for
 * example, starting from DEFAULT_TTL 2, two calls bring it to 0 and the request becomes invalid.
 * Constructors given a parent copy the parent's "activity" entry, so chained requests carry the
 * same context.
 */
package com.fenvelin.libs.data;

import android.os.Parcel;

import com.fenvelin.libs.util.GLog;

import java.io.Serializable;
import java.util.HashMap;

public class GLVDataManagerCallerRequest implements Serializable{
    /**
     * Stored in caller_next_request_id when no follow-up request is chained.
     */
    public static final int NO_NEXT_REQUEST=-1;
    public static final int DEFAULT_TTL=2;

    private int caller_id;
    private int caller_next_request_id;
    private int ttl; //TTL = 0 ==> Cette requête ne peut plus être déclenchée
    private GLVDataManagerCallerRequest parentRequest=null;
    /**
     * Exposed by reference through getAdditionalData; callers put entries such as "activity"
     * straight into it.
     */
    private HashMap<String,Object> additionalData=new HashMap<String,Object>();
    /**
     * Reads the caller id, the next request id and the TTL in that order. The parent and extra
     * data are not restored, leaving no parent and an empty map.
     */
    protected GLVDataManagerCallerRequest(Parcel in) {
        caller_id = in.readInt();
        caller_next_request_id = in.readInt();
        this.ttl = in.readInt();
        GLog.i("GLVDataManagerCallerRequest","Request built : "+this.toString());
    }
    public GLVDataManagerCallerRequest(int caller_id){
        this.caller_id=caller_id;
        this.caller_next_request_id=NO_NEXT_REQUEST;
        this.ttl=DEFAULT_TTL;
        GLog.i("GLVDataManagerCallerRequest","Request built : "+this.toString());
    }
    public GLVDataManagerCallerRequest(int caller_id,int caller_next_request_id){
        this.caller_id=caller_id;
        this.caller_next_request_id=caller_next_request_id;
        this.ttl=DEFAULT_TTL;
        GLog.i("GLVDataManagerCallerRequest","Request built : "+this.toString());
    }
    public GLVDataManagerCallerRequest(int caller_id,int caller_next_request_id, GLVDataManagerCallerRequest parent){
        this.caller_id=caller_id;
        this.caller_next_request_id=caller_next_request_id;
        this.ttl=DEFAULT_TTL;
        this.parentRequest=parent;
        // If the parent has no "activity" entry, null is stored under that key, so the key exists
        // either way.
        if(this.parentRequest!=null){    //Héritage des caractéristiques techniques de parent (Typiquement, l'activité de l'activité de la requête parent)
            Object activity=parent.getAdditionalData().get("activity");
            this.getAdditionalData().put("activity",activity);
        }
        GLog.i("GLVDataManagerCallerRequest","Request built : "+this.toString());
    }
    public GLVDataManagerCallerRequest(int caller_id,int caller_next_request_id, int ttl){
        this.caller_id=caller_id;
        this.caller_next_request_id=caller_next_request_id;
        this.ttl=ttl;
        GLog.i("GLVDataManagerCallerRequest","Request built : "+this.toString());
    }
    public GLVDataManagerCallerRequest(int caller_id,int caller_next_request_id, int ttl, GLVDataManagerCallerRequest parent){
        this.caller_id=caller_id;
        this.caller_next_request_id=caller_next_request_id;
        this.ttl=ttl;
        this.parentRequest=parent;
        if(this.parentRequest!=null) { //Héritage des caractéristiques techniques de parent (Typiquement, l'activité de l'activité de la requête parent)
            Object activity=parent.getAdditionalData().get("activity");
            this.getAdditionalData().put("activity",activity);
        }
        GLog.i("GLVDataManagerCallerRequest","Request built : "+this.toString());
    }

    /**
     * Valid only while ttl is strictly positive; a request built with a ttl of 0 or less is
     * invalid from the start.
     */
    public boolean isRequestValid(){
        return(ttl>0);
    }

    /**
     * Décrémente le ttl et renvoie la nouvelle valeur.
     * Lorsque le ttl atteint 0, la requête n'est plus valide.
     */
    public int consumeRequest(){
        // Pre-decrement returns the new value. Calls past zero keep lowering it, and the request
        // stays invalid.
        return (--ttl);
    }


    public int getCaller_id() {
        return caller_id;
    }

    public int getCaller_next_request_id() {
        return caller_next_request_id;
    }

    public GLVDataManagerCallerRequest getParentRequest(){
        return this.parentRequest;
    }

    public String toString(){
        // Parents are rendered recursively, e.g.
        // [CALLER_ID=5/CALLER_NEXT_REQUEST_ID=-1/TTL=2/PARENT=[...]], and every constructor logs
        // this string, so a deep chain gives a long log line.
        String ret="["+"CALLER_ID="+this.getCaller_id()+"/"+"CALLER_NEXT_REQUEST_ID="+this.getCaller_next_request_id()+"/"+"TTL="+this.ttl;
        if(parentRequest!=null){
            ret=ret+"/"+"PARENT="+parentRequest.toString();
        }
        ret=ret+"]";
        return ret;
    }


    public HashMap<String,Object> getAdditionalData(){
        return this.additionalData;
    }

}

/*
 * Error form of JSONResponse that captures a Throwable and copies its details into the data map:
 * message and error code for SSOAPIException, plus a printed stack trace for any throwable.
 * Unknown JSON properties are ignored when reading, and the throwable itself is left out of the
 * output.
 */
package com.fenvelin.ssoclient.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvelin.ssoclient.ssoapi.SSOAPIException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown=true)
public class JSONERRORResponse extends JSONResponse {
	private Throwable exc;
	
	public JSONERRORResponse() {
		
	}
	
	public JSONERRORResponse(String status, Throwable pExc) {
		this.status = status;
        this.data = new HashMap<>();

        this.exc = pExc;
        // Only SSO API errors add MESSAGE and STATUSCODE; other throwables get just the stack
        // trace.
        if(exc instanceof SSOAPIException) {
            SSOAPIException se = (SSOAPIException) pExc;
            this.data.put("MESSAGE", se.getMessage());
            this.data.put( "STATUSCODE", se.getErrorCode());
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        getExc().printStackTrace(printWriter);
        addData("STACKTRACE", writer.toString());
	}
	
	@JsonIgnore
	public Throwable getExc() {
		return exc;
	}
	public void setExc(Throwable exc) {
		this.exc = exc;
	}
	
}

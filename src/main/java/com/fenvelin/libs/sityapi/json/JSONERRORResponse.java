/*
 * Builds an error response whose data map holds the stack trace of the given throwable. For a
 * SityAPIException it also holds the error code, locale key and message. getJSON serializes the
 * whole response with Jackson, honouring the null-inclusion flag and an optional view class, and
 * returns the text ERROR when serialization fails.
 */
package com.fenvelin.libs.sityapi.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.sityapi.SityAPIException;
import com.fenvelin.libs.util.JsonUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JSONERRORResponse extends JSONResponse {

    private Throwable exc;

    public JSONERRORResponse(){
        super();
    }

    /**
     * exc must not be null, because its stack trace is printed unconditionally. The data map is
     * replaced with a fresh one, so the map made by the parent constructor is discarded.
     */
    public JSONERRORResponse(String status, Throwable exc){
        super();
        this.status = status;
        this.data = new HashMap<>();
        this.exc = exc;
        if(exc instanceof SityAPIException){
            SityAPIException sae = (SityAPIException)exc;
            data.put("errorCode" ,sae.getErrorCode());
            data.put("localeKey" ,sae.getErrorLocaleKey());
            data.put("message", sae.getMessage());
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The stack trace is stored under the stacktrace key, after the exception-specific keys.
        getExc().printStackTrace(pw);
        addData("stacktrace",sw.toString());
    }

    @Override
    @JsonIgnore
    public String getJSON(boolean allowNulls, Class filter){
        try {
            ObjectMapper objectMapper = JsonUtils.getObjectMapper();

            // The NON_NULL setting is made on the mapper instance that JsonUtils returns and is
            // not reset here.
            if(!allowNulls)
                objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            String jsonInString ;
            if(filter == null)
                jsonInString = objectMapper.writeValueAsString(this);
            else
                jsonInString = objectMapper.writerWithView(filter).writeValueAsString(this);
            return jsonInString;

        } catch (JsonProcessingException ex) {
            ex.printStackTrace();
            Logger.getLogger(JSONResponse.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "ERROR";
    }


    /**
     * Ignored by Jackson, so the throwable itself is never serialized; only the stacktrace string
     * in data is.
     */
    @JsonIgnore
    public Throwable getExc() {
        return exc;
    }

    public void setExc(Throwable exc) {
        this.exc = exc;
    }
}

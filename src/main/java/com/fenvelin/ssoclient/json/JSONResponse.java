/*
 * Serializable envelope of a status string and a key-value data map, turned into JSON through the
 * shared Jackson mapper. Subclasses such as the error response fill the same protected fields. The
 * no-argument constructor leaves data null so deserialization can set it, while the status
 * constructor creates an empty map so addData can be called right away.
 */
package com.fenvelin.ssoclient.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.util.JsonUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSONResponse implements Serializable {
    public static final String STATUS_ERROR = "ERROR";
    public static final String STATUS_SUCCESS = "SUCCESS";

    protected String status;
    protected Map<String, Object> data;

    public JSONResponse() {}

    /**
     * Constructor
     * @param status String (ERROR, SUCCESS)
     */
    public JSONResponse(String status) {
        this.status = status;
        data = new HashMap<>();
    }

    /**
     * Needs data to be non-null: after the no-argument constructor it stays null until setData is
     * called.
     */
    public void addData(String key, Object obj) {
        this.data.put(key, obj);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Returns JSON
     * @return String
     */
    @JsonIgnore
    public String getJSON() {
        try {
            ObjectMapper objectMapper = JsonUtils.getObjectMapper();
            // Null fields, such as an unset data map, are omitted from the output.
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            String ret = objectMapper.writeValueAsString(this);
            return ret;
        } catch (JsonProcessingException ex) {
            ex.printStackTrace();
            Logger.getLogger(JSONResponse.class.getName()).log(Level.SEVERE, null, ex);
            // On failure the caller gets the bare string ERROR, not a JSON document.
            return STATUS_ERROR;
        }
    }
}

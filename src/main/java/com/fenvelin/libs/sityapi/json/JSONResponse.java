/*
 * Wraps a status string and a data map as an API response and renders it as JSON through Jackson
 * or as XML through XStream. The getJSON overloads all lead into getJSON(boolean, Class). The
 * no-argument form allows nulls, and the forms without a class use the filter set by setFilter as
 * a Jackson view. With hideDecorators set, only the data map is written, without the status
 * wrapper.
 */
package com.fenvelin.libs.sityapi.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.sityapi.xml.XMLMapEntryConverter;
import com.fenvelin.libs.util.JsonUtils;
import com.thoughtworks.xstream.XStream;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JSONResponse implements Serializable{
	
	public static final String STATUS_SUCCESS = "SUCCESS";
	public static final String STATUS_ERROR = "ERROR";
	
	protected String status;
	protected Map<String, Object> data;
	/**
	 * filter and hideDecorators are rendering options and are kept out of the JSON output.
	 */
	@JsonIgnore
	private Class filter = null;
	@JsonIgnore
	private boolean hideDecorators = false;
	
	/**
	 * The data map starts out empty, so addData works right after construction.
	 */
	public JSONResponse() {
		data = new HashMap<>();
	}	
	
	public JSONResponse(String status){
		this.status = status;
		data = new HashMap<>();
	}

	public void addData(String field, Object obj){
		data.put(field, obj);
	}

	public void setHideDecorators(boolean bl){
		hideDecorators = bl;
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	/**
	 * Returns the live map, so a caller's changes alter the response.
	 */
	public Map<String, Object> getData() {
		return data;
	}


	/**
	 * A Map is used as given, not copied, through an unchecked cast. Any other object is converted
	 * by Jackson into a HashMap, so a bean becomes a map of its properties.
	 */
	public void setData(Object data) {
		if(data instanceof  Map) {
			this.data = (Map<String, Object>) data;
		}
		else
			this.data = JsonUtils.getObjectMapper().convertValue(data, HashMap.class);
	}
	
	@JsonIgnore
	public String getJSON(){
		return this.getJSON(true);
	}
	
	@JsonIgnore
	public String getJSON(boolean allowNulls){
		return getJSON(allowNulls,filter);
	}

	@JsonIgnore
	public String getJSON(boolean allowNulls, Class filter){
		try {
			ObjectMapper objectMapper = JsonUtils.getObjectMapper();
			Object response = this;
			// With hideDecorators, the data map alone is serialized, giving {"id":1} instead of
			// {"status":"SUCCESS","data":{"id":1}}.
			if(hideDecorators) response = getData();
			// NON_NULL is set on the mapper that JsonUtils returns, and nothing here sets it back.
			if(!allowNulls) objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			String jsonInString ;
			// A non-null filter is used as a Jackson view class, so only the properties that view
			// admits are written.
			if(filter == null) jsonInString = objectMapper.writeValueAsString(response);
			else jsonInString = objectMapper.writerWithView(filter).writeValueAsString(response);
			return jsonInString;
			
		} catch (JsonProcessingException ex) {
			ex.printStackTrace();
			Logger.getLogger(JSONResponse.class.getName()).log(Level.SEVERE, null, ex);
		}
		// Serialization failures are logged and turned into the literal text ERROR instead of
		// being thrown.
		return "ERROR";
	}

	@JsonIgnore
	@Deprecated
	public String getFilteredJSON(Class jsonClass){
		return this.getJSON(true,jsonClass);
	}

	@JsonIgnore
	@Deprecated
	public String getFilteredJSON(Class jsonClass,boolean includeNulls){
		return this.getJSON(includeNulls,jsonClass);
	}

	public Class getFilter() {
		return filter;
	}

	public void setFilter(Class filter) {
		this.filter = filter;
	}

	@JsonIgnore
	public String getXML(){
		// Map is aliased to response, and the custom converter renders the map entries. Only
		// status and data go in, so hideDecorators and filter play no part here.
		XStream xstream = new XStream();
		xstream.registerConverter(new XMLMapEntryConverter());
		xstream.alias("response", Map.class);
		Map<String, Object> xstreamMap = new HashMap<>();
		xstreamMap.put("status", status);
		xstreamMap.put("data", data);
		
		return xstream.toXML(xstreamMap);
	}
}

/*
 * Carries one page of query results together with its page number, page size, total count and page
 * count, and converts between that and JSON. buildJSONResponse writes the fields into a response,
 * and the map constructor reads a parsed response back, turning each result into the given class.
 */
package com.fenvelin.libs.sityapi.pagination;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.sityapi.json.JSONResponse;
import com.fenvelin.libs.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PaginatedQueryResult implements QueryResult {
	private Integer pageSize;
	private Integer pageNumber;
	private Integer maxPages;
	private Integer totalResults;
	private List results;

	public List getResults() {
		return results;
	}

	public void setResults(List results) {
		this.results = results;
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Integer getMaxPages() {
		return maxPages;
	}

	public void setMaxPages(Integer maxPages) {
		this.maxPages = maxPages;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getTotalResults() {
		return totalResults;
	}

	public void setTotalResults(Integer totalResults) {
		this.totalResults = totalResults;
	}
	
	public JSONResponse buildJSONResponse(String dataKey){
		return buildJSONResponse(dataKey, null);
	}

	public JSONResponse buildJSONResponse(String dataKey, JSONResponse jsonResponse ) {

		if (jsonResponse == null) {
			jsonResponse = new JSONResponse();
		}

		// The four paging fields are always added, even when null; the result list is added only
		// when a data key is given, and it is stored under that key.
		jsonResponse.addData("pageNumber", getPageNumber());
		jsonResponse.addData("pageSize", getPageSize());
		jsonResponse.addData("totalResults", getTotalResults());
		jsonResponse.addData("maxPages", getMaxPages());
	
		if(dataKey != null)
			jsonResponse.addData(dataKey, getResults());

		return jsonResponse;
	}
	
	public PaginatedQueryResult(){
		
	}
	
	/*
	 * Constructor build a PaginatedQueryResult Object from JSON Paginated Result the data key is the key to store the results List
	 */
	public PaginatedQueryResult(Map<String, Object> jsonParsedData, String dataKey, Class objectClass){
		
		// The parsed map must hold a list under dataKey, because the loop below iterates it
		// directly.
		List resultsTmpList = (List) jsonParsedData.get(dataKey) ;
		
		ObjectMapper mapper = JsonUtils.getObjectMapper();
	
		results = new ArrayList<>();
		
		for(Object result:resultsTmpList){
			// Jackson's convertValue turns each raw element into an instance of objectClass, using
			// the shared mapper.
			results.add(mapper.convertValue(result, objectClass));
		}
	
		// These values are cast straight to Integer, so each must be either absent or already
		// parsed as an Integer.
		pageNumber = (Integer) jsonParsedData.get("pageNumber");
		pageSize = (Integer) jsonParsedData.get("pageSize");
		totalResults = (Integer) jsonParsedData.get("totalResults");
		maxPages = (Integer) jsonParsedData.get("maxPages");
		
	}
}

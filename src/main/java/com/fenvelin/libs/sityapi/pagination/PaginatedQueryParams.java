/*
 * Holds the paging options for a query: page size, page number, the id of the last result seen,
 * and whether to count the total results. The options come from request parameters, from the
 * setters or from the nested Builder, and can be turned back into a query string. Unset values
 * stay null, and countResults defaults to true.
 */
package com.fenvelin.libs.sityapi.pagination;

import javax.servlet.http.HttpServletRequest;

public class PaginatedQueryParams {
	private Integer pageSize = null;
	private Integer pageNumber = null;
	private Object lastResultId = null;
	private Boolean countResults = true;

	public PaginatedQueryParams() {
	}
	
	public PaginatedQueryParams(final HttpServletRequest req){
		// Each parameter is parsed in its own try block, so a missing or non-numeric value leaves
		// only that field null and the others are still read.
		try {
			pageSize = Integer.parseInt(req.getParameter("pagesize"));
		} catch (Exception e) {
		}
		try {
			// The last result id is always stored as an Integer here, although the setter accepts
			// any Object.
			lastResultId = Integer.parseInt(req
					.getParameter("lastresult"));
		} catch (Exception e) {
		}
		try {
			pageNumber = Integer.parseInt(req.getParameter("page"));
		} catch (Exception e) {
		}
		
		try{
			String nocount = req.getParameter("nocount");
			// Only the exact value "1" turns counting off; any other value, or no value, keeps the
			// default.
			if(nocount != null && nocount.equals("1")){
				countResults = false;
			}
		}catch(Exception e){}
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Object getLastResultId() {
		return lastResultId;
	}

	public void setLastResultId(Object lastResultId) {
		this.lastResultId = lastResultId;
	}

	public String getParamsQueryString(){
		// Parameters are joined with "&" in the fixed order pagesize, page, lastresult, nocount,
		// so page size 20 and page 3 give "pagesize=20&page=3"; when nothing is set the method
		// returns null rather than an empty string.
		String res = "";
		if(pageSize != null)
			res = "pagesize=" + pageSize;
		if(pageNumber != null){
			if(!res.equals("")) res+="&";
			res += "page="+pageNumber;
		}
		if(lastResultId != null){
			if(!res.equals("")) res+="&";
			res+="lastresult="+lastResultId;
		}
		if(countResults == false){
			if(!res.equals("")) res+="&";
			res+="nocount=1";
		}
		return res.equals("")?null:res;
	}

	/**
	 * Whether the result count is required, default = true
	 */
	public Boolean isCountResults() {
		return countResults;
	}

	public void setCountResults(Boolean countResults) {
		this.countResults = countResults;
	}

	public static final class Builder {
		private PaginatedQueryParams mQParams;

		public Builder() {
			mQParams = new PaginatedQueryParams();
		}

		public Builder countResults(boolean countResults){
			mQParams.setCountResults(countResults);
			return this;
		}
		
		public Builder pageSize(final int pageSize) {
			mQParams.setPageSize(pageSize);
			return this;
		}

		public Builder pageNumber(final int pageNumber) {
			mQParams.setPageNumber(pageNumber);
			return this;
		}

		public Builder lastResultId(final Object id) {
			mQParams.setLastResultId(id);
			return this;
		}

		/**
		 * Every call returns the same instance, so later Builder calls still change an object that
		 * was already returned.
		 */
		public PaginatedQueryParams build() {
			return mQParams;
		}
	}
}

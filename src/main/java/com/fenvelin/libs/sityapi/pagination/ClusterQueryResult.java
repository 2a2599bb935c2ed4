/*
 * Wraps a list of map elements, some of which may be clusters, and writes their total count and
 * the list itself into a JSON response.
 */
package com.fenvelin.libs.sityapi.pagination;

import com.fenvelin.entities.Cluster;
import com.fenvelin.libs.sityapi.json.JSONResponse;
import com.fenvelin.libs.util.Geolocalizable;

import java.util.List;

public class ClusterQueryResult implements QueryResult {

	List<Geolocalizable> mElements;

	public ClusterQueryResult(final List<Geolocalizable> elements) {
		this.mElements = elements;
	}
	
	public int getTotalResults(){
		// Each Cluster adds its own count and every other element adds one, so a Cluster of 5 plus
		// two plain elements gives 7.
		int res = 0;
		for(Geolocalizable El:mElements){
			if(El instanceof Cluster)
				res += (((Cluster)El).getCount());
			else
				res+=1;
		}
		return res;
	}
	
	public JSONResponse buildJSONResponse(int responseCode, JSONResponse jsonResponse ) {

		if (jsonResponse == null) {
			jsonResponse = new JSONResponse();
		}

		jsonResponse.addData("totalResults", getTotalResults());
		jsonResponse.addData("cluster", mElements);

		return jsonResponse;
	}

}

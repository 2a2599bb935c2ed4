package com.fenvelin.libs.sityapi.pagination;

import com.fenvelin.libs.sityapi.Identifiable;
import com.fenvelin.libs.sityapi.SityAPIException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Query;

public class PaginatedQueryExecutor {

	private final static int MAX_ALLOWED_OFFSET = 7000;

	public static PaginatedQueryResult getResultList(Query queryData, Query queryCount,
			PaginatedQueryParams qParams) throws SityAPIException {

		// Get query params
		if (qParams == null) {
			qParams = new PaginatedQueryParams();
		}

		Integer pageSize = qParams.getPageSize();
		Integer pageNumber = qParams.getPageNumber();
		Object lastResultId = qParams.getLastResultId();

		
		boolean infinitePage=false;
		// Integer.MAX_VALUE as page number with counting on means "count only": the query runs as
		// page 1, results are dropped and the response echoes the requested page number.
		if(pageNumber != null && pageNumber == Integer.MAX_VALUE && qParams.isCountResults()){
			pageNumber = 1;
			infinitePage=true;
		}
		
		PaginatedQueryResult result = new PaginatedQueryResult();

		// If not paginating - normal response !
		if (pageNumber == null) {

			List results = queryData.getResultList();

			result.setResults(results);
			result.setTotalResults(results.size());

			return result;
		}

		// If no page size, page size is 10
		if (pageSize == null) {
			pageSize = 10;
		}

		if (pageNumber < 1 || pageSize < 1) {
			throw new SityAPIException(1002,
					"error_request",
					"Pagination page and page size must be positive");
		}

		// If offset is too large - throw exception
		if ((long) pageNumber * pageSize > MAX_ALLOWED_OFFSET) {
			throw new SityAPIException(1002,
					"error_request",
					"Pagination offset is too large - maximum allowed offset is 7000");
		}

		result.setPageSize(pageSize);
		result.setPageNumber(infinitePage!=false?qParams.getPageNumber():pageNumber);

		if (qParams.isCountResults()) {
			// Get total results and max pages
			int totalResults;

			Object count = queryCount.getSingleResult();
			// A count can come back as BigInteger or Long depending on the query;
			// BigInteger.intValue keeps only the low 32 bits.
			if (count instanceof BigInteger) {
				totalResults = ((BigInteger) count).intValue();
			} else {
				totalResults = (int) ((long) ((Long) queryCount
						.getSingleResult()));
			}

			result.setTotalResults(totalResults);
			// Always adds one, so an exact multiple gives one extra page: 20 results at size 10
			// give 3.
			result.setMaxPages((totalResults / pageSize) + 1);
		}
		
		// Determine if page is done by last result or offset
		if (pageNumber == 1 || lastResultId == null) {

			int offset = (pageNumber - 1) * pageSize;
			queryData.setFirstResult(offset);
			queryData.setMaxResults(pageSize);

			List results = queryData.getResultList();
			if(infinitePage){
				result.setResults(new ArrayList());
			}
			else{
				result.setResults(results);
			}
			

		}

		// By last result
		else {

			// Starts one row before the page so the row matching lastResultId can land at index 0
			// when nothing shifted; with pageNumber 3 and pageSize 10 this reads rows 19 to 29.
			int offset = (pageNumber - 1) * pageSize - 1;

			// Get a result set of size pagesize + 1 starting at the offset
			queryData.setFirstResult(offset);
			queryData.setMaxResults(pageSize + 1);

			List<Identifiable> results = queryData.getResultList();

			// Currently on the first element - the condition was already tested
			if (!results.isEmpty() && results.get(0).getId().equals(lastResultId)) {
				results.remove(0);
			}

			else {

				int lastFoundIndex = 0;

				// Start to compare ids with the condition id
				int i = 1;
				int size = results.size();
				while (i < size) {

					Identifiable identifiable = results.get(i);
					Object newId = identifiable.getId();

					if (newId.equals(lastResultId)) {
						lastFoundIndex = i;

						break;
					}

					i++;
				}

				// Not found !
				if (i == size) {

					// We were not on the first page - Go back to see if the
					// result is behind the current page
					int newOffset = offset - 5;
					if (newOffset < 0)
						newOffset = 0;
					queryData.setMaxResults(pageSize);
					queryData.setFirstResult(newOffset);

					List<Identifiable> previousResults = queryData.getResultList();

					// Start to compare ids with the condition id
					i = 0;
					size = previousResults.size();
					while (i < size) {

						Identifiable identifiable = previousResults.get(i);
						Object newId = identifiable.getId();

						if (newId.equals(lastResultId)) {
							break;
						}

						i++;
					}

					// Truly not found - set result back to the initial value
					if (i == size) {
						// No match anywhere: drop the extra leading row so the page keeps the
						// plain offset view of pageSize + 1 rows.
						results.remove(0);
					} else {
						queryData.setMaxResults(pageSize);
						// Resumes right after the matched row, so the page starts just past the
						// client's last seen result.
						queryData.setFirstResult(newOffset + i + 1);
						results = queryData.getResultList();
					}

				} else {
					queryData.setMaxResults(pageSize);
					queryData.setFirstResult(offset + lastFoundIndex + 1);
					results = queryData.getResultList();
				}

			}

			result.setResults(results);
		}

		return result;
	}

}

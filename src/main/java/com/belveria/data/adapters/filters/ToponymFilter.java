/*
 * Geocodes a typed query and hands the matching toponyms to an adapter. performFiltering builds a
 * geocoder, converts its results to Toponym objects and stores them with their count.
 * publishResults then gives that list to the adapter passed at construction and asks it to
 * refresh.
 */
package com.belveria.data.adapters.filters;

import android.widget.Filter;

import com.fenvelin.libs.geocoding.Geocoder;
import com.fenvelin.libs.geocoding.GeocoderProviderGoogleAndroid;
import com.fenvelin.libs.geocoding.GeocoderProviderOSM;
import com.fenvelin.libs.geocoding.GeocodingResult;
import com.belveria.data.Toponym;
import com.belveria.data.converters.ToponymConverter;

import java.util.ArrayList;

@Deprecated
public class ToponymFilter extends Filter
{
	FilterableBaseAdapter mFilterable;
	
	public ToponymFilter(FilterableBaseAdapter aFilterable)
	{
		mFilterable = aFilterable;
	}

	@Override
	protected FilterResults performFiltering(CharSequence aQuery)
	{
		FilterResults filterResults= new FilterResults();
		 
		// A new geocoder is built on every query, with the Google Android provider added before
		// the OSM one.
		Geocoder geocoder = new Geocoder()
			.addProvider(new GeocoderProviderGoogleAndroid())
			.addProvider(new GeocoderProviderOSM());
		// The query is converted to a String, so any CharSequence can be used.
		ArrayList<GeocodingResult> results = geocoder.geocode(aQuery == null ? null : aQuery.toString());
		// The cast assumes the converter returns an ArrayList of Toponym, and the count is read
		// from its size.
		ArrayList<Toponym> topos= (ArrayList<Toponym>) (new ToponymConverter().convert(results));
		
		filterResults.values = topos;
		filterResults.count = topos.size();
		return filterResults;
	}

	@Override
	protected void publishResults(CharSequence aQuery, FilterResults aResults)
	{
		// The list is handed over before the refresh call, so the adapter redraws with the new
		// data.
		mFilterable.publishResults((ArrayList<?>) aResults.values);
		mFilterable.notifyDataSetChanged();
	}
	
	
}

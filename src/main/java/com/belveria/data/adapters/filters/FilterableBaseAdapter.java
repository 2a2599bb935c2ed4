/*
 * Adapter contract used by filters: a filter passes its result list to publishResults, then calls
 * notifyDataSetChanged so the view refreshes.
 */
package com.belveria.data.adapters.filters;

import android.widget.Filterable;

import java.util.ArrayList;

public interface FilterableBaseAdapter extends Filterable
{	
	public void notifyDataSetChanged();
	public void publishResults(ArrayList<?> list);
}

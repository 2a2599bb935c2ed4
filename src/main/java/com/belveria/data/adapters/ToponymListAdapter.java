/*
 * Deprecated list of toponym suggestions that ToponymFilter fills. getFilter gives it a filter
 * bound to this adapter, and publishResults replaces the list and refreshes it. getView shows a
 * fixed hint row while the list is empty.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.belveria.data.Toponym;
import com.belveria.data.adapters.filters.FilterableBaseAdapter;
import com.belveria.data.adapters.filters.ToponymFilter;

import java.util.ArrayList;

@Deprecated
public class ToponymListAdapter extends BaseAdapter implements FilterableBaseAdapter {
    private ArrayList<Toponym> mToponyms;
    private Context mContext;
    
	public ToponymListAdapter(Context c) {
		mToponyms = new ArrayList<>();
		mContext = c;
	}

	@Override
	public int getCount() {
		// publishResults stores whatever the filter passes, so the list may be null here.
		return mToponyms == null ? 0 : mToponyms.size();
	}

	@Override
	public Object getItem(int pos) {
		if(mToponyms.size() == 0)
			return null;
		return mToponyms.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View v = convertView;

		// Both branches inflate a new view and ignore convertView, since the hint row and the name
		// row use different layouts.
		if(mToponyms.size() == 0) {
			v = LayoutInflater.from(mContext).inflate(R.layout.item_toponym_hint, null);
            TextView txtName = (TextView)v.findViewById(com.fenvelin.universal.R.id.txtName);
            txtName.setText("Tapez par exemple un mot, un lieu, un code postal.");
		} else {

			Toponym to = (Toponym) getItem(pos);

			v = LayoutInflater.from(mContext).inflate(R.layout.item_toponym, null);

			TextView txtName = (TextView) v.findViewById(com.fenvelin.universal.R.id.txtName);

			txtName.setText(to.getName());
		}

		return v;
	}

	@Override
	public Filter getFilter() {
		return new ToponymFilter(this);
	}
	
	@Override
	public void publishResults(ArrayList results) {
		// Replaces the list reference, so later changes to that list by the filter show up in this
		// adapter.
		mToponyms = (ArrayList<Toponym>) results;
		notifyDataSetChanged();
	}

}

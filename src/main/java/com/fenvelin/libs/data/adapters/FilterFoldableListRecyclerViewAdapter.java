/*
 * Shows a RecyclerView list of filter criteria in which each row folds open to show that
 * criterion's own editing view. A list of booleans, one per criterion in the same order, holds
 * each row's open state. It is seeded from each criterion's enabled flag and kept equal to it by
 * row taps and by disableAllFilters. Binding reads that state to set the switch and to show or
 * hide the details view, and it hides the switch for mandatory criteria. A tap on an optional row
 * flips the state, writes it back into the criterion and rebinds only that row.
 */
package com.fenvelin.libs.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.ui.catalog.R;

import java.util.ArrayList;
import java.util.List;

public class FilterFoldableListRecyclerViewAdapter extends RecyclerView.Adapter<FilterFoldableListRecyclerViewAdapter.ViewHolder> {

    private final Context mContext;
    private final List<FilterCriteriaElement> mCriterias;
    private final LayoutInflater mInflater;
    /**
     * Indexed by adapter position and filled once in the constructor, so the criteria list must
     * keep its size and order afterwards or a position will read the wrong entry or a missing one.
     */
    private ArrayList<Boolean> mExpanded = new ArrayList<>();

    public FilterFoldableListRecyclerViewAdapter(Context context, List<FilterCriteriaElement> criterias) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mCriterias = criterias;
        for (FilterCriteriaElement element : criterias) {
            mExpanded.add(element.isEnabled());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_filter, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Boolean isFilterEnabled = mExpanded.get(position);

        holder.switchFilter.setChecked(isFilterEnabled);
        // Stored so onClick knows which criterion this holder currently shows; it is refreshed on
        // every bind because holders are recycled.
        holder.position = position;

        FilterCriteriaElement filter = mCriterias.get(position);

        if (filter.isMandatory()) {
            holder.switchFilter.setVisibility(View.GONE);
        } else {
            holder.switchFilter.setVisibility(View.VISIBLE);
        }
        holder.txtName.setText(getFilterName(filter));
        // The criterion builds its details view on each bind, and setDetailsView moves it into
        // this row's frame.
        holder.setDetailsView(filter.buildFilterView(mContext));
        holder.details.setVisibility(isFilterEnabled ? View.VISIBLE : View.GONE);
    }

    private String getFilterName(FilterCriteriaElement filter) {
        return filter.getName();
    }

    @Override
    public int getItemCount() {
        return mCriterias.size();
    }

    public void disableAllFilters() {
        for (int i = 0 ; i < mCriterias.size() ; i++) {
            FilterCriteriaElement currentCriteria = mCriterias.get(i);
            // Mandatory criteria stay enabled; each changed row's open state is cleared too, and
            // the full rebind below redraws every row.
            if (currentCriteria.isEnabled() && !currentCriteria.isMandatory()) {
                currentCriteria.setEnabled(false);
                mExpanded.set(i, false);
            }
        }
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public int position;
        public LinearLayout llFilterItem;
        public TextView txtName;
        public Switch switchFilter;
        public View rootView;
        public View details;

        public ViewHolder(final View rootView) {
            super(rootView);
            this.rootView = rootView;

            llFilterItem = (LinearLayout) rootView.findViewById(R.id.llFilterItem);
            llFilterItem.setOnClickListener(this);

            txtName = (TextView) rootView.findViewById(R.id.txtName);
            switchFilter = (Switch) rootView.findViewById(R.id.switchFilter);
        }

        public void setDetailsView(View details) {
            FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.frame);
            frame.removeAllViews();
            // A View can have only one parent, so a details view still attached to another row's
            // frame is detached first; otherwise addView would throw IllegalStateException.
            if (details.getParent() != null) {
                ((FrameLayout)details.getParent()).removeView(details);
            }
            frame.addView(details);
            this.details = details;
        }

        @Override
        public void onClick(View v) {
            if (v == llFilterItem) {
                if (mCriterias.get(position).isMandatory()) {
                    return;
                }
                // Example: a closed optional row at position 2 becomes open, its criterion becomes
                // enabled, and the rebind checks the switch and shows the details.
                mExpanded.set(position, !mExpanded.get(position));
                mCriterias.get(position).setEnabled(mExpanded.get(position));
                notifyItemChanged(position);
            }
        }
    }

}

/*
 * Shows filter criteria as foldable rows in a RecyclerView, and each row's switch and details
 * panel follow a per-position flag in mExpanded. Tapping a row flips that flag, copies it into the
 * criterion with setEnabled and rebinds the row, so expanded and enabled change together.
 * disableAllFilters clears both for every non-mandatory criterion and redraws the list. Mandatory
 * criteria have their switch hidden and ignore taps.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.universal.R;

import java.util.ArrayList;
import java.util.List;

public class FilterFoldableListRecyclerViewAdapter extends RecyclerView.Adapter<FilterFoldableListRecyclerViewAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    private final Context mContext;
    private final List<FilterCriteriaElement> mCriterias;
    /**
     * Index-aligned with mCriterias and filled only in the constructor, so the criteria list must
     * keep its size and order afterwards.
     */
    private ArrayList<Boolean> mExpanded = new ArrayList<>();

    public FilterFoldableListRecyclerViewAdapter(Context context, List<FilterCriteriaElement> criterias) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mCriterias = criterias;
        // An enabled filter starts unfolded.
        for (FilterCriteriaElement crit:mCriterias) mExpanded.add(crit.isEnabled());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_filter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        boolean expanded = mExpanded.get(position);
        holder.switchFilter.setChecked(expanded);
        // Stored so onClick knows which entry to toggle; it is refreshed on every bind because
        // holders are reused for other positions.
        holder.position = position;
        FilterCriteriaElement filterCriteria = mCriterias.get(position);
        if (filterCriteria.isMandatory()) holder.switchFilter.setVisibility(View.GONE);
        else holder.switchFilter.setVisibility(View.VISIBLE);
        holder.txtName.setText(getFilterName(filterCriteria));
        // The details view comes from the criterion on each bind and is moved into this row's
        // frame.
        holder.setDetailsView(filterCriteria.buildFilterView(mContext));
        holder.details.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    private String getFilterName(FilterCriteriaElement filterCriteria) {
        return filterCriteria.getName();
    }

    @Override
    public int getItemCount() {
        return mCriterias.size();
    }

    public void disableAllFilters () {
        for (int i = 0; i<mCriterias.size(); i++) {
            FilterCriteriaElement filterCriteria = mCriterias.get(i);
            // Mandatory criteria stay enabled, and already-disabled ones need no change.
            if (filterCriteria.isEnabled() && !filterCriteria.isMandatory()) {
                filterCriteria.setEnabled(false);
                mExpanded.set(i, false);
            }
        }
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View rootView;
        public LinearLayout llFilterItem;
        public TextView txtName;
        public Switch switchFilter;
        public int position;
        public View details;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            llFilterItem = (LinearLayout)view.findViewById(R.id.llFilterItem);
            llFilterItem.setOnClickListener(this);
            txtName = (TextView) view.findViewById(R.id.txtName);
            switchFilter = (Switch) view.findViewById(R.id.switchFilter);
        }

        public void setDetailsView (View view) {
            FrameLayout frame = (FrameLayout)rootView.findViewById(R.id.frame);
            frame.removeAllViews();
            // A view has only one parent at a time, so a details view still attached elsewhere is
            // detached first; the cast requires that earlier parent to be a FrameLayout.
            if (view.getParent() != null)((FrameLayout) view.getParent()).removeView(view);
            frame.addView(view);
            details = view;
        }

        @Override
        public void onClick(View view) {
            if (view == llFilterItem) {
                // On ne peut pas désactiver un filtre obligatoire.
                if (mCriterias.get(position).isMandatory()) return;
                // Example: a row at position 2 that starts enabled holds true; a tap stores false,
                // disables the criterion, and the rebind unchecks the switch and hides the
                // details.
                mExpanded.set(position, !mExpanded.get(position));
                mCriterias.get(position).setEnabled(mExpanded.get(position));
                notifyItemChanged(position);
            }
        }
    }
}

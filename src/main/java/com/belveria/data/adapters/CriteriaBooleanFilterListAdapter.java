/*
 * Lists boolean criteria with a three-state switch per row: unset, on or off. Each criterion's
 * state lives in an insertion-ordered map copied from the caller, so a row's position is the
 * criterion's rank in that map's iteration order. A switch change becomes a CriteriaState, with
 * enabled false for null or enabled true and checked set to the value, and is stored through
 * setState, which redraws the list and notifies the listener. getView reads the stored state back
 * to set each switch, so the map and the switches stay in step.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.ui.views.BooleanCriteriaSwitchView;
import com.belveria.data.CriteriaBoolean;
import com.belveria.data.filters.CriteriaState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class CriteriaBooleanFilterListAdapter extends BaseAdapter {

    private LinkedHashMap<CriteriaBoolean, CriteriaState> mCriterias;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private OnStateChangeListener mStateChangeListener;

    public CriteriaBooleanFilterListAdapter(Context context, Map<CriteriaBoolean, CriteriaState> criterias) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        // LinkedHashMap keeps the caller's entry order, which getItem relies on to turn positions
        // into criteria. Only the map is copied; the CriteriaState objects are the caller's own.
        mCriterias = new LinkedHashMap<>();
        for(Map.Entry<CriteriaBoolean, CriteriaState> entry : criterias.entrySet()) {
            mCriterias.put(entry.getKey(), entry.getValue());
        }
    }

    public void setOnStateChanged(OnStateChangeListener listener) {
        mStateChangeListener = listener;
    }

    @Override
    public int getCount() {
        return mCriterias.size();
    }

    @Override
    public Object getItem(int i) {
        // Copies every key into a list on each call, so a lookup costs time in proportion to the
        // number of criteria; position 2 returns the third key inserted.
        ArrayList<Object> objs = new ArrayList<>();
        objs.addAll(mCriterias.keySet());
        return objs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_criteria_boolean_filter, null);
        final CriteriaBoolean criteria = (CriteriaBoolean)getItem(position);
        BooleanCriteriaSwitchView osswitch = (BooleanCriteriaSwitchView)view.findViewById(R.id.osswitch);
        TextView txtName = (TextView)view.findViewById(android.R.id.text1);
        osswitch.setOnChoiceChangedListener(val -> {
            CriteriaState state = new CriteriaState(false, false);
            if(val == null) {
                state.enabled = false;
            } else {
                state.enabled = true;
                state.checked = val;
            }
            setState(position, state);

            if(mStateChangeListener != null)
                mStateChangeListener.onStateChange();

        });
        txtName.setText(criteria.getName());
        // A disabled state puts the switch in its null (unset) position even if checked is true.
        if(mCriterias.get(criteria).enabled) {
            osswitch.setChecked(mCriterias.get(criteria).checked);
        } else {
            osswitch.setChecked(null);
        }
        return view;
    }

    /**
     * Permet de changer / modifier un état existant
     */
    public void setState(int position, CriteriaState state) {
        final CriteriaBoolean criteria = (CriteriaBoolean) getItem(position);
        // Putting a value under an existing key replaces it without moving the key in the
        // iteration order, so positions stay stable.
        mCriterias.put(criteria, state);
        notifyDataSetChanged();

        if(mStateChangeListener != null)
            mStateChangeListener.onStateChange();
    }

    public CriteriaState getState(int position) {
        final CriteriaBoolean criteria = (CriteriaBoolean)getItem(position);
        return mCriterias.get(criteria);
    }

    public interface OnStateChangeListener {
        void onStateChange();
    }
}

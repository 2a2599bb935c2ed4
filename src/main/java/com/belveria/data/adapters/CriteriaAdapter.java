/*
 * Shows a list of Criteria; each row's view is built by CriteriaViewBuilder from the criterion at
 * that position.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belveria.data.Criteria;
import com.belveria.ui.views.CriteriaViewBuilder;

import java.util.ArrayList;

public class CriteriaAdapter extends BaseAdapter {

    private ArrayList<Criteria> mCriteria;
    private Context mContext;
    private CriteriaViewBuilder mViewBuilder;

    public CriteriaAdapter(Context context, ArrayList<Criteria> criterias) {
        mContext = context;
        // Keeps the caller's list itself, not a copy, so changes the caller makes appear after
        // notifyDataSetChanged.
        mCriteria = criterias;
        mViewBuilder = new CriteriaViewBuilder();
    }

    @Override
    public int getCount() {
        return mCriteria.size();
    }

    @Override
    public Object getItem(int position) {
        return mCriteria.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Criteria criteria = (Criteria)getItem(position);

        //On reconstruit la vue pour le critere de cette position, meme si une convertView est disponible
        convertView = mViewBuilder.buildView(mContext, criteria);

        return convertView;
    }
}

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
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Criteria criteria = (Criteria)getItem(position);

        //On reconstruit la vue si on n'a pas de convertView disponible
        if(convertView == null) {
            // A recycled convertView is returned as is, without rebuilding it for this position's
            // criteria, so a reused row keeps the view built for another criteria.
            convertView = mViewBuilder.buildView(mContext, criteria);
        }

        return convertView;
    }
}

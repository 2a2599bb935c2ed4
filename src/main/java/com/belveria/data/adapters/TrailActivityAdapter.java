package com.belveria.data.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DurationFormatter;
import com.belveria.data.TrailActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists a trail's activities, one row each, with a category icon loaded by Picasso, the category
 * name, a difficulty label and a duration. The list passed to the constructor is kept and read
 * directly.
 */
public class TrailActivityAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<TrailActivity> mActivites;

    public TrailActivityAdapter(Context c, ArrayList<TrailActivity> activities) {
        mContext = c;
        mActivites = activities;
    }

    @Override
    public int getCount() {
        return mActivites.size();
    }

    @Override
    public Object getItem(int pos) {
        return mActivites.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        TrailActivity activity = (TrailActivity)getItem(pos);
        View v = convertView;

        // Reused rows are refreshed field by field below.
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_activity, null);
        }

        final ImageView imgActivityIcon = (ImageView)v.findViewById(R.id.imgActivityIcon);
        LinearLayout llDuration = (LinearLayout) v.findViewById(R.id.llDuration);
        TextView txtActivityName = (TextView) v.findViewById(R.id.txtActivityName);
        TextView txtDifficulty = (TextView) v.findViewById(R.id.txtDifficulty);
        TextView txtDuration = (TextView) v.findViewById(R.id.txtDuration);

        // Image
        Picasso.with(mContext).load(Uri.parse(activity.getCategory().getIconUrl())).into(imgActivityIcon);

        // Name
        txtActivityName.setText(activity.getCategory().getName());

        // Difficulty runs from 0 to 4; any other value is shown as unknown.
        switch (activity.getDifficulty()) {
            case 0:
                txtDifficulty.setText(App.getGlobalResources().getString(R.string.veasy));
                break;
            case 1:
                txtDifficulty.setText(App.getGlobalResources().getString(R.string.easy));
                break;
            case 2:
                txtDifficulty.setText(App.getGlobalResources().getString(R.string.average));
                break;
            case 3:
                txtDifficulty.setText(App.getGlobalResources().getString(R.string.hard));
                break;
            case 4:
                txtDifficulty.setText(App.getGlobalResources().getString(R.string.vhard));
                break;
            default:
                txtDifficulty.setText(App.getGlobalResources().getString(R.string.unknown));
        }

        // Duration
        if(activity.getDuration() >= 0) {
            // Duration is multiplied by 60 before formatting, e.g. 90 becomes 5400. A negative
            // duration hides the whole duration row.
            txtDuration.setText(new DurationFormatter(6, Locale.getDefault()).format(activity.getDuration() * 60));
            llDuration.setVisibility(View.VISIBLE);
        } else
            llDuration.setVisibility(View.GONE);

        return v;
    }
}

/*
 * Shows a list of action labels as rows built from item_action, each with a matching icon. A row's
 * icon is chosen by comparing its label text with the public ACTION_ constants, so callers must
 * build the action list from those constants. Any other label shows its text with no icon, and the
 * delete action is drawn in red.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;

import java.util.List;

public class ActionListAdapter extends BaseAdapter implements ListAdapter
{
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    /**
     * Each constant is the localized label, read from the app-wide resources when the class is
     * first loaded, so the matching in getView compares display text in the current language.
     */
    public static final String ACTION_ADD_FAVORITE = App.getGlobalResources().getString(R.string.word_add_to_favs);
    public static final String ACTION_REMOVE_FAVORITE = App.getGlobalResources().getString(R.string.word_remove_from_favs);
    public static final String ACTION_ADD_TO_LIST = App.getGlobalResources().getString(R.string.word_add_to_list);
    public static final String ACTION_REMOVE_FROM_LIST = App.getGlobalResources().getString(R.string.word_remove_from_list);
    public static final String ACTION_DELETE = App.getGlobalResources().getString(R.string.delete);
    public static final String ACTION_DELETE_FROM_DEVICE = App.getGlobalResources().getString(R.string.delete_from_device);

    private List<String> mActions;

    public ActionListAdapter(Context context, List<String> actions) {
        mContext = context;
        mActions = actions;

        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mActions.size();
    }

    @Override
    public Object getItem(int i) {
        return mActions.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not stay tied to an action if the list
        // changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused as is, so the steps below reset text color, tint and icon
        // visibility; otherwise state from an earlier row, such as the red delete styling, would
        // carry over.
        if(view == null) {
            view = mLayoutInflater.inflate(R.layout.item_action, null);
        }

        String action = (String)getItem(i);

        TextView txtName = view.findViewById(com.fenvelin.universal.R.id.txtName);
        ImageView imgIcon = view.findViewById(R.id.imgIcon);

        txtName.setText(action);
        txtName.setTextColor(Color.BLACK);

        imgIcon.setColorFilter(Color.BLACK);
        imgIcon.setVisibility(View.VISIBLE);
        // The first equal constant wins, and unmatched labels fall through to the final branch,
        // which hides the icon.
        if(action.equals(ACTION_ADD_FAVORITE))
            imgIcon.setImageResource(R.drawable.ic_favorite_border_white_24dp);
        else if(action.equals(ACTION_REMOVE_FAVORITE))
            imgIcon.setImageResource(R.drawable.ic_favorite_white_24dp);
        else if(action.equals(ACTION_ADD_TO_LIST))
            imgIcon.setImageResource(R.drawable.ic_playlist_add_white_24dp);
        else if(action.equals(ACTION_REMOVE_FROM_LIST))
            imgIcon.setImageResource(R.drawable.ic_playlist_remove_white_24dp);
        else if(action.equals(ACTION_DELETE_FROM_DEVICE))
            imgIcon.setImageResource(R.drawable.ic_no_smartphone_black_24dp);
        else if(action.equals(ACTION_DELETE)) {
            imgIcon.setImageResource(R.drawable.ic_delete_white_24dp);
            imgIcon.setColorFilter(Color.RED);
            txtName.setTextColor(Color.RED);
        }
        else {
            imgIcon.setVisibility(View.GONE);
        }

        return view;
    }
}

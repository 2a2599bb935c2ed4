/*
 * Shows categories in a list, puts a check mark next to the one whose ID matches the stored
 * default-category preference, and handles taps on rows. getView works out the checked row again
 * from that preference each time a row is drawn. onItemClick moves the check between visible rows
 * and reports the tapped category's ID to the listener.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.prefs.GLVPreferenceManager;
import com.belveria.data.Category;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CategoryListSelectableAdapter extends ArrayAdapter<Category> implements AdapterView.OnItemClickListener {
    private List<Category> items;
    /**
     * Index of the checked row. It stays 0 until getView draws the row matching the preference, so
     * until then getSelectedCategoryId returns the first category's ID.
     */
    private int selectedIndex;

    public interface CategoryListSelectableAdapterListener {
        void categorySelected(int categoryType);
    }

    private CategoryListSelectableAdapterListener listener;

    public CategoryListSelectableAdapter(Context context, int resourceId, List<Category> items){
        super(context, resourceId, items);
        // Rows and ids are read from this copy, since getItem is overridden to use it.
        this.items = new ArrayList<>(items);
    }

    public void setListener(CategoryListSelectableAdapterListener listener) {
        this.listener = listener;
    }

    public int getSelectedCategoryId(){
        return items.get(selectedIndex).getID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = App.getApplication();
        // A new row is inflated with the application context on every call; convertView is not
        // reused.
        convertView = LayoutInflater.from(context).inflate(R.layout.item_fitness_activity, null);

        GLVPreferenceManager prefs = App.getPreferences();
        Category item = items.get(position);

        TextView activityName = (TextView) convertView.findViewById(R.id.activityName);
        ImageView activityImage = (ImageView) convertView.findViewById(R.id.activityImage);

        activityName.setText(getItem(position).getName());
        Picasso.with(getContext()).load(Uri.parse(getItem(position).getIconUrl())).into(activityImage);

        ImageView checkedActivity = (ImageView) convertView.findViewById(R.id.checkedActivity);
        checkedActivity.setImageResource(R.drawable.ic_check_coloured_20dp);

        // The check is taken from the preference on each draw. A tapped row therefore stays
        // checked after it is redrawn only if the listener stores the new ID under this key.
        if (item.getID() == prefs.getInt("app.record.defaultCategoryTypeId", 900)) {
            checkedActivity.setVisibility(View.VISIBLE);
            selectedIndex = position;
        }
        else
            checkedActivity.setVisibility(View.INVISIBLE);

        return convertView;
    }

    @Override
    public Category getItem(int i) {
        // A position equal to the list size yields null instead of an exception; larger positions
        // still throw.
        if (i == items.size())
            return null;

        return items.get(i);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null)
            listener.categorySelected(items.get(position).getID());

        //Change the checked setting
        View previousRow = parent.getChildAt(selectedIndex - parent.getFirstVisiblePosition());
        if (previousRow != null)
            previousRow.findViewById(R.id.checkedActivity).setVisibility(View.INVISIBLE);
        ImageView checkedActivity = (ImageView) view.findViewById(R.id.checkedActivity);
        checkedActivity.setVisibility(View.VISIBLE);
        selectedIndex = position;
    }
}

/*
 * Presents six difficulty labels as a multi-select spinner. Each drop-down row is a checkbox drawn
 * from the matching flag in mChecked, while the closed spinner shows only how many flags are set,
 * through a formatted count string. The labels are read from application resources once, when the
 * class is initialized, so they follow the language active at that moment.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.math.Range;

@Deprecated
public class DifficultySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The index order sets the difficulty order, from the unknown label at 0 to vhard at 5, and
     * mChecked uses the same indices.
     */
    private static final String[] DIFFICULTIES = new String[]{App.getGlobalResources().getString(R.string.unknown),
            App.getGlobalResources().getString(R.string.veasy),
            App.getGlobalResources().getString(R.string.easy),
            App.getGlobalResources().getString(R.string.average),
            App.getGlobalResources().getString(R.string.hard),
            App.getGlobalResources().getString(R.string.vhard)
    };

    /**
     * Holds six flags, one for each of the six labels in DIFFICULTIES; getCount shows all of
     * them.
     */
    private Boolean[] mChecked = new Boolean[]{false,false,false,false,false,false};

    public DifficultySpinnerAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public View getDropDownView(final int position, View convertView, ViewGroup parent)
    {
        final View thisView = mInflater.inflate(com.fenvelin.libs.ui.R.layout.item_checkable_list_item, null);
        Boolean checked = mChecked[position];

        final CheckBox checkBox = (CheckBox) thisView.findViewById(com.fenvelin.libs.ui.R.id.chk);
        checkBox.setText(DIFFICULTIES[position]+"");

        // Because the checkbox is neither focusable nor clickable, the row receives the touches
        // instead of the box.
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        checkBox.setClickable(false);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChecked[position] = checkBox.isChecked();
                notifyDataSetChanged();
            }
        });

        if(mChecked[position])
            checkBox.setChecked(true);
        else
            checkBox.setChecked(false);

        // Returns the CheckBox found inside the inflated row, not the row's root view.
        return checkBox;
    }

    public Object getItem(int i) {
        return DIFFICULTIES[i];
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View view, ViewGroup viewGroup)
    {
        TextView textView = (TextView)mInflater.inflate(android.R.layout.simple_list_item_1, null);
        // Counts the set flags for the summary; flags true at indices 1 and 3 give a count of 2,
        // which becomes the format argument of word_count_selected.
        int count = 0;
        for(int j = 0 ; j < mChecked.length; j++)
            if(mChecked[j]) count++;
        textView.setText(App.getGlobalResources().getString(R.string.word_count_selected, count));
        return textView;
    }

    public int getCount() {
        return DIFFICULTIES.length;
    }

    public boolean isEmpty()
    {
        // Always reports non-empty, matching the fixed six-label list.
        return false;
    }

    public Range getRange()
    {
        //TODO: CODE ME
        return new Range(0,2);
    }

    public void setRange(Range newRange)
    {
        notifyDataSetChanged();
    }
}

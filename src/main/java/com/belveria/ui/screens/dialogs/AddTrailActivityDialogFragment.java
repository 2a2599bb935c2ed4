/*
 * Lets the user pick a category from the database's "trails" list and hands the hosting activity a
 * new TrailActivity built for that category. Callers create it with newInstance and then call
 * show, which requires the activity to implement OnTrailActivityChosenListener. onCreateDialog
 * reads the tag argument and builds an AlertDialog around getContentView's list and search field.
 * The search text filters the adapter as it changes. A tap wraps the chosen Category via
 * buildTrailActivityForCategory, reports it and dismisses. Cancel dismisses without any callback.
 */
package com.belveria.ui.screens.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.dialogs.ActivityDialogListener;
import com.fenvelin.libs.util.dialogs.GLVDialog;
import com.fenvelin.belveria.entities.Categories;
import com.belveria.data.Category;
import com.belveria.data.TrailActivity;
import com.belveria.data.adapters.CategoryChooserRecyclerViewAdapter;
import com.belveria.data.converters.CategoryConverter;
import com.belveria.data.db.DatabaseHelper;

import java.util.ArrayList;

public class AddTrailActivityDialogFragment extends DialogFragment implements GLVDialog {

    private TrailActivity mData;
    private int mTag;
    private int mPosition;

    /**
     * Reports 0 until onCreateDialog has read the tag argument.
     */
    @Override
    public int getDialogTag() {
        return mTag;
    }

    /**
     * The tag is kept in the fragment's arguments so it is still there after the framework
     * recreates the fragment; onCreateDialog copies it into mTag.
     */
    public static AddTrailActivityDialogFragment newInstance(int tag) {

        Bundle args = new Bundle();
        args.putInt("tag", tag);

        AddTrailActivityDialogFragment fragment = new AddTrailActivityDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Throws a RuntimeException unless the activity can receive the result. The fragment is always
     * added under the tag "dialog".
     */
    public void show(FragmentActivity activity) {
        if(!(activity instanceof OnTrailActivityChosenListener)) {
            throw new RuntimeException("The activity must implements OnTrailActivityChosenListener!");
        }
        show(activity.getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default fragment theme; the AlertDialog.Builder style below sets the
        // appearance.
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTag = getArguments().getInt("tag");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
        alertDialogBuilder.setTitle(R.string.word_choose_activity);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        alertDialogBuilder.setView(getContentView(getActivity()));
        return alertDialogBuilder.create();
    }

    private View getContentView(Context context) {
        // Inflated without a parent because setView attaches the view to the AlertDialog.
        final View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_add_trail_activity, null);
        final EditText edtSearch = rootView.findViewById(R.id.edtSearch);
        RecyclerView rcvList = rootView.findViewById(R.id.rcvActivities);

        // The category query runs synchronously on the thread that builds the dialog.
        ArrayList<Category> listItems = getFromDatabase();
        final CategoryChooserRecyclerViewAdapter adapter = new CategoryChooserRecyclerViewAdapter(context, listItems, 1);
        rcvList.setLayoutManager(new LinearLayoutManager(context));
        rcvList.setAdapter(adapter);

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null Editable is treated as an empty search pattern.
                String searchPattern = s == null ? "" : s.toString();
                adapter.applyFilter(searchPattern);
            }
        });

        adapter.setListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView.ViewHolder viewHolder) {
                // The tapped row's Category is read from the view holder's listObject.
                Category category = ((CategoryChooserRecyclerViewAdapter.ViewHolder)viewHolder).listObject;
                // The category is wrapped before reporting, so the activity receives a
                // TrailActivity rather than a bare Category.
                TrailActivity activity = buildTrailActivityForCategory(category);
                // The activity is reported with tag 0 rather than mTag. getActivity is rechecked
                // because the fragment may be detached, or hosted by another activity, when the
                // click arrives.
                if(getActivity() != null && getActivity() instanceof OnTrailActivityChosenListener) {
                    ((OnTrailActivityChosenListener)getActivity()).onTrailActivityChosen(AddTrailActivityDialogFragment.this, activity, 0);
                }
                // Dismisses whether or not a listener received the choice.
                dismiss();
            }

            @Override
            public void onItemLongClicked(RecyclerView.ViewHolder viewHolder) {

            }
        });


        return rootView;
    }

    /**
     * The new TrailActivity has the chosen category, a duration of 0L and a difficulty of -1;
     * other fields keep the values TrailActivity's constructor gives them.
     */
    private TrailActivity buildTrailActivityForCategory(Category category) {
        TrailActivity trailActivity = new TrailActivity();
        trailActivity.setCategory(category);
        trailActivity.setDuration(0L);
        trailActivity.setDifficulty(-1);
        return trailActivity;
    }

    private ArrayList<Category> getFromDatabase() {
        ArrayList<Categories> catList = DatabaseHelper.getDataDatabase().getCategories("trails");
        // The converted list is cast through a raw ArrayList, so its element type is unchecked at
        // this point.
        ArrayList<Category> result = (ArrayList) new CategoryConverter().convert(catList);
        return result;
    }

    @Override
    public Bundle getBundle() {
        // No Bundle accompanies this dialog; callers receive null.
        return null;
    }

    /**
     * Host activities implement this to receive the built TrailActivity, the dialog and the tag
     * passed by the click handler.
     */
    public interface OnTrailActivityChosenListener extends ActivityDialogListener {
        void onTrailActivityChosen(GLVDialog dialog, TrailActivity activity, int tag);
    }
}

/*
 * Shows a searchable list of categories loaded from the local database under the "pois" key and
 * reports the picked one to the hosting activity. Callers create it with newInstance and then call
 * show, which requires the activity to implement OnCategoryChosenListener. onCreateDialog reads
 * the tag argument and builds an AlertDialog whose body comes from getContentView. Typing in the
 * search field filters the adapter, and tapping a row calls onCategoryChosen and then dismisses.
 * Cancel dismisses without any callback.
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

public class AddCategoryDialogFragment extends DialogFragment implements GLVDialog {

    private TrailActivity mData;
    private int mTag;
    private int mPosition;

    /**
     * Returns 0 until onCreateDialog has copied the tag argument into mTag.
     */
    @Override
    public int getDialogTag() {
        return mTag;
    }

    /**
     * The tag is stored in the arguments Bundle, which the fragment framework keeps when it
     * recreates the fragment; onCreateDialog reads it back from there.
     */
    public static AddCategoryDialogFragment newInstance(int tag) {

        Bundle args = new Bundle();
        args.putInt("tag", tag);

        AddCategoryDialogFragment fragment = new AddCategoryDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Throws a RuntimeException when the activity cannot receive the choice. Every instance is
     * added under the same fragment tag, "dialog".
     */
    public void show(FragmentActivity activity) {
        if(!(activity instanceof OnCategoryChosenListener)) {
            throw new RuntimeException("The activity must implements OnCategoryChosenListener!");
        }
        show(activity.getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 leaves the fragment's theme at its default; the dialog's look comes from the
        // style passed to AlertDialog.Builder.
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTag = getArguments().getInt("tag");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
        alertDialogBuilder.setTitle(R.string.word_choose_category);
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
        // Shares its layout with the trail-activity chooser. It is inflated with a null parent
        // because AlertDialog attaches it through setView.
        final View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_add_trail_activity, null);
        final EditText edtSearch = rootView.findViewById(R.id.edtSearch);
        RecyclerView rcvList = rootView.findViewById(R.id.rcvActivities);

        // The database is read synchronously while the dialog is being built.
        ArrayList<Category> listItems = getFromDatabase();
        final CategoryChooserRecyclerViewAdapter adapter = new CategoryChooserRecyclerViewAdapter(context, listItems, 2);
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
                // A null Editable becomes an empty pattern, which is handed to applyFilter like
                // any other text.
                String searchPattern = s == null ? "" : s.toString();
                adapter.applyFilter(searchPattern);
            }
        });

        adapter.setListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView.ViewHolder viewHolder) {
                // The adapter's view holder carries the Category of the tapped row in listObject.
                Category category = ((CategoryChooserRecyclerViewAdapter.ViewHolder)viewHolder).listObject;
                // The choice is reported with tag 0, not mTag. The activity is checked again at
                // click time because getActivity can be null or a different type by then.
                if(getActivity() != null && getActivity() instanceof OnCategoryChosenListener) {
                    ((OnCategoryChosenListener)getActivity()).onCategoryChosen(AddCategoryDialogFragment.this, category, 0);
                }
                // Runs even when no listener was reached, so a tap always closes the dialog.
                dismiss();
            }

            @Override
            public void onItemLongClicked(RecyclerView.ViewHolder viewHolder) {

            }
        });


        return rootView;
    }

    private TrailActivity buildTrailActivityForCategory(Category category) {
        TrailActivity trailActivity = new TrailActivity();
        trailActivity.setCategory(category);
        trailActivity.setDuration(0L);
        trailActivity.setDifficulty(-1);
        return trailActivity;
    }

    private ArrayList<Category> getFromDatabase() {
        ArrayList<Categories> catList = DatabaseHelper.getDataDatabase().getCategories("pois");
        // The converter's result is cast through a raw ArrayList, so its element type is not
        // checked here.
        ArrayList<Category> result = (ArrayList) new CategoryConverter().convert(catList);
        return result;
    }

    @Override
    public Bundle getBundle() {
        // Callers get null; the dialog carries no extra data.
        return null;
    }

    /**
     * Implemented by the host activity, which receives the dialog, the chosen Category and the tag
     * given by the click handler.
     */
    public interface OnCategoryChosenListener extends ActivityDialogListener {
        void onCategoryChosen(GLVDialog dialog, Category category, int tag);
    }
}

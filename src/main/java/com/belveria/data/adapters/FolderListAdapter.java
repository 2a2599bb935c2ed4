/*
 * Lists folders for a manage screen and marks each one as added or not, depending on whether its
 * ID appears in the list passed as list2remove. The marks are computed once in the constructor
 * into mDataAdded, index-aligned with mData. getView and isAlreadyAdded read them to choose
 * between the add and remove icon and label.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.belveria.data.Folder;

import java.util.ArrayList;

public class FolderListAdapter extends BaseAdapter implements ListAdapter, QueryableAdapter {

    private Context mContext;
    private ArrayList<Folder> mData;
    /**
     * Not updated after construction, so the folder list must keep its order and size.
     */
    private ArrayList<Boolean> mDataAdded;
    private LayoutInflater mLayoutInflater;
    private boolean mDescending = false;
    private int mSelected;


    public FolderListAdapter(Context context, ArrayList<Folder> folders, ArrayList<Folder> list2remove) {
        mContext = context;
        mData = folders;
        mLayoutInflater = LayoutInflater.from(mContext);
        mDataAdded = new ArrayList<>();
        for (Folder folder:mData) {
            // Example: folders with IDs 4, 7 and 9, with list2remove holding ID 7, give flags
            // false, true, false.
            mDataAdded.add(hasFolder(folder,list2remove));
        }
    }

    private boolean hasFolder(Folder folder, ArrayList<Folder> list) {
        for (Folder folderFromList:list) {
            // Matching is by ID only, so a different Folder instance with the same ID still counts
            // as added.
            if (folder.getID() == folderFromList.getID()) return true;
        }
        return false;
    }

    public boolean isAlreadyAdded(int index) {
        return mDataAdded.get(index);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v;
        // Inflates only when there is no recycled row; every field is rewritten below, so nothing
        // from a previous folder remains.
        if (view == null) {
            v = mLayoutInflater.inflate(R.layout.item_folder_manage, null);
        } else {
            v = view;
        }
        Folder folder = (Folder)getItem(i);
        boolean added = mDataAdded.get(i);

        TextView txtName = v.findViewById(com.fenvelin.universal.R.id.txtName);
        TextView txtTrailsCount = v.findViewById(R.id.txtTrailsCount);
        TextView txtPlacesCount = v.findViewById(R.id.txtPlacesCount);
        ImageView imgFolderAction = v.findViewById(R.id.imgFolderAction);
        TextView txtFolderAction = v.findViewById(R.id.txtFolderAction);

        txtName.setText(folder.getName());
        // Concatenating with an empty string makes the count text; passing the int directly to
        // setText would be read as a string resource ID.
        txtTrailsCount.setText(""+folder.getTrailCount());
        txtPlacesCount.setText(""+folder.getPlaceCount());
        if (!added) {
            imgFolderAction.setImageResource(R.drawable.ic_playlist_add_white_24dp);
            txtFolderAction.setText(R.string.word_add_to_a_list);
        } else {
            imgFolderAction.setImageResource(R.drawable.ic_playlist_remove_white_24dp);
            txtFolderAction.setText(R.string.word_remove_from_list);
        }

        return v;
    }

    @Override
    public ArrayList getItems() {
        return mData;
    }

}

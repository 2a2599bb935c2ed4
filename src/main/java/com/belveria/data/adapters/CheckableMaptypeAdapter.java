/*
 * Lists map components, either MapType or MapLayer, each with a thumbnail, a name and a checkbox.
 * Which ones the user has selected is tracked in a Boolean list kept parallel to the component
 * list. Selection changes come from outside: a caller toggles a row with swapSelection or
 * preselects by name with addSelections, then reads the result with getSelectedMaps. Only
 * subscribed components can be selected, and unsubscribed ones are drawn dimmed with no checkbox.
 * The checkbox and the buy button are made non-focusable and non-clickable, so the row itself
 * receives touches.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.util.StringUtils;
import com.belveria.data.MapComponent;
import com.belveria.data.MapLayer;
import com.belveria.data.MapType;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Permet de sélectionner les Maptypes à charger.
 * Permet également de visualiser les MapLayers
 *
 */

public class CheckableMaptypeAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<MapComponent> mMaps;
    /**
     * One flag per entry of mMaps at the same index, all false at the start. The list is sized
     * once in the constructor, so mMaps must keep its length afterwards or getView and
     * getSelectedMaps go out of step.
     */
    private ArrayList<Boolean> mSelections;
    private MapAdapterListener mListener;

    public CheckableMaptypeAdapter(Context context, List<MapComponent> maps) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mMaps = maps;
        mSelections = new ArrayList<>();
        for(MapComponent c : mMaps)
            mSelections.add(false);
    }

    @Override
    public int getCount() {
        return mMaps.size();
    }

    public void setListener(MapAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the MapComponent at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View thisView = mInflater.inflate(R.layout.item_maptype_selectable, null);

        final MapComponent map = mMaps.get(position);
        
        TextView txtName =  (TextView)thisView.findViewById(com.fenvelin.universal.R.id.txtName);
        CheckBox ckbMap = (CheckBox)thisView.findViewById(R.id.ckbSelected);
        Button btnBuy = (Button)thisView.findViewById(R.id.btnBuy);

        ImageView img = (ImageView)thisView.findViewById(R.id.imgThumbnail);

        // With the checkbox unclickable, touches fall through to the list row rather than toggling
        // the box, which only mirrors mSelections.
        ckbMap.setFocusable(false);
        ckbMap.setFocusableInTouchMode(false);
        ckbMap.setClickable(false);

        btnBuy.setFocusable(false);
        btnBuy.setFocusableInTouchMode(false);
        btnBuy.setClickable(false);


        String thumbnailUrl;

        // Anything that is not a MapType is cast to MapLayer, so any other MapComponent subtype
        // would throw ClassCastException here.
        if(map instanceof MapType) {
            MapType type = (MapType) map;
            txtName.setText(type.getName());
            // Null thumbnail URLs become blank strings before being handed to Uri.parse.
            thumbnailUrl = StringUtils.nullToBlank(type.getThumbnailUrl());
        } else {
            MapLayer layer = (MapLayer)map;
            txtName.setText(layer.getName());
            thumbnailUrl = StringUtils.nullToBlank(layer.getThumbnailUrl());
        }

        //On charge l'image
        Picasso.with(mContext).load(Uri.parse(thumbnailUrl)).into(img);

        btnBuy.setVisibility(View.GONE);

        // Unsubscribed maps are shown at half opacity with the checkbox hidden, and the stored
        // checked state is applied only to subscribed ones.
        if(map.isSubscribed()) {
            ckbMap.setEnabled(true);
            txtName.setAlpha(1f);
            img.setAlpha(1f);
            ckbMap.setVisibility(View.VISIBLE);
            if(mSelections.get(position))
                ckbMap.setChecked(true);
            else
                ckbMap.setChecked(false);
        } else {
            ckbMap.setEnabled(false);
            txtName.setAlpha(.5f);
            img.setAlpha(.5f);
            ckbMap.setVisibility(View.GONE);
        }

        return thisView;
    }

    public void removeSelection(int position) {
        mSelections.set(position, false);
    }

    /**
     * Skips unsubscribed maps; since this is the only place a flag is set to true, selected
     * entries are always subscribed ones.
     */
    public void addSelection(int position) {
        MapComponent map = mMaps.get(position);
        //Si on a essayé de sélectionner un item qu'on n'a pas acheté
        if(map.isSubscribed())
            mSelections.set(position, true);
    }

    public List<MapComponent> getSelectedMaps() {
        ArrayList<MapComponent> selectedMaps = new ArrayList<>();
        for(int i = 0; i < mSelections.size(); i++) {
            if(mSelections.get(i))
                selectedMaps.add(mMaps.get(i));
        }
        return selectedMaps;
    }

    /**
     * A selected row is cleared, and an unselected row is selected only if it is subscribed. The
     * list redraws either way, even when an unsubscribed row stays unchanged.
     */
    public void swapSelection(int position) {

        if(mSelections.get(position))
            removeSelection(position);
        else
            addSelection(position);

        notifyDataSetChanged();
    }

    /**
     * Matches by name with equals, not by identity, so every entry in mMaps whose name equals a
     * given one is selected; two entries both named X both become selected. Unsubscribed matches
     * are skipped by addSelection, and no redraw is triggered here.
     */
    public void addSelections(List<MapComponent> list) {
        for(int i = 0; i < list.size(); i++) {
            for(int j = 0; j < mMaps.size(); j++) {
                if(mMaps.get(j).getName().equals(list.get(i).getName())) {
                    addSelection(j);
                }
            }
        }
    }
}

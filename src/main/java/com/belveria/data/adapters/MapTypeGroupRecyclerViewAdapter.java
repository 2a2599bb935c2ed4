/*
 * Shows map types under their group headers, with a radio button marking the selected map type.
 * The constructor flattens the list into mData, adding a group entry whenever the group id changes
 * from one map type to the next; adapter positions index mData directly, with no extra header row.
 * getItemViewType tells groups from map types, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills it, checking the radio against selectedMaptypeId. Listeners are
 * copied into each holder when it is created, so set them before any rows are created.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.libs.util.android.IntentUtils;
import com.belveria.data.MapComponentGroup;
import com.belveria.data.MapType;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;

public class MapTypeGroupRecyclerViewAdapter extends RecyclerView.Adapter<MapTypeGroupRecyclerViewAdapter.ViewHolder> {
    public static final int VIEW_TYPE_MAPTYPE = 0;
    public static final int VIEW_TYPE_MAPTYPE_GROUP = 1;


    /**
     * Flattened rows in which each MapComponentGroup is followed by its MapType entries; its size
     * equals getItemCount.
     */
    private ArrayList<Parcelable> mData;
    private Context mContext;
    private boolean mIsComplexMode;
    /**
     * Copied into each ViewHolder when it is built, so changing it later does not reach holders
     * that already exist.
     */
    private OnRecyclerViewItemClickListener mListener = null;
    private OnActionListener mActionListener = null;
    /**
     * Id of the map type whose radio is checked.
     */
    private String selectedMaptypeId = null;


    /**
     * Holds one row's widgets and routes clicks: a tap on the whole row goes to the item listener
     * and a tap on btnBuy to the action listener, each receiving this holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View viewGroup;
        public int position;
        public Parcelable listObject;

        public TextView txtName;
        public TextView txtCopyright;
        public LinearLayout llInfo;
        public TextView txtOnlineOnly;
        public ImageView imgThumbnail;
        public Button btnBuy;
        public RadioButton rdbSelected;

        private OnRecyclerViewItemClickListener mListener;
        private OnActionListener mActionListener;

        public ViewHolder(View v, MapTypeGroupRecyclerViewAdapter a) {
            super(v);
            viewGroup = v;
            (viewGroup).setOnClickListener(this);
            this.mListener = a.mListener;
            this.mActionListener = a.mActionListener;

            imgThumbnail = v.findViewById(R.id.imgThumbnail);

            txtName = v.findViewById(R.id.tvName);
            txtCopyright = v.findViewById(R.id.txtCopyright);

            txtOnlineOnly = v.findViewById(R.id.txtOnlineOnly);
            llInfo = v.findViewById(R.id.llInfo);
            btnBuy = v.findViewById(R.id.btnBuy);
            // btnBuy is used without a null check, so both layouts must contain it.
            btnBuy.setOnClickListener(this);

            this.rdbSelected = v.findViewById(R.id.rdbSelected);
            // The radio only displays state; making it non-clickable and non-focusable lets taps
            // reach the row's own listener.
            if(rdbSelected != null) {
                rdbSelected.setFocusable(false);
                rdbSelected.setFocusableInTouchMode(false);
                rdbSelected.setClickable(false);
            }

        }
        @Override
        public void onClick(View view) {
            if(view == viewGroup) {
                if (mListener != null) {
                    mListener.onItemClicked(this);
                }
            } else if (view == btnBuy){
                if(mActionListener != null){
                    mActionListener.onBuy(this);
                }
            }
        }
    }

    public static class GroupViewHolder extends ViewHolder {

        public View viewGroup;
        public TextView txtExpires;

        public GroupViewHolder(View v, MapTypeGroupRecyclerViewAdapter a){
            super(v, a);
            // Adds the expiry line shown under a group header.
            this.txtExpires = v.findViewById(R.id.tvExpires);
        }

    }


    public MapTypeGroupRecyclerViewAdapter(Context context, ArrayList<MapType> data) {
        mContext = context;
        // Grouping happens once here; later changes to the passed list are not reflected.
        mData = groupItems(data);
    }


    /**
     * Adds a group entry before each run of consecutive map types that share a group id. Input
     * should be sorted by group, because groups A, B, A yield A, a1, B, b1, A, a2, with A listed
     * twice. An empty list gives an empty result.
     */
    private ArrayList<Parcelable> groupItems(ArrayList<MapType> data){
        ArrayList<Parcelable> result = new ArrayList<Parcelable>();

        MapComponentGroup currentGroup = null;

        for(int i = 0; i< data.size(); i++){
            MapType maptype = data.get(i);
            if(currentGroup == null || !currentGroup.getGroupId().equals(maptype.getGroup().getGroupId())){
                //This is a new group
                currentGroup = maptype.getGroup();
                result.add(currentGroup);
            }
            result.add(maptype);
        }


        return  result;
    }

    public void setListener(OnRecyclerViewItemClickListener listener) {
        mListener = listener;
    }

    public void setActionListener(OnActionListener listener) {
        mActionListener = listener;
    }

    public Context getContext(){
        return mContext;
    }

    @Override
    public int getItemViewType(int position)
    {
        // No offset here: position 0 is mData[0], a group entry whenever the list is not empty.
        Parcelable element = mData.get(position);
        if(element instanceof MapComponentGroup ) return VIEW_TYPE_MAPTYPE_GROUP;
        return VIEW_TYPE_MAPTYPE;
    }

    // Create new views (invoked by the layout manager)

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
// create a new view
        View view;
        if(viewType == VIEW_TYPE_MAPTYPE_GROUP) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_maptype_group, parent, false);
            return new GroupViewHolder(view, this);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_maptype, parent, false);
            return new ViewHolder(view, this);
        }


    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        Parcelable element = mData.get(position);

        if (element instanceof MapType){

            final MapType maptype = (MapType) element;

            String thumbnail = StringUtils.nullToBlank(maptype.getThumbnailUrl());
            // The thumbnail is loaded for every map type and never hidden, unlike in the layer
            // adapter.
            Picasso.with(mContext).load(Uri.parse(thumbnail)).into(holder.imgThumbnail);
            holder.txtName.setText(maptype.getName());
            holder.txtCopyright.setText(android.text.Html.fromHtml("<u>" + maptype.getCopyright() + "</u>"));
            holder.txtCopyright.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(maptype.getCopyrightUrl() != null && maptype.getCopyrightUrl().startsWith("http")){
                        IntentUtils.sendBrowserIntent(getContext(), maptype.getCopyrightUrl());
                    }
                }
            });


            // Subscribed map types are fully opaque, enabled and show their radio; others dim both
            // thumbnail and text to half alpha, are disabled and lose the radio. btnBuy stays
            // hidden on map type rows either way.
            if(maptype.isSubscribed()){
                holder.imgThumbnail.setAlpha(1.0F);
                holder.llInfo.setAlpha(1.0F);
                holder.viewGroup.setEnabled(true);
                // Checked only when this map type's id equals the selected id.
                holder.rdbSelected.setChecked(maptype.getMaptypeId().equals(StringUtils.nullToBlank(selectedMaptypeId)));
                holder.rdbSelected.setEnabled(true);
                holder.rdbSelected.setVisibility(View.VISIBLE);
                holder.btnBuy.setVisibility(View.GONE);
            } else {
                holder.imgThumbnail.setAlpha(0.5f);
                holder.llInfo.setAlpha(0.5f);
                holder.viewGroup.setEnabled(false);
                holder.rdbSelected.setChecked(false);
                holder.rdbSelected.setEnabled(false);
                holder.rdbSelected.setVisibility(View.GONE);
                holder.btnBuy.setVisibility(View.GONE);


            }


            // GONE, so the label's space collapses when the map type is downloadable.
            if(maptype.isDownloadable()) holder.txtOnlineOnly.setVisibility(View.GONE);
            else holder.txtOnlineOnly.setVisibility(View.VISIBLE);


            holder.listObject = maptype;
            // Listeners read listObject and position from the holder to identify the tapped row.
            holder.position = position;
        }else { //("VIEW_TYPE_MAPTYPE_GROUP")
            final MapComponentGroup group = (MapComponentGroup) element;
            ((GroupViewHolder) holder).txtName.setText(group.getName());
            // A subscribed, non-renewing group with a date shows its short-format expiry date; a
            // subscribed auto-renewing group shows the auto-renew label; any other group hides the
            // line.
            if(group.isSubscribed() && group.getExpirationDate() != null && !group.isAutoRenew()) {
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                ((GroupViewHolder) holder).txtExpires.setText(mContext.getString(R.string.word_subscription_remaining_time, df.format(group.getExpirationDate().getTime())));
                ((GroupViewHolder) holder).txtExpires.setVisibility(View.VISIBLE);
            } else {
                if(group.isSubscribed() && group.isAutoRenew()){
                    ((GroupViewHolder) holder).txtExpires.setText(R.string.word_autorenew);
                    ((GroupViewHolder) holder).txtExpires.setVisibility(View.VISIBLE);
                } else {
                    ((GroupViewHolder) holder).txtExpires.setVisibility(View.GONE);
                }

            }

            // Subscribed groups get the accent background; unsubscribed ones turn gray and show
            // btnBuy only when an account exists.
            if(group.isSubscribed()){
                ((GroupViewHolder) holder).btnBuy.setVisibility(View.GONE);
                ((GroupViewHolder) holder).llInfo.setBackgroundColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            } else {
                if(GLVSityAccountDataManager.instance().hasAccount()) {
                    ((GroupViewHolder) holder).btnBuy.setVisibility(View.VISIBLE);
                } else {
                    ((GroupViewHolder) holder).btnBuy.setVisibility(View.GONE);
                }
                ((GroupViewHolder) holder).llInfo.setBackgroundColor(Color.GRAY);
            }

            holder.listObject = group;
            // -1 marks a group row, as opposed to the real positions stored for map type rows.
            holder.position = -1;
        }

    }

    @Override
    public int getItemCount() {
        // No extra rows, so an empty list shows nothing.
        return mData.size();
    }

    /**
     * Does not notify the adapter; the radio buttons change only when rows are bound again.
     */
    public void setSelectedMaptypeId(String maptypeId) {
        this.selectedMaptypeId = maptypeId;
    }

    /**
     * Receives btnBuy taps, which are possible only on group rows, so holder.listObject is the
     * group to buy.
     */
    public interface OnActionListener {
        void onBuy(ViewHolder holder);

    }

}

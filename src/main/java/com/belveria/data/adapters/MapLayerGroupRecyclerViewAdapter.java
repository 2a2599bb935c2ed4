/*
 * Shows a list of map layers under their group headers, headed by a fixed row that selects no
 * additional layer and holds a transparency slider. The constructor flattens the layer list into
 * mData, adding a group entry whenever the group id changes from one layer to the next. Every
 * adapter position above zero maps to mData at position minus one. getItemViewType picks the row
 * kind from that mapping, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills it, using selectedLayerId to decide which radio button is checked. Listeners are copied
 * into each holder when it is created, so set them before any rows are created.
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

import com.appyvet.rangebar.RangeBar;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.libs.util.android.IntentUtils;
import com.belveria.data.MapComponentGroup;
import com.belveria.data.MapLayer;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;

public class MapLayerGroupRecyclerViewAdapter extends RecyclerView.Adapter<MapLayerGroupRecyclerViewAdapter.ViewHolder> {
    /**
     * Values returned by getItemViewType; VIEW_TYPE_HINT is used only for adapter position 0.
     */
    public static final int VIEW_TYPE_MAPLAYER = 0;
    public static final int VIEW_TYPE_MAPLAYER_GROUP = 1;
    public static final int VIEW_TYPE_HINT = 2;


    /**
     * Flattened rows in which each MapComponentGroup is followed by its MapLayer entries; the hint
     * row is not stored here, so the list is one shorter than getItemCount.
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
     * Id of the layer whose radio is checked; null or empty checks the hint row instead.
     */
    private String selectedLayerId = null;


    /**
     * Holds one row's widgets and routes clicks: a tap on the whole row goes to the item listener
     * and a tap on btnBuy to the action listener, each receiving this holder so they can read
     * listObject and position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View viewGroup;
        /**
         * Set in onBindViewHolder: the adapter position for layer rows and -1 for group rows; the
         * hint row leaves it at its default.
         */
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

        public ViewHolder(View v, MapLayerGroupRecyclerViewAdapter a) {
            super(v);
            viewGroup = v;
            (viewGroup).setOnClickListener(this);
            this.mListener = a.mListener;
            this.mActionListener = a.mActionListener;


            txtName = v.findViewById(R.id.tvName);
            txtCopyright = v.findViewById(R.id.txtCopyright);
            llInfo = v.findViewById(R.id.llInfo);

            txtOnlineOnly = v.findViewById(R.id.txtOnlineOnly);

            imgThumbnail = v.findViewById(R.id.imgThumbnail);
            btnBuy = v.findViewById(R.id.btnBuy);
            // btnBuy is used without a null check, so every layout inflated by this adapter must
            // contain it.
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

        public GroupViewHolder(View v, MapLayerGroupRecyclerViewAdapter a){
            super(v, a);
            // Adds the expiry line shown under a group header.
            this.txtExpires = v.findViewById(R.id.tvExpires);
        }

    }

    /**
     * Header row holding the transparency RangeBar, which reads and writes the stored alpha
     * preference directly, apart from the adapter's data.
     */
    public static class TopHintViewHolder extends ViewHolder {

        public View viewGroup;
        public TextView txtHint;
        public RangeBar rangeBar;



        public TopHintViewHolder(View v, MapLayerGroupRecyclerViewAdapter a){
            super(v, a);
            this.txtHint = v.findViewById(R.id.txtHint);
            this.rangeBar = v.findViewById(R.id.rdbTransparency);
            int alpha = App.getPreferences().getInt("app.display.layer.alpha", 50);
            // The stored value is clamped to 10..90 before setting the pin, e.g. a stored 95 shows
            // as 90 and a stored 3 as 10.
            if (alpha < 10) alpha = 10;
            if (alpha > 90) alpha = 90;

            rangeBar.setSeekPinByValue(alpha);

            rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                    // Saves the pin index plus 10, e.g. index 40 stores 50, which the next holder
                    // reads back and clamps.
                    App.getPreferences().putInt("app.display.layer.alpha", rightPinIndex+10);
                }
            });


        }
    }


    public MapLayerGroupRecyclerViewAdapter(Context context, ArrayList<MapLayer> data) {
        mContext = context;
        // Grouping happens once here; later changes to the passed list are not reflected.
        mData = groupItems(data);
    }


    /**
     * Adds a group entry before each run of consecutive layers that share a group id. Only the
     * previous layer's group is compared, so input should be sorted by group: groups A, A, B, A
     * yield A, a1, a2, B, b1, A, a3, with A listed twice. An empty list gives an empty result, and
     * every layer needs a group with a non-null id.
     */
    private ArrayList<Parcelable> groupItems(ArrayList<MapLayer> data){
        ArrayList<Parcelable> result = new ArrayList<Parcelable>();

        MapComponentGroup currentGroup = null;

        for(int i = 0; i< data.size(); i++){
            MapLayer layer = data.get(i);
            if(currentGroup == null || !currentGroup.getGroupId().equals(layer.getGroup().getGroupId())){
                //This is a new group
                currentGroup = layer.getGroup();
                result.add(currentGroup);
            }
            result.add(layer);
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
        // Position 0 is always the hint; otherwise position 1 reads mData[0], which is a group
        // entry whenever the list is not empty.
        if(position == 0){
            return VIEW_TYPE_HINT;
        }
        Parcelable element = mData.get(position-1);
        if(element instanceof MapComponentGroup ) return VIEW_TYPE_MAPLAYER_GROUP;
        return VIEW_TYPE_MAPLAYER;
    }

    // Create new views (invoked by the layout manager)

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
// create a new view
        View view;
        if(viewType == VIEW_TYPE_MAPLAYER_GROUP) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_maptype_group, parent, false);
            return new GroupViewHolder(view, this);
        } else if(viewType == VIEW_TYPE_MAPLAYER) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_layer, parent, false);
            return new ViewHolder(view, this);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_layer_hint, parent, false);
            return new TopHintViewHolder(view, this);
        }


    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {


        if(position == 0){
            holder.txtName.setText(getContext().getString(R.string.no_additional_layer));
            holder.txtCopyright.setVisibility(View.INVISIBLE);
            holder.btnBuy.setVisibility(View.GONE);
            holder.txtOnlineOnly.setVisibility(View.INVISIBLE);
            holder.imgThumbnail.setVisibility(View.INVISIBLE);

            if(selectedLayerId != null && !selectedLayerId.equals("")){
                holder.rdbSelected.setChecked(false);
            } else {
                holder.rdbSelected.setChecked(true);
            }
        } else {
            Parcelable element = mData.get(position-1);

            if (element instanceof MapLayer) {
                final MapLayer maplayer = (MapLayer) element;
                holder.txtName.setText(maplayer.getName());
                if (maplayer.getCopyrightUrl() != null && !maplayer.getCopyrightUrl().equals("")) {
                    holder.txtCopyright.setText(android.text.Html.fromHtml("<u>" + maplayer.getCopyright() + "</u>"));
                    holder.txtCopyright.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (maplayer.getCopyrightUrl() != null && maplayer.getCopyrightUrl().startsWith("http")) {
                                IntentUtils.sendBrowserIntent(getContext(), maplayer.getCopyrightUrl());
                            }
                        }
                    });
                } else {
                    holder.txtCopyright.setText(maplayer.getCopyright());
                    // Holders are recycled, so the listener a previous layer may have set is
                    // cleared here.
                    holder.txtCopyright.setOnClickListener(null);
                }

                // INVISIBLE rather than GONE keeps the label's space whether or not it shows.
                if (maplayer.isDownloadable()) holder.txtOnlineOnly.setVisibility(View.INVISIBLE);
                else holder.txtOnlineOnly.setVisibility(View.VISIBLE);


                if (maplayer.getThumbnailUrl() != null && !maplayer.getThumbnailUrl().equals("")) {
                    holder.imgThumbnail.setVisibility(View.VISIBLE);
                    Picasso.with(getContext()).load(Uri.parse(maplayer.getThumbnailUrl())).into(holder.imgThumbnail);
                } else {
                    holder.imgThumbnail.setVisibility(View.INVISIBLE);
                }

                // Subscribed layers are fully opaque, enabled and show their radio; others are
                // dimmed to half alpha, disabled and lose the radio. btnBuy stays hidden in both
                // branches, so buying is offered only on group rows.
                if (maplayer.isSubscribed()) {
                    holder.llInfo.setAlpha(1.0F);
                    holder.viewGroup.setEnabled(true);
                    // Checked only when this layer's id equals the selected id.
                    holder.rdbSelected.setChecked(maplayer.getLayerId().equals(StringUtils.nullToBlank(selectedLayerId)));
                    holder.rdbSelected.setEnabled(true);
                    holder.rdbSelected.setVisibility(View.VISIBLE);
                    holder.btnBuy.setVisibility(View.GONE);
                } else {
                    holder.llInfo.setAlpha(0.5f);
                    holder.viewGroup.setEnabled(false);
                    holder.rdbSelected.setChecked(false);
                    holder.rdbSelected.setEnabled(false);
                    holder.rdbSelected.setVisibility(View.GONE);
                    holder.btnBuy.setVisibility(View.GONE);
                }


                holder.listObject = maplayer;
                holder.position = position;
            } else { //("VIEW_TYPE_MAPLAYER_GROUP")
                // Any entry that is not a MapLayer is cast to a group; groupItems adds only these
                // two types to mData.
                final MapComponentGroup group = (MapComponentGroup) element;
                ((GroupViewHolder) holder).txtName.setText(group.getName());
                // A subscribed, non-renewing group with a date shows its short-format expiry date;
                // a subscribed auto-renewing group shows the auto-renew label; any other group
                // hides the line.
                if (group.isSubscribed() && group.getExpirationDate() != null && !group.isAutoRenew()) {
                    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                    ((GroupViewHolder) holder).txtExpires.setText(mContext.getString(R.string.word_subscription_remaining_time, df.format(group.getExpirationDate().getTime())));
                    ((GroupViewHolder) holder).txtExpires.setVisibility(View.VISIBLE);
                } else {
                    if (group.isSubscribed() && group.isAutoRenew()) {
                        ((GroupViewHolder) holder).txtExpires.setText(R.string.word_autorenew);
                        ((GroupViewHolder) holder).txtExpires.setVisibility(View.VISIBLE);
                    } else {
                        ((GroupViewHolder) holder).txtExpires.setVisibility(View.GONE);
                    }

                }

                // Subscribed groups get the accent background; unsubscribed ones turn gray and
                // show btnBuy only when an account exists.
                if (group.isSubscribed()) {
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
                // -1 marks a group row, as opposed to the real positions stored for layer rows.
                holder.position = -1;
            }
        }

    }

    @Override
    public int getItemCount() {
        // One extra row for the hint at position 0, so an empty layer list still shows one row.
        return mData.size() + 1;
    }

    /**
     * Does not notify the adapter; the radio buttons change only when rows are bound again.
     */
    public void setSelectedLayerId(String layerId) {
        this.selectedLayerId = layerId;
    }

    /**
     * Receives btnBuy taps, which are possible only on group rows, so holder.listObject is the
     * group to buy.
     */
    public interface OnActionListener {
        void onBuy(ViewHolder holder);

    }

}

/*
 * Binds a list of area map downloads to item_area rows. Each row shows the area name with its
 * creation date or a waiting label, the map type, an estimated size, and a circular progress whose
 * color and icon reflect the download state. The adapter holds the caller's list object itself,
 * and update edits entries in it when a download service event arrives, then asks for a rebind of
 * that one row. Row taps, the more button and the status icon go through the ViewHolder to the two
 * listeners, which must be set before rows are created.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DiskSpaceFormatter;
import com.fenvelin.libs.maps.impl.fenvelin.cache.FenvelinRasterMapCacheDownloader;
import com.fenvelin.libs.maps.libs.MapCacheUtils;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.JsonUtils;
import com.fenvelin.maps.entities.Maptypes;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.belveria.data.AreaDownload;
import com.belveria.data.MapComponent;
import com.belveria.data.converters.AreaDownloadConverter;
import com.belveria.data.converters.MapComponentConverter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.entities.MapIndex;
import com.belveria.service.MapDownloadService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AreaDownloadRecyclerViewAdapter extends RecyclerView.Adapter<AreaDownloadRecyclerViewAdapter.ViewHolder>
{
    private Context mContext;
    private ArrayList<AreaDownload> mData;
    private OnRecyclerViewItemClickListener mListener = null;
    private OnOptionButtonListener mOptionButtonListener = null;

    public AreaDownloadRecyclerViewAdapter(Context context, ArrayList<AreaDownload> data)
    {
        this.mContext = context;
        this.mData = data;
    }

    /**
     * Holders copy this listener when they are constructed, so set it before the RecyclerView
     * creates rows; rows built earlier keep the old value.
     */
    public void setListener(OnRecyclerViewItemClickListener listener) {
        this.mListener = listener;
    }

    public void setOnOptionButtonListener(OnOptionButtonListener listener) { mOptionButtonListener = listener; }

    public Context getContext()
    {
        return this.mContext;
    }


    /**
     * Callbacks for the per-row more button and status icon; both receive the holder, whose
     * listObject is the AreaDownload bound to it.
     */
    public interface OnOptionButtonListener {
        void onOptionButtonClicked(ViewHolder holder);
        void onWarningButtonClicked(ViewHolder holder);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView txtName;
        public TextView txtMaptype;
        public TextView txtMapSize;
        public CircularProgressView prgCircle;
        public RelativeLayout rlStatus;
        public LinearLayout llStat;
        public ImageButton btnMore;
        public ImageView imgStatus;
        public View viewGroup;

        /**
         * Set at the end of each bind, so click handlers can reach the entry currently shown in
         * this row.
         */
        public AreaDownload listObject;

        private OnRecyclerViewItemClickListener mListener = null;
        private OnOptionButtonListener mOptionButtonListener = null;

        public ViewHolder(View itemView, AreaDownloadRecyclerViewAdapter parent) {
            super(itemView);

            this.viewGroup = itemView;
            itemView.setOnClickListener(this);
            // The listeners are captured here once rather than looked up at click time.
            mListener = parent.mListener;
            mOptionButtonListener = parent.mOptionButtonListener;

            txtName = (TextView)itemView.findViewById(com.fenvelin.universal.R.id.txtName);
            prgCircle = (CircularProgressView)itemView.findViewById(com.fenvelin.universal.R.id.prgCircle);
            rlStatus = (RelativeLayout)itemView.findViewById(R.id.rlStatus);
            imgStatus = (ImageView)itemView.findViewById(R.id.imgStatus);
            imgStatus.setOnClickListener(this);
            btnMore = (ImageButton) itemView.findViewById(R.id.btnMore);
            btnMore.setOnClickListener(this);

            txtMaptype = itemView.findViewById(R.id.txtMaptype);
            txtMapSize = itemView.findViewById(R.id.txtMapSize);
            llStat = itemView.findViewById(R.id.llStat);
        }

        @Override
        public void onClick(View v) {
            // The whole row opens the item; btnMore goes to the option listener, the status icon
            // to its warning action.
            if(v == viewGroup) {
                if(this.mListener != null) this.mListener.onItemClicked(this);
            }
            else if(v == btnMore) {
                if(this.mOptionButtonListener != null) this.mOptionButtonListener.onOptionButtonClicked(this);
            }
            else if(v == imgStatus) {
                if(this.mOptionButtonListener != null) this.mOptionButtonListener.onWarningButtonClicked(this);
            }
        }
    }

    public List<AreaDownload> getItems() {
        return this.mData;
    }

    @NonNull
    @Override
    public AreaDownloadRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area, parent, false);
        return new ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(AreaDownloadRecyclerViewAdapter.ViewHolder holder, int position,
                                 List<Object> payloads)
    {
        // Payloads are ignored, so a partial update requested by update() rebinds the whole row
        // the same way.
        bind(holder, position);
    }

    @Override
    public void onBindViewHolder(AreaDownloadRecyclerViewAdapter.ViewHolder holder, int position)
    {
        bind(holder, position);
    }

    private void bind(AreaDownloadRecyclerViewAdapter.ViewHolder holder, int position)
    {
        AreaDownload dl = mData.get(position);
        // action 2 marks a deleted area
        if(dl.getAction() != 2) {
            // actual download line
            int progress = dl.getProgress();
            // Visibility and full alpha are restored here because a recycled holder may last have
            // shown a deleted entry, which hides these views and dims the row.
            holder.rlStatus.setVisibility(View.VISIBLE);
            holder.prgCircle.setProgress(progress);
            holder.prgCircle.setColor(mContext.getResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            holder.imgStatus.setImageResource(R.drawable.ic_file_download_black_24dp);
            holder.viewGroup.setAlpha(1.0f);
            holder.llStat.setVisibility(View.VISIBLE);

            // map name and size
            ObjectMapper mapper = JsonUtils.getObjectMapper();
            // The map type is read from the download's data map under the key map and converted
            // with Jackson's ObjectMapper; a missing value yields null, and then both labels show
            // a question mark.
            Maptypes maptype = mapper.convertValue(dl.getData().get("map"), Maptypes.class);
            if(maptype != null) {
                MapComponentConverter mapConv = new MapComponentConverter();
                MapComponent mapzone = mapConv.convert(maptype);
                holder.txtMaptype.setText(mapzone.getName());

                // The data entry maxzoom is unboxed here; the value -1 asks for a zoom level
                // derived from the area's bounding box instead.
                int maxzoom = (Integer)dl.getData().get("maxzoom");
                if(maxzoom == -1) {
                    // get maxzoom depending on area
                    maxzoom = FenvelinRasterMapCacheDownloader.getMaxZoomDependingOnArea(dl.getBBOX(), maxzoom);
                }

                // The size is an estimate computed from the map's persistent provider, the
                // bounding box and the zoom, then formatted by DiskSpaceFormatter in the device
                // locale.
                long size = MapCacheUtils.estimateSize(mapzone.getPersistentProvider(), dl.getBBOX(), maxzoom);
                DiskSpaceFormatter fmt = new DiskSpaceFormatter(2, Locale.getDefault());
                holder.txtMapSize.setText(fmt.format(size));
            }
            else {
                holder.txtMaptype.setText("?");
                holder.txtMapSize.setText("?");
            }

            // creation date
            if(dl.getCreationDate() == null) {
                // A null creation date shows a waiting label in place of the date; update fills
                // the date in later from the database.
                holder.txtName.setText(dl.getName() + "  •  " +
                        App.getGlobalResources().getString(R.string.word_area_waiting));
            }
            else {
                // The date uses the long style and the time uses the medium style of the default
                // locale.
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
                String date = df.format(dl.getCreationDate());
                holder.txtName.setText(dl.getName() + "  •  " + date);
            }

            // progress 101 marks a finished download, -2 a failed one
            if(dl.getProgress() == 101) {
                // The finished marker is drawn as a full circle at 100.
                holder.prgCircle.setProgress(100);

                // get error rate
                String strErrors = (String)dl.getResult().get("failedTiles");
                // Both tile counts are strings in the result map, written by update; if either is
                // missing, the row is shown as a normal finished map.
                String strSuccess = (String)dl.getResult().get("successTiles");
                if(strErrors != null && strSuccess != null) {
                    int errors = Integer.parseInt(strErrors);
                    int success = Integer.parseInt(strSuccess);
                    // Example: 3 failed and 97 successful tiles give 0.03, which is above 0.02, so
                    // the row gets the warning color and error icon. 2 and 98 give exactly 0.02,
                    // which is not above and keeps the accent color. With both counts at zero the
                    // ratio is NaN, the comparison is false and the normal style is used.
                    float errRatio = ((float)errors)/((float)(errors + success));
                    if(errRatio > 0.02f) {
                        holder.prgCircle.setColor(mContext.getResources().getColor(R.color.colorWarning));
                        holder.imgStatus.setImageResource(R.drawable.ic_error_noborder_white_24dp);
                        holder.imgStatus.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.prgCircle.setColor(mContext.getResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                        holder.imgStatus.setImageResource(com.fenvelin.universal.R.drawable.ic_map_black_24dp);
                        holder.imgStatus.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    holder.prgCircle.setColor(mContext.getResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                    holder.imgStatus.setImageResource(com.fenvelin.universal.R.drawable.ic_map_black_24dp);
                    holder.imgStatus.setVisibility(View.VISIBLE);
                }
            }
            else if(dl.getProgress() == -2) {
                // A failed download also fills the circle, but in the error color with the error
                // icon.
                holder.prgCircle.setProgress(100);
                holder.prgCircle.setColor(mContext.getResources().getColor(R.color.colorError));
                holder.imgStatus.setImageResource(R.drawable.ic_error_noborder_white_24dp);
                holder.imgStatus.setVisibility(View.VISIBLE);
            }
        }
        else {
            // deleted pack
            holder.txtName.setText(dl.getName() + "  •  " + App.getGlobalResources().getString(R.string.word_area_deleted));
            // Deleted entries keep their row but are dimmed to half alpha, with status and stats
            // hidden; INVISIBLE keeps their space in the layout.
            holder.prgCircle.setProgress(0);
            holder.viewGroup.setAlpha(0.5f);
            holder.rlStatus.setVisibility(View.INVISIBLE);
            holder.llStat.setVisibility(View.INVISIBLE);
        }

        holder.listObject = dl;

    }

    @Override
    public int getItemCount() {
        return this.mData.size();
    }

    public void update(MapDownloadService.MapDownloaderServiceEventData data, int progress)
    {
        // Events that arrive before the list is filled, or that name an entry not in the list, are
        // dropped.
        if(mData.size() == 0) return;

        int index = findElement(data.name);
        if(index == -1) return;

        mData.get(index).setProgress(progress);
        // The tile counts are stored as strings because bind reads them back as String and parses
        // them.
        mData.get(index).getResult().put("successTiles", "" + data.info.getTilesSuccess());
        mData.get(index).getResult().put("failedTiles", "" + data.info.getTilesFailed());

        // While a download has no creation date, the stored map index for this name is loaded and
        // converted to copy its date in; later events skip the lookup once a date is set.
        if(mData.get(index).getCreationDate() == null) {
            MapIndex mapindex = DatabaseHelper.getMapDatabase().getIndexForName(data.name);
            AreaDownloadConverter conv = new AreaDownloadConverter();
            AreaDownload dl = conv.convert(mapindex);
            mData.get(index).setCreationDate(dl.getCreationDate());
        }

        // A non-null payload asks RecyclerView for a partial rebind of only this row, which the
        // payload overload handles by binding it fully.
        notifyItemChanged(index, "payload " + index);
    }

    private int findElement(String identifier) {
        // A linear scan that returns the first entry whose identifier equals the given name, or -1
        // when none does.
        for(int i = 0; i < mData.size(); i++) {
            if(mData.get(i).getIdentifier().equals(identifier)) return i;
        }

        return -1;
    }
}

/*
 * Shows a Record's measures as a list of rows, one per ObjectDisplay held by a MeasureDisplayer
 * built from the record and MeasurePreferences. The style picks both the row layout and which view
 * variant each display supplies. Record events arriving through onRecordEvent refresh only the
 * rows that the displayer reports for an update type: 0 for fast, 1 for slower and 2 for a full
 * record update. A row's mode button switches its display between text and graph and saves the
 * preferences. Holders copy the click listeners when they are created, so set the listeners before
 * the RecyclerView creates any rows.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.belveria.data.Record;
import com.belveria.data.managers.RecordManager;
import com.belveria.data.measure.DisplayType;
import com.belveria.data.measure.GraphDisplay;
import com.belveria.data.measure.MeasureDisplayer;
import com.belveria.data.measure.MeasurePreferences;
import com.belveria.data.measure.ObjectDisplay;
import com.belveria.data.measure.TextDisplay;
import com.belveria.data.measure.TextWithSettingsDisplay;
import com.belveria.service.GPSRecorderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Record} specific informations
 */
public class MeasureRecyclerViewAdapter extends RecyclerView.Adapter<MeasureRecyclerViewAdapter.ViewHolder> implements RecordManager.RecordManagerListener {

    /**
     * Event id that onRecordEvent handles alongside GPSRecorderService.EVENT_RECORD_UPDATED; its
     * Circumstances object must be a Record.
     */
    public static final int EVENT_FAST_UPDATE = 100;
    private static final String CUSTOM_MEASURE_DURATION = "custom.measure.duration";
    private static final String CUSTOM_MEASURE_SPEED_INSTANT = "custom.measure.speed.instant";
    private static final String CUSTOM_MEASURE_POSITION_NMT = "custom.measure.position.nmt";
    /**
     * STYLE_BIG inflates the same layout as STYLE_DEFAULT, but bind asks the display for its big
     * view.
     */
    public static final int STYLE_DEFAULT = 1;
    public static final int STYLE_SMALL = 2;
    public static final int STYLE_TINY = 3;
    public static final int STYLE_BIG = 4;
    private int mStyle;
    private Context mContext;
    /**
     * Counts fast-update events so that every fifth one also runs an update-type-1 refresh; the
     * constructor sets it to zero.
     */
    private long mModulo;

    private MeasureDisplayer mDisplayer;
    private Record mRecord;
    /**
     * Identifier of the measure highlighted in tiny style; bind compares it against each display's
     * identifier.
     */
    private String mSelectedMeasure;


    private HashMap<RecordManager.RecordManagerListener, Integer> mRecordListeners = new HashMap<RecordManager.RecordManagerListener, Integer>();

    /**
     * Both listeners are read only when a ViewHolder is constructed, so changing them later does
     * not reach holders that already exist.
     */
    private OnRecyclerViewItemClickListener mListener = null;
    private OnOptionButtonListener mOptionButtonListener = null;

    public void setListener(OnRecyclerViewItemClickListener listener) {
        mListener = listener;
    }

    public void setOnOptionButtonListener(OnOptionButtonListener mOptionButtonListener) {
        this.mOptionButtonListener = mOptionButtonListener;
    }

    public interface OnOptionButtonListener {
        void onOptionButtonClicked(ViewHolder viewHolder);

        void onWarningButtonClicked(ViewHolder viewHolder);
    }

    public Context getContext() {
        return mContext;
    }

    public List<ObjectDisplay> getItems() {
        return mDisplayer.getDisplays();
    }

    public MeasureRecyclerViewAdapter(Context context, Record record) {
        this(context, record, MeasurePreferences.fromPreferences());
    }

    public MeasureRecyclerViewAdapter(Context context, Record record, MeasurePreferences preferences) {
        this(context, record, preferences, STYLE_DEFAULT);
    }

    public MeasureRecyclerViewAdapter(Context context, Record record, MeasurePreferences preferences, int style) {
        mContext = context;
        mRecord = record;
        mDisplayer = new MeasureDisplayer(mRecord, preferences);
        mStyle = style;
        mModulo = 0L;
    }

    @Override
    public MeasureRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any style other than tiny or small, including STYLE_BIG and unknown values, falls back
        // to item_record_stat.
        int styleID = R.layout.item_record_stat;
        if (mStyle == STYLE_TINY) {
            styleID = R.layout.item_record_tiny_stat;
        } else if (mStyle == STYLE_SMALL) {
            styleID = R.layout.item_record_small_stat;
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(styleID, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        bind(holder, position);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        bind(holder, position);
    }

    /**
     * Clears the container first, so the view from the row's previous display is dropped. A null
     * display hides the row and returns before listObject and position are set, so the holder
     * keeps the values from its last binding.
     */
    private void bind(final ViewHolder holder, final int position) {
        final ObjectDisplay display = mDisplayer.getDisplays().get(position);
        holder.container.removeAllViews();
        if (display == null) {
            holder.txtName.setVisibility(View.GONE);
            holder.container.setVisibility(View.GONE);
            return;
        } else {
            holder.txtName.setVisibility(View.VISIBLE);
            holder.container.setVisibility(View.VISIBLE);
            View viewToAdd;
            if (mStyle == STYLE_TINY) {
                viewToAdd = display.getTinyView(getContext());
                holder.txtName.setText(display.getLongTitle());
            } else if (mStyle == STYLE_SMALL) {
                viewToAdd = display.getSmallView(getContext());
                // Small style requires every display to be a TextDisplay, because this cast throws
                // ClassCastException for any other display.
                holder.txtName.setText(display.getTitle() + " (" + ((TextDisplay) display).getUnit() + ")");
            } else if (mStyle == STYLE_BIG) {
                viewToAdd = display.getBigView(getContext());
                holder.txtName.setText(display.getLongTitle());
            } else {
                viewToAdd = display.getView(getContext());
                holder.txtName.setText(display.getLongTitle());
            }

            // A display's view may still be attached to another row's container. Android refuses
            // to add a child that already has a parent, so the view is detached from its old
            // parent first.
            if (viewToAdd != null && viewToAdd.getParent() != holder.container) {
                if (viewToAdd.getParent() != null)
                    ((ViewGroup) viewToAdd.getParent()).removeView(viewToAdd);
                FrameLayout.LayoutParams cParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                holder.container.addView(viewToAdd, cParams);

            }
            // btnMode is absent from some layouts. When present, it is shown only for displays
            // that can switch to a graph. Its icon shows the target mode: a chart while the
            // display is text, and a text icon otherwise.
            if (holder.btnMode != null) {
                if (display.canSwitchTo(GraphDisplay.class)) {
                    holder.btnMode.setVisibility(View.VISIBLE);
                } else {
                    holder.btnMode.setVisibility(View.GONE);
                }
                if (display instanceof TextDisplay) {
                    holder.btnMode.setImageResource(R.drawable.ic_chart_black_24dp);
                } else {
                    holder.btnMode.setImageResource(R.drawable.ic_short_text_black_24dp);
                }
            }
            if (holder.btnMore != null) {
                // This listener replaces the one the ViewHolder constructor set, so after binding
                // a click opens the display's settings instead of reaching OnOptionButtonListener.
                // For other displays the button is hidden and its listener is cleared.
                if (display instanceof TextWithSettingsDisplay) {
                    holder.btnMore.setVisibility(View.VISIBLE);
                    holder.btnMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((TextWithSettingsDisplay) display).goToSettings(getContext());
                        }
                    });
                } else {
                    holder.btnMore.setVisibility(View.GONE);
                    holder.btnMore.setOnClickListener(null);
                }
            }
            // In tiny style, the selected measure gets an accent background and white text, and
            // every other row gets a transparent background and black text. Only TextViews that
            // are direct children of the container are recolored.
            if (mStyle == STYLE_TINY) {
                if (display.getIdentifier().equals(mSelectedMeasure)) {
                    holder.llStat.setBackgroundColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                    holder.txtName.setTextColor(Color.WHITE);
                    for (int i = 0; i < holder.container.getChildCount(); i++) {
                        if (holder.container.getChildAt(i) instanceof TextView) {
                            ((TextView) holder.container.getChildAt(i)).setTextColor(Color.WHITE);
                        }
                    }
                } else {
                    holder.llStat.setBackgroundColor(Color.TRANSPARENT);
                    holder.txtName.setTextColor(Color.BLACK);
                    for (int i = 0; i < holder.container.getChildCount(); i++) {
                        if (holder.container.getChildAt(i) instanceof TextView) {
                            ((TextView) holder.container.getChildAt(i)).setTextColor(Color.BLACK);
                        }
                    }
                }
            }
        }
        // The click handler uses listObject to find this row's current index in the displayer.
        holder.listObject = display;
        holder.position = position;
    }

    @Override
    public int getItemCount() {
        return mDisplayer.getDisplays().size();
    }

    @Override
    public void onRecordEvent(int eventID, Object Circumstances) {
        // Records are matched by name, not by identity. A matching record update refreshes the
        // type-2 rows and returns, so it is not also counted as a fast update.
        if (eventID == GPSRecorderService.EVENT_RECORD_UPDATED) {
            if (mRecord != null && mRecord.getName().equals(((Record) Circumstances).getName())) {
                forceRefresh(2);
                return;
            }
        }
        // The counter below advances on every fast update, even when the record does not match or
        // mRecord is null. For example, the 5th and 10th fast events each trigger a type-1 refresh
        // whatever record they carry.
        if (eventID == EVENT_FAST_UPDATE) {
            if (mRecord != null && mRecord.getName().equals(((Record) Circumstances).getName())) {
                forceRefresh(0);
            }
            // Every fifth fast update also refreshes the slower displays
            mModulo++;
            if (mModulo % 5 != 0) return;
            forceRefresh(1);
        }
    }

    /**
     * Notifies each index the displayer reports for the update type and passes the display as the
     * payload. Because payloads are ignored in binding, each of those rows is fully rebound.
     */
    public void forceRefresh(int updateType) {
        int[] idxToUpdate = mDisplayer.getElementsToUpdate(updateType);
        for (Integer i : idxToUpdate) {
            notifyItemChanged(i, mDisplayer.getDisplays().get(i));
        }
    }

    /**
     * Notifies every row regardless of update type.
     */
    public void forceRefresh() {
        List<ObjectDisplay> displays = mDisplayer.getDisplays();
        for (int i = 0; i < displays.size(); i++)
            notifyItemChanged(i, displays.get(i));
    }

    public Record getRecord() {
        return mRecord;
    }

    /**
     * Replaces the display at the given position without persisting the preferences.

     * @param position
     * @param identifier
     * @param displayType
     */
    public void updateDisplayAtPos(int position, String identifier, DisplayType displayType) {
        updateDisplayAtPos(position, identifier, displayType, false);
    }

    /**
     * The displayer's list is changed before notifyItemChanged, so the rebind reads the new
     * display. Preferences are saved only when asked.
     */
    public void updateDisplayAtPos(int position, String identifier, DisplayType displayType, boolean alsoPersistDatas) {
        mDisplayer.updateDisplayAtPos(position, identifier, displayType);
        if (alsoPersistDatas)
            mDisplayer.getPreferences().saveToPreferences();
        notifyItemChanged(position);
    }

    /**
     * Only stores the identifier; the highlight appears when a row is next bound, so callers must
     * refresh the rows themselves.
     */
    public void setSelection(String name) {
        mSelectedMeasure = name;
    }

    /**
     * The view holder for items.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        public View viewGroup;
        public TextView txtName;
        public LinearLayout llStat;
        public FrameLayout container;
        public ImageButton btnMore, btnMode;

        /**
         * Both fields are filled by bind. As an inner class, the holder also reaches the adapter's
         * mDisplayer, mRecord and notifyItemChanged.
         */
        public int position;
        public ObjectDisplay listObject;

        private OnRecyclerViewItemClickListener mListener;
        private OnOptionButtonListener mOptionButtonListener;


        /**
         * The tiny and small layouts may lack imbMore or imbMode, so each button gets its click
         * listener only if it was found.
         */
        public ViewHolder(View viewGroup, MeasureRecyclerViewAdapter parent) {
            super(viewGroup);
            this.viewGroup = viewGroup;
            this.viewGroup.setOnClickListener(this);
            this.mListener = parent.mListener;
            this.mOptionButtonListener = parent.mOptionButtonListener;

            txtName = (TextView) viewGroup.findViewById(com.fenvelin.universal.R.id.txtName);
            llStat = (LinearLayout) viewGroup.findViewById(R.id.llStat);
            container = (FrameLayout) viewGroup.findViewById(com.fenvelin.libs.ui.R.id.container);
            btnMore = (ImageButton) viewGroup.findViewById(R.id.imbMore);
            if (btnMore != null) btnMore.setOnClickListener(this);
            btnMode = (ImageButton) viewGroup.findViewById(R.id.imbMode);
            if (btnMode != null) btnMode.setOnClickListener(this);


        }

        @Override
        public void onClick(View view) {
            // The row, the more button and the mode button share this handler; it dispatches on
            // which view was clicked.
            if (view == viewGroup) {
                if (mListener != null) {
                    mListener.onItemClicked(this);
                }
            } else if (view == btnMore) {
                if (mOptionButtonListener != null) {
                    mOptionButtonListener.onOptionButtonClicked(this);
                }
            } else if (view == btnMode) {
                // A TextDisplay switches to a graph, and any other display switches back to text.
                // A graph is refused when there is no record.
                DisplayType displayType = DisplayType.TextDisplay;
                if (listObject instanceof TextDisplay) {
                    displayType = DisplayType.GraphDisplay;
                }
                if (mRecord == null && displayType == DisplayType.GraphDisplay) return;
                // The index is looked up again because the stored position can be out of date; -1
                // means the display is no longer in the list and nothing changes.
                int idxToSave = mDisplayer.getDisplays().indexOf(listObject);
                if (idxToSave == -1) return;
                mDisplayer.updateDisplayAtPos(idxToSave, listObject.getIdentifier(), displayType);
                notifyItemChanged(idxToSave);
                // Unlike the three-argument updateDisplayAtPos, a mode switch always saves the
                // preferences.
                mDisplayer.getPreferences().saveToPreferences();
            }
        }

    }
}

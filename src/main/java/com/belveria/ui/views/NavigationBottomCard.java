/*
 * A bottom card for following a Trail: it shows a title, a progress bar with a marker placed over
 * it, a close button and an overflow popup of navigation options. The superclass supplies the
 * frame in onLayout, where the card is inflated and its views are bound; the setters that touch
 * views depend on that having run. A tap on close reports the card's trail to OnCloseListener, and
 * a chosen popup item reports its menu id to OnOptionListener. The inverted-way flag is only read
 * when the popup is built, where it sets the check state of the first menu item.
 */
package com.belveria.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ListPopupWindow;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.data.Trail;
import com.belveria.data.adapters.PopupMenuAdapter;

public class NavigationBottomCard extends BottomCard {

    // Constants
    public static final int OPTION_TRAIL_DETAILS = R.id.action_trail_details;

    // UIs
    TextView txtTitle;
    ImageButton btnClose;
    LinearLayout llDetails;
    ProgressBar prgTracker;
    ImageView imgIndicator;
    ImageButton imbMore;

    //Interfaces
    private OnCloseListener mOnCloseListener;
    private OnOptionListener mOnOptionListener;

    private Trail mTrail = null;
    /**
     * Changing this does not update an open popup. It only affects the next popup built by
     * displayPopup.
     */
    private boolean mIsInvertedWay = false;

    public NavigationBottomCard(@NonNull Context context) {
        super(context);
    }

    public NavigationBottomCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationBottomCard(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NavigationBottomCard(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.mOnCloseListener = listener;
    }

    public void setOnOptionListener(OnOptionListener onOptionListener) {
        this.mOnOptionListener = onOptionListener;
    }


    public void setInvertedWay(boolean invertedWay) {
        this.mIsInvertedWay = invertedWay;
    }

    @Override
    protected void onLayout(LayoutInflater inflater, FrameLayout bottomCard) {
        // The views are looked up from the inflated card rather than the frame. All view fields
        // stay null until this method runs.
        RelativeLayout card = (RelativeLayout) inflater.inflate(R.layout.view_actioncard_navigation, null);
        bottomCard.addView(card);
        txtTitle = card.findViewById(R.id.txtTitle);
        btnClose = card.findViewById(com.fenvelin.universal.R.id.btnClose);
        llDetails = card.findViewById(R.id.llDetails);
        prgTracker = card.findViewById(R.id.prgTracker);
        imgIndicator = card.findViewById(R.id.imgIndicator);

        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NavigationBottomCard.this.mOnCloseListener != null) {
                    // The close callback receives the mTrail field as it stands at tap time.
                    NavigationBottomCard.this.mOnCloseListener.onClose(mTrail);
                }
            }
        });

        imbMore = card.findViewById(R.id.imbMore);
        imbMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                displayPopup();
            }
        });
    }


    private void displayPopup() {
        // A new popup and menu are built on every tap, so the check state always reflects the
        // current mIsInvertedWay.
        ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAnchorView(imbMore);
        popup.setDropDownGravity(Gravity.END);
        MenuInflater menuInflater = new MenuInflater(getContext());
        Menu menu = new MenuBuilder(getContext()).getRootMenu();
        menuInflater.inflate(R.menu.popup_navigation, menu);
        // Index 0 is taken as the invert entry, so the order of items in the menu resource must
        // keep that entry first.
        MenuItem invertMenuItem = menu.getItem(0);
        invertMenuItem.setChecked(mIsInvertedWay);
        PopupMenuAdapter adp = new PopupMenuAdapter(getContext(), menu);
        popup.setAdapter(adp);

        // The content width is a fixed 175 dp converted to pixels.
        popup.setContentWidth(DPI.toPixels(175f));
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position i is mapped back to a menu item by index, which requires the
                // adapter rows to follow the menu order one to one.
                if (mOnOptionListener != null) mOnOptionListener.onOption(menu.getItem(i).getItemId());
                popup.dismiss();
            }
        });


        popup.show();
    }

    public void setTrackerProgress(int percent) {
        // Progress is treated as a 0 to 100 percentage by resetting the maximum on every call.
        prgTracker.setMax(100);
        prgTracker.setProgress(percent);
        int maxWidth = prgTracker.getWidth();
        // If the bar has not been measured yet, its width is 0. The bar still updates, but the
        // marker stays where it was.
        if (maxWidth == 0) return;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgIndicator.getLayoutParams();
        // The marker's centre is placed at the progress point. For example, a bar 400 px wide at
        // 25 percent with a marker 20 px wide gives 100 - 10 = 90 px.
        params.leftMargin = (int) (maxWidth * (((float) percent) / 100f)) - (params.width / 2);
        imgIndicator.setLayoutParams(params);
        imgIndicator.forceLayout();
    }

    public void setNavigationText(String text) {
        // This requires onLayout to have bound txtTitle first.
        txtTitle.setText(text);
    }

    private void updateUI() {
    }

    // Interfaces
    public interface OnCloseListener {
        void onClose(Trail trail);
    }

    public interface OnOptionListener {
        void onOption(int option);
    }
}

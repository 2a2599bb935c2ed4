/*
 * Supplies the rows of a navigation drawer list from an Android Menu, showing a filtered subset of
 * its items and styling each row by checked state, item kind, notification count and premium
 * status. The constructor and update() rebuild an ordered list of item ids from the menu. getItem
 * maps a position back to a live MenuItem through findItem, and onBindViewHolder then styles that
 * item's row. Each ViewHolder copies the adapter's click listener when it is constructed, so
 * setListener must be called before rows are created for their taps to reach it.
 */
package com.belveria.data.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.ui.OnRecyclerViewItemClickListener;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.belveria.data.User;
import com.belveria.data.UserAuth;
import com.belveria.pricing.SubscriptionUtils;

import java.util.ArrayList;

public class NavigationDrawerMenuAdapter extends RecyclerView.Adapter<NavigationDrawerMenuAdapter.ViewHolder> {

    /**
     * Read by each ViewHolder only in its constructor, so a later change reaches only holders
     * created after it.
     */
    private OnRecyclerViewItemClickListener mListener = null;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private Menu mMenu = null;
    /**
     * Menu item ids in menu order, one per adapter position; getItem treats an entry of -1 as a
     * separator.
     */
    private ArrayList<Integer> mMenuItems;

    /**
     * Drives the badge on the notifications row; only a value above zero shows it.
     */
    private int mNotifCount;
    private int mMessageCount;

    public NavigationDrawerMenuAdapter(Context context, Menu menu) {
        mContext = context;
        mMenu = menu;
        mLayoutInflater = LayoutInflater.from(context);

        mMenuItems = new ArrayList<>();
        // Must run after mMenu is assigned and the list is allocated, since it iterates the one
        // and fills the other.
        updateMenuItemsArray();
    }

    @Override
    public NavigationDrawerMenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflate layout
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_navigation_drawer_item, parent, false);

        //Create ViewHolder
        NavigationDrawerMenuAdapter.ViewHolder vh = new NavigationDrawerMenuAdapter.ViewHolder(view, NavigationDrawerMenuAdapter.this);
        return vh;
    }

    @Override
    public void onBindViewHolder(NavigationDrawerMenuAdapter.ViewHolder vh, int position) {
        // A null result, from a -1 entry, takes the separator branch below.
        MenuItem item = (MenuItem) getItem(position);
        vh.listObject = item;
        // Builds a 1dp grey line with 5dp top and bottom margins inside a new LinearLayout, then
        // returns before any text, icon or badge styling runs.
        if(item == null) {
            //Display a separator
            LinearLayout layout = new LinearLayout(getContext());
            View view = new View(getContext());
            view.setBackgroundColor(0xffcccccc);
            view.setMinimumHeight(DPI.toPixels(1));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = DPI.toPixels(5);
            lp.bottomMargin = DPI.toPixels(5);
            layout.addView(view, lp);
            return;
        }
        vh.txtName.setText(item.getTitle());
        vh.imgIcon.setImageDrawable(item.getIcon());

        // Holders are recycled, so the badge is hidden on every bind and shown again only for the
        // notifications row with a positive count.
        vh.txtNotifCount.setVisibility(View.INVISIBLE);

        // Base style: a checked row gets white text and icon at full opacity on the accent
        // background, and any other row gets black at 60% opacity on a transparent one. The blocks
        // below override this for particular items.
        if (item.isChecked()) {
            vh.txtName.setTextColor(Color.WHITE);
            vh.imgIcon.setColorFilter(Color.WHITE);
            vh.imgIcon.setAlpha(1f);
            vh.txtName.setAlpha(1f);
            vh.viewGroup.setBackgroundColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
        } else {
            vh.imgIcon.setColorFilter(Color.BLACK);
            vh.imgIcon.setAlpha(0.6f);
            vh.viewGroup.setBackgroundColor(0x00000000);
            vh.txtName.setAlpha(0.6f);
            vh.txtName.setTextColor(Color.BLACK);

        }
        if (item.getItemId() == R.id.action_notifications) {
            // For example, a count of 3 shows "3" in the badge and tints the title and icon with
            // the accent colour; a count of 0 or less leaves the base style.
            if (mNotifCount > 0) {
                vh.txtNotifCount.setVisibility(View.VISIBLE);
                vh.txtNotifCount.setText("" + mNotifCount);
                vh.txtName.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                vh.txtName.setAlpha(1);
                vh.imgIcon.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
                vh.imgIcon.setAlpha(1f);
            }
        }

        // Runs after the checked styling, so for non-premium users it sets the text colour again:
        // gray with a visible lock for offline maps and SOS, black at 60% with the lock hidden for
        // every other row, including a checked one. Premium users skip this block, so imgLock
        // keeps the visibility it already had.
        if (!SubscriptionUtils.isPremium()) {
            if (item.getItemId() == R.id.action_offline_maps || item.getItemId() == R.id.action_sos) {
                vh.imgLock.setVisibility(View.VISIBLE);
                vh.txtName.setTextColor(Color.GRAY);
                vh.imgIcon.setAlpha(0.5f);
                vh.txtName.setAlpha(1f);
            } else {
                vh.imgLock.setVisibility(View.GONE);
                vh.txtName.setTextColor(Color.BLACK);
                vh.txtName.setAlpha(0.6f);
            }
        }

        if (item.getItemId() == R.id.action_premium) {
            // The trial label appears only when a trial is allowed and no store-exclusive product
            // is returned; otherwise the row offers to become premium.
            if(SubscriptionUtils.canTryPremium() && PlatformSpecificUtils.getStoreExclusiveProduct() == null) {
                vh.txtName.setText(R.string.try_premium);
            }
            else {
                vh.txtName.setText(R.string.become_premium);
            }
            vh.imgIcon.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            vh.txtName.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            vh.imgIcon.setAlpha(1f);
            vh.txtName.setAlpha(1f);
        }

        // The rate-app row keeps an accent icon but plain black text at 60% opacity.
        if (item.getItemId() == R.id.action_rate_app) {
            vh.imgIcon.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            vh.imgIcon.setAlpha(1f);
            vh.txtName.setTextColor(Color.BLACK);
            vh.txtName.setAlpha(0.6f);
        }
        if (item.getItemId() == R.id.action_create) {
            vh.txtName.setTextColor(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            vh.imgIcon.setColorFilter(App.getGlobalResources().getColor(com.fenvelin.libs.ui.R.color.colorAccent));
            vh.imgIcon.setAlpha(1f);
            vh.txtName.setAlpha(1f);
        }
    }

    /**
     * Drops the premium entry for premium users; drops rate-app unless the user is premium, signed
     * in and getShouldAskAppReview is true; drops notifications when nobody is signed in. For
     * example, a non-premium guest keeps premium and loses both rate-app and notifications.
     */
    private void updateMenuItemsArray() {
        mMenuItems.clear();
        for(int i = 0; i < mMenu.size(); i++) {
            MenuItem item = mMenu.getItem(i);
            if(SubscriptionUtils.isPremium() && item.getItemId() == R.id.action_premium) continue;
            User user = UserAuth.authenticatedUser();
            if((!SubscriptionUtils.isPremium() || user == null || !user.getShouldAskAppReview()) && item.getItemId() == R.id.action_rate_app)
                continue;
            if(user == null && item.getItemId() == R.id.action_notifications) continue;
            // Stores only the id; getItem looks the item up again, so bound rows reflect the
            // menu's current title, icon and checked state.
            mMenuItems.add(mMenu.getItem(i).getItemId());
        }
    }

    /**
     * Re-evaluates the premium and sign-in filters; call it after either state changes so rows
     * appear or disappear.
     */
    public void update() {
        super.notifyDataSetChanged();
        updateMenuItemsArray();
    }

    public Context getContext() {
        return mContext;
    }


    @Override
    public int getItemCount() {
        return mMenuItems.size();
    }

    /**
     * Throws IndexOutOfBoundsException from ArrayList.get when position is outside the id list.
     */
    public Object getItem(int position) {
        int itemId = mMenuItems.get(position);
        // -1 marks a separator entry
        if(itemId == -1) return null;
        else return getMenu().findItem(itemId);
    }

    /**
     * Uses the menu item id itself, widened to long, as the row id.
     */
    @Override
    public long getItemId(int position) {
        return mMenuItems.get(position);
    }

    public Menu getMenu() {
        return mMenu;
    }


    /**
     * Sets the number of notifications shown on the notification item.
     * @param notifCount
     */
    public void setNotifCount(int notifCount) {
        // Triggers a full rebind so the notifications row picks up the new count.
        mNotifCount = notifCount;
        notifyDataSetChanged();
    }

    /**
     * Sets the number of messages.
     * @param messageCount
     */
    public void setMessageCount(int messageCount) {
        mMessageCount = messageCount;
        notifyDataSetChanged();
    }

    public void setCheckedItem(int id) {
        ArrayList<MenuItem> menuItems = new ArrayList<>();
    }





    public void setListener(OnRecyclerViewItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Holds the views of one drawer row plus the MenuItem bound to it in listObject, and forwards
     * taps to the adapter's listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView txtName;
        public TextView txtNotifCount;
        public ImageView imgIcon;
        public ImageView imgLock;
        public MenuItem listObject;

        public View viewGroup;

        private OnRecyclerViewItemClickListener mListener;
        private AreaDownloadRecyclerViewAdapter.OnOptionButtonListener mOptionButtonListener;

        public ViewHolder(View itemView, NavigationDrawerMenuAdapter adapter) {
            super(itemView);
            viewGroup = itemView;
            viewGroup.setOnClickListener(ViewHolder.this);
            // Captured once here; a listener set on the adapter afterwards is not seen by this
            // holder.
            mListener = adapter.mListener;

            //Initialize components
            txtName = (TextView) itemView.findViewById(com.fenvelin.universal.R.id.txtName);
            imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
            txtNotifCount = (TextView) itemView.findViewById(R.id.txtNotifCount);
            imgLock = (ImageView) itemView.findViewById(R.id.imgLock);
        }

        @Override
        public void onClick(View view) {
            // Only taps on the row's root view are forwarded, and they are ignored when no
            // listener was set at construction.
            if(view == viewGroup) {
                if(mListener != null) {
                    mListener.onItemClicked(ViewHolder.this);
                }
            }
        }


    }

}

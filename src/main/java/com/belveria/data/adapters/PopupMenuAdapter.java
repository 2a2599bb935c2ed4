/*
 * Renders each item of an Android Menu as a list row, choosing one of three layouts: a checkable
 * row with a settings gear button when the item has an action view, a multiple-choice row for
 * other checkable items, and a plain text row otherwise. Items are read from the Menu on every
 * call, so the count, titles, checked state and enabled state always follow the menu's current
 * state. The gear opens notification settings by a route chosen from the API level and from
 * whether HuaweiUtils returns a notification-settings intent.
 */
package com.belveria.data.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.devicescompatibility.HuaweiUtils;
import com.fenvelin.libs.ui.R;
import com.fenvelin.libs.util.android.DPI;
import com.fenvelin.libs.util.dialogs.DialogBuilder;
import com.belveria.ui.screens.SettingsActivity;

public class PopupMenuAdapter extends BaseAdapter {

    private Context mContext;
    private Menu mMenu;

    public PopupMenuAdapter(Context context, Menu menu){
        mContext = context;
        mMenu = menu;
    }

    @Override
    public int getCount() {
        return mMenu.size();
    }

    @Override
    public Object getItem(int pos) {
        return mMenu.getItem(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id.
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        View returnedView;
        MenuItem menuItem = mMenu.getItem(pos);
        // The action view only marks the item for the gear layout. Its own content is never added
        // to the row.
        if(menuItem.getActionView()!=null){
            //Then the checked items got a "settings" view, to redirect the user to the settings.
            FrameLayout frame = new FrameLayout(mContext);
            // The frame fills the row, because the inflated text view below is created with no
            // parent and so drops its layout params.
            frame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            LayoutInflater inflater = LayoutInflater.from(mContext);
            CheckedTextView textView = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
            frame.addView(textView);
            // Padding is given in dp and converted to pixels. The right padding is 10dp, and the
            // left padding keeps the layout's own value.
            textView.setPadding(textView.getPaddingLeft(),DPI.toPixels(15),DPI.toPixels(10),DPI.toPixels(15));

            ImageButton button = new ImageButton(mContext);
            button.setImageResource(R.drawable.ic_settings_black_24dp);
            // Keeping the button unfocusable lets the row itself still receive item clicks in a
            // list, since a focusable child would take them.
            button.setFocusable(false);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 45dp right margin keeps the gear clear of the check mark at the row's right end.
            params.rightMargin = DPI.toPixels(45);
            params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            button.setLayoutParams(params);

            // The background is cleared first, then replaced below with the theme's borderless
            // selectable background.
            button.setBackground(null);
            frame.addView(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Below Android O this opens the app's own SettingsActivity directly on the
                    // notification preference fragment, with the headers list hidden. From O on,
                    // it uses the system per-app notification screen.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                        Intent intent = new Intent(mContext, SettingsActivity.class);
                        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.NotificationPreferenceFragment.class.getName());
                        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                        mContext.startActivity(intent);
                    } else {
                        // When HuaweiUtils returns an intent, that intent is not launched; an
                        // informational dialog is shown instead. The cast requires mContext to be
                        // an Activity.
                        if(HuaweiUtils.getNotificationSettingsIntent()!=null){
                            //Means we are running on a Huawei device ...
                            new DialogBuilder((Activity)mContext, -475)
                                    .setTitle(com.fenvelin.apps.belveria.R.string.pref_title_notif_settings)
                                    .setCaption(com.fenvelin.apps.belveria.R.string.dialog_caption_huawei_notif_settings)
                                    .setButtons(new int[] {R.string.ok})
                                    .build();
                        }
                        else{
                            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            // EXTRA_APP_PACKAGE tells the system screen which app's notification
                            // channels to show.
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, App.getApplication().getPackageName());
                            mContext.startActivity(intent);
                        }
                    }
                }
            });

            int[] attrs = new int[] { android.R.attr.selectableItemBackgroundBorderless };
            // The TypedArray must be recycled after reading. The drawable is read before recycle()
            // for this reason.
            TypedArray a = mContext.obtainStyledAttributes(attrs);
            Drawable drawable = a.getDrawable(0);
            a.recycle();
            button.setBackground(drawable);

            // The row is freshly inflated and so starts unchecked; only the checked case needs
            // setting.
            if(menuItem.isChecked()) {
                textView.setChecked(true);
            }
            textView.setText(menuItem.getTitle());
            // A disabled menu item gives a disabled row text, while the gear button stays
            // clickable.
            textView.setEnabled(menuItem.isEnabled());
            returnedView = frame;

        }
        else {
            // Checkable items without an action view get the same padded multiple-choice row, with
            // no gear.
            if (menuItem.isCheckable()) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                CheckedTextView textView = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
                textView.setPadding(textView.getPaddingLeft(), DPI.toPixels(15), DPI.toPixels(10), DPI.toPixels(15));
                if (menuItem.isChecked()) {
                    textView.setChecked(true);
                }
                textView.setText(menuItem.getTitle());
                textView.setEnabled(menuItem.isEnabled());
                returnedView = textView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                TextView textView = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
                textView.setText(menuItem.getTitle());
                textView.setEnabled(menuItem.isEnabled());
                returnedView = textView;
            }
        }
        if(pos>0 && !(mMenu.getItem(pos).getGroupId()==mMenu.getItem(pos-1).getGroupId()))
            ;
        return returnedView;
    }

}

/*
 * Customises the library's battery help dialog: its header takes the app's warning colour, and the
 * more-info action opens a browser at a page named after the device's maker.
 */
package com.belveria.battery.helper;

import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.battery.helper.AndroidBatteryBackgroundHelper;
import com.fenvelin.libs.util.android.IntentUtils;

import java.util.Locale;

/**
 * The app's battery help dialog: a warning-coloured header, and a "more info" link to the page
 * that explains the background restrictions of the device's maker.
 */
public class SityTrailBatteryBackgroundHelper extends AndroidBatteryBackgroundHelper {

    private static final String MORE_INFO_URL = "https://dontkillmyapp.com/";

    public SityTrailBatteryBackgroundHelper(Context context, Kind kind) {
        super(context, kind);
    }

    @Override
    protected void showMoreInfoLink() {
        // A null maker gives an empty suffix, so the base page opens; Locale.ROOT keeps the
        // lowercasing the same in every locale, e.g. "Maker" becomes "maker".
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(Locale.ROOT) : "";
        IntentUtils.sendBrowserIntent(mContext, MORE_INFO_URL + manufacturer);
    }

    @Override
    protected int getHeaderColor() {
        return ContextCompat.getColor(mContext, R.color.colorWarning);
    }
}

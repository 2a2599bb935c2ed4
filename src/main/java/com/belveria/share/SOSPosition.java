/*
 * Builds and launches an SOS share of a location. A map search link to the coordinates is inserted
 * into a message supplied by the caller. That message is then placed, together with app store
 * links, in a localized template and sent as plain text through the system chooser.
 */
package com.belveria.share;

import android.app.Activity;
import android.location.Location;

import androidx.core.app.ShareCompat;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;

public class SOSPosition {

    private String mTitle;
    private Location mPosition;
    private String mMessage;

    public SOSPosition(Location position, String title, String message){
        mTitle = title;
        mPosition = position;
        mMessage = message;
    }

    public void share(Activity context){
        // Coordinates are appended in Java's default double form, for example 48.8566,2.3522.
        String googleMapShortLink = "https://www.google.com/maps/search/?api=1&query=" + mPosition.getLatitude() + "," + mPosition.getLongitude();
        // This uses String.replace, not formatting: every literal %1$s becomes the link, and a
        // message without it is sent unchanged.
        String message = mMessage.replace("%1$s", googleMapShortLink);
        String playStoreLink = "Google Play Store : https://play.google.com/store/apps/details?id=com.fenvelin\n\nApp Store : https://itunes.apple.com/" + App.getGlobalResources().getString(R.string.current_language_code) + "/app/sitytrail-france/id424842434?mt=8";
        String text = App.getGlobalResources().getString(R.string.share_sos, message, playStoreLink);
        ShareCompat.IntentBuilder
            .from(context)
            .setText(text)
            .setSubject("Sitytrail - " + mTitle)
            .setType("text/plain")
            .setChooserTitle(R.string.nav_drawer_sos)
            .startChooser();
    }
}

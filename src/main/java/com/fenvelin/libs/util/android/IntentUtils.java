/*
 * Builds implicit intents that show a position on a map, open the dialer, open a URL or share
 * plain text, then starts them from the given context. Every method wraps its work in the same try
 * block, so when no installed app can handle the intent, the ActivityNotFoundException becomes a
 * short error_no_activity_found toast instead of a crash. Other exceptions, such as those from a
 * null location or number, are not caught and reach the caller.
 */
package com.fenvelin.libs.util.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import com.fenvelin.libs.R;

import java.util.Locale;

public class IntentUtils {

	public static void sendGoogleMapIntent(Context context, Location location) {
	    try {
			double lat = location.getLatitude();
		    double lon = location.getLongitude();
		    String label = "";
		    String uriBegin = "geo:0,0";
		    // With the empty label the query is just "@lat,lon": 48.5 and 2.25 give
		    // "@48.500000,2.250000". Locale.ENGLISH keeps a decimal point instead of a comma,
		    // which would clash with the separator.
		    String query = String.format(Locale.ENGLISH, "%s@%f,%f", label, lat, lon);
		    // Percent-encodes the query, so '@' and ',' become escapes; the 0,0 coordinates of the
		    // geo URI leave the position to the q parameter.
		    String encodedQuery = Uri.encode(query, "UTF-8");
		    String uriString = uriBegin + "?q=" + encodedQuery;
		    Uri uri = Uri.parse(uriString);
		    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
		    // With the package fixed, a missing Google Maps app leads to the toast even when
		    // another map app is installed.
		    intent.setPackage("com.google.android.apps.maps");
            context.startActivity(intent);
	    }
	    catch (ActivityNotFoundException e) {
	        Toast.makeText(context, R.string.error_no_activity_found, Toast.LENGTH_SHORT).show();
	    }
	}
	
	public static void sendNavigationIntent(Context context, Location location) {
		try {
			double lat = location.getLatitude();
		    double lon = location.getLongitude();
		    String label = "";
		    String uriBegin = "geo:0,0";
		    String query = String.format(Locale.ENGLISH, "%s@%f,%f", label, lat, lon);
		    String encodedQuery = Uri.encode(query, "UTF-8");
		    String uriString = uriBegin + "?q=" + encodedQuery;
		    Uri uri = Uri.parse(uriString);
            // No package is set here, so any app registered for geo URIs may handle the same
            // query.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error_no_activity_found, Toast.LENGTH_SHORT).show();
        }
	}
	
	public static void sendCallIntent(Context context, String number) {
	    try {
	        String uri = "tel:" + number.trim();
	        // ACTION_DIAL only opens the dialer with the trimmed number filled in; the user still
	        // places the call.
	        Intent intent = new Intent(Intent.ACTION_DIAL);
	        intent.setData(Uri.parse(uri));
	        context.startActivity(intent);
	    }
	    catch (ActivityNotFoundException e) {
	        Toast.makeText(context, R.string.error_no_activity_found, Toast.LENGTH_SHORT).show();	        
	    }
	}
	
	public static void sendBrowserIntent(Context context, String url) {
	    try {
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity, such
	        // as the application context.
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.setData(Uri.parse(url));
	        context.startActivity(intent);
	    }
	    catch (ActivityNotFoundException e) {
	        Toast.makeText(context, R.string.error_no_activity_found, Toast.LENGTH_SHORT).show();	        
	    }
	}
	
	public static void shareApp(Context context, String mailBody) {
	    try {
	        Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_SEND);
	        intent.putExtra(Intent.EXTRA_TEXT, mailBody);
	        intent.setType("text/plain");
	        context.startActivity(intent);
	    }
	    catch (ActivityNotFoundException e) {
	        Toast.makeText(context, R.string.error_no_activity_found, Toast.LENGTH_SHORT).show();	        
	    }
	}
	
	public static void sendTextIntent(Context context, String text) {
	    try {
	        Intent sendIntent = new Intent();
	        sendIntent.setAction(Intent.ACTION_SEND);
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
	        context.startActivity(sendIntent);
	    }
	    catch (ActivityNotFoundException e) {
	        Toast.makeText(context, R.string.error_no_activity_found, Toast.LENGTH_SHORT).show();	        
	    }
	}
	
}

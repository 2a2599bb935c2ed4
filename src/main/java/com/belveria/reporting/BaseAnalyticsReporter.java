/*
 * Abstract base for analytics reporters that leaves the AnalyticsReporterHandler calls to
 * subclasses. Its static helper turns a catalog object into an event parameter map that describes
 * the object, its author, and whether the author is the signed-in user. The nested Constants class
 * holds the event names and parameter keys these reporters use.
 */
package com.belveria.reporting;

import com.fenvelin.libs.reporting.AnalyticsReporterHandler;
import com.belveria.data.Community;
import com.belveria.data.STCatalogObject;
import com.belveria.data.Trail;
import com.belveria.data.User;
import com.belveria.data.UserAuth;

import java.util.HashMap;

public abstract class BaseAnalyticsReporter implements AnalyticsReporterHandler {
    /**
     * Example: a Trail authored by a Community with label 2 gives gl_trail_id,
     * gl_author_community_id, gl_author_type "community", gl_author_label "GUIDE", and
     * gl_source_type "catalog" unless the author id equals the current user's id. An object with
     * no author yields only its id key.
     */
    public static HashMap<String, Object> getObjectAnalyticsData(STCatalogObject object) {
        final HashMap<String, Object> result = new HashMap<>();
        // Any object that is not a Trail is reported under the POI id key.
        if(object instanceof Trail) {
            result.put(Constants.EVENTPARAM_TRAIL_ID, object.getID());
        } else {
            result.put(Constants.EVENTPARAM_POI_ID, object.getID());
        }
        if(object.getAuthor() != null) {
            final String authorType;
            final int authorLabel;
            // Only community authors carry a label; a user author always gets label 0, which maps
            // to "NONE".
            if(object.getAuthor() instanceof Community) {
                result.put(Constants.EVENTPARAM_AUTHOR_COMMUNITY_ID, object.getAuthor().getID());
                authorType = "community";
                authorLabel = ((Community) object.getAuthor()).getLabel();
            }
            else {
                result.put(Constants.EVENTPARAM_AUTHOR_USER_ID, object.getAuthor().getID());
                authorType = "user";
                authorLabel = 0;
            }
            result.put(Constants.EVENTPARAM_AUTHOR_TYPE, authorType);
            // Labels 0 to 3 map to NONE, PRO, GUIDE and GUIDE+; any other value, for example 7,
            // also falls back to "NONE".
            result.put(Constants.EVENTPARAM_AUTHOR_LABEL, authorLabel == 0 ? "NONE" :
                    authorLabel == 1 ? "PRO" :
                            authorLabel == 2 ? "GUIDE" :
                                    authorLabel == 3 ? "GUIDE+" : "NONE");

            User currentUser = UserAuth.authenticatedUser();
            // "mine" requires a signed-in user whose id equals the author id; a logged-out session
            // or any other author gives "catalog".
            result.put(Constants.EVENTPARAM_SOURCE_TYPE, currentUser != null && object.getAuthor().getID() == currentUser.getID() ? "mine" : "catalog");
        }
        return result;
    }

    /**
     * Event names use the "event_" prefix and are passed as the category to trackEvent; the
     * parameter keys use the "gl_" prefix.
     */
    public static class Constants {
        public static final String EVENT_DOWNLOAD_TRAIL = "event_download_trail";
        public static final String EVENT_REPLACE_TRAIL = "event_download_trail";
        public static final String EVENT_IMPORT_GPX = "event_upload_gpx";
        public static final String EVENT_IMPORT_GPX_AUTO_UPLOAD = "event_upload_gpx_auto_upload";
        public static final String EVENT_OPEN_TRAIL = "event_open_trail";
        @Deprecated
        public static final String EVENT_OPEN_TRAIL_IN_GE = "event_open_trail_in_ge";
        public static final String EVENT_RECORD_START = "event_record_start";
        public static final String EVENT_RECORD_END = "event_record_end";
        public static final String EVENT_FOLLOW_START = "event_follow_start";
        public static final String EVENT_FOLLOW_END = "event_follow_end";
        public static final String EVENTPARAM_FOLLOW_PROGRESS = "gl_follow_progress";
        public static final String EVENT_SHARE_FOLDER_AS_TEXT = "event_share_folder_astext";
        public static final String EVENT_SHARE_FOLDER_AS_QRCODE = "event_share_folder_asqr";
        public static final String EVENT_SHARE_TRAIL_AS_TEXT = "event_share_trail_astext";
        public static final String EVENT_SHARE_TRAIL_AS_QRCODE = "event_share_trail_asqr";
        public static final String EVENT_SHARE_TRAIL_AS_KML = "event_share_trail_askml";
        public static final String EVENT_SHARE_TRAIL_AS_GPX = "event_share_trail_asgpx";
        public static final String EVENT_SHARE_PLACE_AS_TEXT = "event_share_place_astext";
        public static final String EVENT_SHARE_PLACE_AS_QRCODE = "event_share_place_asqr";
        public static final String EVENT_SHARE_USER_AS_TEXT = "event_share_user_astext";
        public static final String EVENT_SHARE_USER_AS_QRCODE = "event_share_user_asqr";
        public static final String EVENT_SHARE_COMMUNITY_AS_TEXT = "event_share_community_astext";
        public static final String EVENT_SHARE_COMMUNITY_AS_QRCODE = "event_share_community_asqr";
        public static final String EVENT_SHARE_INSTAGRAM_PHOTO = "event_share_instagram_photo";
        public static final String EVENT_UPLOAD_TRAIL = "event_upload_trail";
        public static final String EVENT_UPLOAD_PLACE = "event_upload_place";
        public static final String EVENT_FOLLOW_INTEGRITY_WARNING = "event_follow_integrity_warning";
        public static final String EVENT_RECORD_INTEGRITY_WARNING = "event_record_integrity_warning";
        public static final String EVENT_SKIP_QUICK_GUIDE = "event_skip_quick_guide";
        public static final String EVENT_GRAPH_VIEW_FAILED = "event_graph_view_failed";
        public static final String EVENT_AD_LOAD_FAILED = "event_ad_load_failed";
        public static final String EVENT_RATE_APP_MANUALLY = "event_rate_app_manual";
        public static final String EVENT_RATE_APP_TRIGGERED = "event_rate_app_triggered";

        /**
         * These keys are the ones getObjectAnalyticsData fills.
         */
        public static final String EVENTPARAM_TRAIL_ID = "gl_trail_id";
        public static final String EVENTPARAM_POI_ID = "gl_poi_id";
        public static final String EVENTPARAM_AUTHOR_COMMUNITY_ID = "gl_author_community_id";
        public static final String EVENTPARAM_AUTHOR_USER_ID = "gl_author_user_id";
        public static final String EVENTPARAM_AUTHOR_TYPE = "gl_author_type";
        public static final String EVENTPARAM_AUTHOR_LABEL = "gl_author_label";
        public static final String EVENTPARAM_SOURCE_TYPE = "gl_source_type";

    }
}

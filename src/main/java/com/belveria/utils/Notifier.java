/*
 * Gathers the app's notification setup and checks. A lazily created shared instance registers one
 * channel per alert kind on API 26+, builds notifications bound to a channel, and checks whether
 * the system will show them. Static checks decide from preferences whether sound, vibration or
 * speech apply. Below API 26 the app's own preference switches decide. From API 26 the sound and
 * vibration checks return true and every kind is listed as enabled, so per-kind control rests with
 * channel settings. Channels must be created before notifications are posted or checked on them.
 */
package com.belveria.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;

import java.util.ArrayList;
import java.util.List;

public class Notifier {
    private static Notifier instance;

    /**
     * The system stores each channel's settings under its id, so changing one of these strings
     * creates a new channel instead of altering the existing one.
     */
    public static final String NOTIF_CHANNEL_FOLLOW = "001_FOLLOW";
    public static final String NOTIF_CHANNEL_OUT_OF_TRAIL = "002_OUT_OF_TRAIL";
    public static final String NOTIF_CHANNEL_TRAIL_COMPLETED = "003_TRAIL_COMPLETED";
    public static final String NOTIF_CHANNEL_NEAR_PLACE = "004_NEAR_PLACE";
    public static final String NOTIF_CHANNEL_RECORD = "005_RECORD";
    public static final String NOTIF_CHANNEL_MAP_DOWNLOAD_COMPLETED = "006_MAP_DOWNLOAD_COMPLETED";
    public static final String NOTIF_CHANNEL_MAP_DOWNLOAD_PROGRESS = "007_MAP_DOWNLOAD_PROGRESS";
    public static final String NOTIF_CHANNEL_ERRORS = "008_ERRORS";
    public static final String NOTIF_CHANNEL_WATCH_FOLLOW_LEFT = "009_WATCH_FOLLOW_LEFT";
    public static final String NOTIF_CHANNEL_WATCH_FOLLOW_RIGHT = "010_WATCH_FOLLOW_RIGHT";
    public static final String NOTIF_CHANNEL_WATCH_FOLLOW = "011_WATCH_FOLLOW";
    public static final String NOTIF_CHANNEL_BEACON = "012_BEACON";
    public static final String NOTIF_CHANNEL_RECORD_WARNING = "GPS_RECORD_WARNING";

    /**
     * Created on the first call and reused afterwards.
     */
    public static Notifier instance() {
        if (instance == null) instance = new Notifier();
        return instance;
    }

    /**
     * On API 26+ the builder is tagged with channelId. Any exception from build() yields null, so
     * callers must handle a null Notification.
     */
    public Notification buildNotification(NotificationCompat.Builder builder, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }

        Notification notification;
        try {
            notification = builder.build();
        } catch (Exception e) {
            notification = null;
        }

        return notification;
    }

    /**
     * Registers a channel for each of the thirteen ids above. Recreating an existing channel keeps
     * the changes the user made to it, so this can run on every start.
     */
    public void createNotificationChannels() {
        // Notification channels only exist on API 26+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            this.createNotificationChannel(NOTIF_CHANNEL_FOLLOW, R.string.pref_title_notif_follow, R.string.pref_caption_notif_follow, null);
            // The watch-follow channels take an explicit high importance. The one registered with
            // a null sound keeps the default sound and still gets high importance.
            this.createNotificationChannelWithImportance(NOTIF_CHANNEL_WATCH_FOLLOW_LEFT, R.string.pref_title_notif_watch_follow_left, R.string.pref_caption_notif_watch_follow, NotificationManager.IMPORTANCE_HIGH, R.raw.guitar_left);
            this.createNotificationChannelWithImportance(NOTIF_CHANNEL_WATCH_FOLLOW_RIGHT, R.string.pref_title_notif_watch_follow_right, R.string.pref_caption_notif_watch_follow, NotificationManager.IMPORTANCE_HIGH, R.raw.guitar_right);
            this.createNotificationChannelWithImportance(NOTIF_CHANNEL_WATCH_FOLLOW, R.string.pref_title_notif_watch_follow, R.string.pref_caption_notif_watch_follow, NotificationManager.IMPORTANCE_HIGH, null);
            this.createNotificationChannel(NOTIF_CHANNEL_OUT_OF_TRAIL, R.string.pref_title_out_of_trail, R.string.pref_caption_out_of_trail, R.raw.beep);
            this.createNotificationChannel(NOTIF_CHANNEL_TRAIL_COMPLETED, R.string.pref_title_trail_completed, R.string.pref_caption_trail_completed, R.raw.trailcompletion_2tones);
            this.createNotificationChannel(NOTIF_CHANNEL_NEAR_PLACE, R.string.pref_title_near_place, R.string.pref_caption_near_place, R.raw.twotones);
            this.createNotificationChannel(NOTIF_CHANNEL_RECORD, R.string.pref_title_notif_record, R.string.pref_caption_notif_record, null);
            this.createNotificationChannel(NOTIF_CHANNEL_RECORD_WARNING, R.string.pref_title_notif_record_warning, R.string.pref_caption_notif_record_warning, R.raw.beep);
            this.createNotificationChannel(NOTIF_CHANNEL_MAP_DOWNLOAD_PROGRESS, R.string.pref_title_notif_map_download_progress, R.string.pref_caption_notif_map_download_progress, null);
            this.createNotificationChannel(NOTIF_CHANNEL_MAP_DOWNLOAD_COMPLETED, R.string.pref_title_map_download_completed, R.string.pref_caption_map_download_completed, R.raw.end_download);
            this.createNotificationChannel(NOTIF_CHANNEL_BEACON, R.string.pref_title_notif_beacon, R.string.pref_caption_notif_beacon, null);
            this.createNotificationChannel(NOTIF_CHANNEL_ERRORS, R.string.pref_title_notif_errors, R.string.pref_caption_notif_errors, null);
        }
    }

    /**
     * The caller sets the importance. A sound, if given, uses ringtone usage, and no vibration
     * pattern is set.
     */
    public void createNotificationChannelWithImportance(String channelId, int channelTitleRessourceId, int channelDescriptionRessourceId, int importance, Integer soundResourceId) {
        // Notification channels only exist on API 26+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String name = App.getGlobalResources().getString(channelTitleRessourceId);
            String description = App.getGlobalResources().getString(channelDescriptionRessourceId);
            NotificationChannel channel;
            channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            if (soundResourceId != null) {
                channel.setSound(getSoundUri(soundResourceId),
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build());
            }

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = App.getApplication().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void createNotificationChannel(String channelId, int channelTitleRessourceId, int channelDescriptionRessourceId, Integer soundResourceId) {
        // Notification channels only exist on API 26+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String name = App.getGlobalResources().getString(channelTitleRessourceId);
            String description = App.getGlobalResources().getString(channelDescriptionRessourceId);

            // A sound resource raises the channel to high importance and no sound gives low. For
            // example, the record channel (null) is low, while out-of-trail (beep) is high.
            int importance = soundResourceId == null ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel;
            channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            if (soundResourceId != null) {
                // Allow notification to play sound file
                channel.setSound(Uri.parse("android.resource://" + App.getApplication().getPackageName() + "/" + soundResourceId),
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build());
                // No delay, then vibrate for 1000 ms.
                channel.setVibrationPattern(new long[]{0, 1000});
            }

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = App.getApplication().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the preference keys of the notification kinds that are on. Below API 26 the list is
     * empty when the master switch is off. Otherwise it holds each of the four keys whose value
     * (default true) is set. On API 26+ all four keys are always returned.
     */
    public List<String> getEnabledNotifications() {
        boolean isONotification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        List<String> enabledNotifications = new ArrayList<>();
        // The master switch is honoured only below API 26, because isONotification makes the
        // condition false.
        if (!App.getPreferences().getBoolean("app.notifications.enabled", true) && !isONotification) {
            return enabledNotifications;
        }
        if (App.getPreferences().getBoolean("app.notifications.alerts.outOfTrail.enabled2", true) || isONotification) {
            enabledNotifications.add("app.notifications.alerts.outOfTrail.enabled2");
        }
        if (App.getPreferences().getBoolean("app.notifications.notifications.gpsAutomaticDisabling.enabled", true) || isONotification) {
            enabledNotifications.add("app.notifications.notifications.gpsAutomaticDisabling.enabled");
        }
        if (App.getPreferences().getBoolean("app.notifications.mapDownloadCompleted.enabled", true) || isONotification) {
            enabledNotifications.add("app.notifications.mapDownloadCompleted.enabled");
        }
        if (App.getPreferences().getBoolean("app.notifications.notifications.nearPlace.enabled", true) || isONotification) {
            enabledNotifications.add("app.notifications.notifications.nearPlace.enabled");
        }
        return enabledNotifications;
    }

    /**
     * Keys outside the two notification prefixes throw IllegalArgumentException, even on API 26+,
     * because this check runs first.
     */
    public static boolean isSoundActive(String preferenceName, boolean defaultvalue) {
        if (!preferenceName.startsWith("app.notifications") && !preferenceName.startsWith("app.watch.notifications"))
            throw new IllegalArgumentException("Only notifications preferences are accepted!");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return true;

        // Below API 26 the result is true only when three things hold: the master switch is on,
        // the named preference is on, and the sound choice is "both" or is "alert" with ".alerts."
        // in the key. Example: with choice "alert",
        // app.notifications.notifications.nearPlace.enabled gives false.
        if (App.getPreferences().getBoolean("app.notifications.enabled", true)) {
            String soundChoice = App.getPreferences().getString("app.notifications.sound", "both");
            boolean isAlert = preferenceName.contains(".alerts.");
            if ((soundChoice.equals("both") || (isAlert && soundChoice.equals("alert"))) && App.getPreferences().getBoolean(preferenceName, defaultvalue)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The same rules as isSoundActive, using the vibrate choice, but with no prefix check on the
     * key.
     */
    public static boolean isVibrationActive(String preferenceName, boolean defaultvalue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return true;

        if (App.getPreferences().getBoolean("app.notifications.enabled", true)) {
            String vibrateChoice = App.getPreferences().getString("app.notifications.vibrate", "both");
            boolean isAlert = preferenceName.contains(".alerts.");
            if ((vibrateChoice.equals("both") || (isAlert && vibrateChoice.equals("alert"))) && App.getPreferences().getBoolean(preferenceName, defaultvalue)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Speech has no API-level shortcut. The app.speech.enabled switch (default true) gates the
     * per-kind preference.
     */
    public static boolean isVoiceActive(String preferenceName, boolean defaultvalue) {
        if (App.getPreferences().getBoolean("app.speech.enabled", true)) {
            return App.getPreferences().getBoolean(preferenceName, defaultvalue);
        } else {
            return false;
        }
    }

    /**
     * Returns false when an interruption filter is active or the app's notifications are off. On
     * API 26+ it also returns false when the channel id is empty or the channel's importance is
     * NONE. With the flag true, a channel below DEFAULT importance also gives false, such as the
     * low channels created for kinds with no sound.
     */
    public boolean isNotificationChannelEnabled(Context context, String firstChannelCheckedId, boolean channelMustBeOfMinImportanceDefault) {
        boolean systemNotificationsEnabled = true;

        // We first check that there is no interruption filter (for exemple "Priority" or "Alarm Only")
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int interruptionFilter = notificationManager.getCurrentInterruptionFilter();

        // INTERRUPTION_FILTER_ALL is 1. The priority, none and alarms filters are higher and
        // block, while UNKNOWN (0) counts as allowed.
        if (interruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL) {
            systemNotificationsEnabled = false;
        } else {
            NotificationManagerCompat compatNotificationManager = NotificationManagerCompat.from(context);
            systemNotificationsEnabled = compatNotificationManager.areNotificationsEnabled();

            if (systemNotificationsEnabled) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!TextUtils.isEmpty(firstChannelCheckedId)) {
                        // The channel must already exist, because its importance is read without a
                        // null check.
                        NotificationChannel channel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(firstChannelCheckedId);
                        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                            systemNotificationsEnabled = false;
                        } else {
                            if (channelMustBeOfMinImportanceDefault == true) {
                                systemNotificationsEnabled = channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT;
                            }
                        }
                    } else {
                        systemNotificationsEnabled = false;
                    }
                }
            }
        }
        return systemNotificationsEnabled;
    }

    public static String getDefaultNotificationSoundUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
    }

    /**
     * Builds an android.resource URI from the package name and the raw resource's numeric id.
     */
    public static Uri getSoundUri(int resourceID) {
        return (Uri.parse("android.resource://" + App.getApplication().getPackageName() + "/" + resourceID));
    }

    /**
     * Maps a stored sound name to its raw resource. Any other name gives -1, which callers must
     * check before using it as a resource id.
     */
    public static int getSoundResourceId(String soundUri){
        switch(soundUri){
            case "guitare_left":
                return R.raw.guitar_left;
            case "guitare_right":
                return R.raw.guitar_right;
            case "piano_left":
                return R.raw.piano_left;
            case "piano_right":
                return R.raw.piano_right;
            case "vintage_left":
                return R.raw.vintage_left;
            case "vintage_right":
                return R.raw.vintage_right;
            default:
                return -1;
        }
    }
}

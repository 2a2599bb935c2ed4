/*
 * Turns navigation events into spoken and haptic guidance for a tracking service. Each entry point
 * checks user preferences and platform speech support, then passes its text to speak. speak sends
 * the text to the wearable channel, voices it on the phone through TTSManager in the app's
 * language, and then blocks further phone speech for 3 seconds using mSpeaking. Place descriptions
 * are loaded from the database and spoken sentence by sentence on a worker thread. start and stop
 * add and remove this object as a TTSManager listener, but its DataManagerListener callbacks do
 * nothing.
 */
package com.belveria.location;

import android.os.Handler;
import android.os.Looper;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.tracking.modules.navigation.ProgressInfo;
import com.fenvelin.libs.ui.Vibrator;
import com.fenvelin.libs.util.ArrayUtils;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.fenvelin.libs.wearable.WearableCommunicator;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.fenvelin.belveria.entities.Pois;
import com.belveria.data.Place;
import com.belveria.data.Record;
import com.belveria.data.Trail;
import com.belveria.data.converters.PlaceConverter;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.data.managers.TTSManager;
import com.belveria.data.measure.MeasureDisplayer;
import com.belveria.data.measure.MeasurePreferences;
import com.belveria.data.measure.TextDisplay;
import com.belveria.service.GPSRecorderService;
import com.belveria.service.GPSTrackerService;
import com.belveria.utils.DistanceFormatterFactory;
import com.belveria.utils.Notifier;

import java.util.ArrayList;
import java.util.List;

public class BackgroundSpeechSynthesis implements DataManagerListener {

    /**
     * The owning tracking service; it supplies trail-following state, the outside alarm level,
     * guidance notifications and the vibrator context.
     */
    private      GPSTrackerService mService;
    /**
     * True for 3 seconds after each phone utterance from speak. It is set on the caller's thread
     * and cleared on the main thread. While true, it suppresses phone speech in both speak and
     * runSynthesisForPlace.
     */
    private boolean mSpeaking;

    public BackgroundSpeechSynthesis(GPSTrackerService service) {
        mService = service;
    }

    /**
     * Pair with stop on the same instance to remove the TTSManager registration.
     */
    public void start() {
        TTSManager.instance().addListener(this);
    }

    public void stop() {
        TTSManager.instance().removeListener(this);
    }

    @Deprecated
    public void runSynthesisSummary(Trail trail) {
        ProgressInfo navInfo = mService.getTrailFollowingChecker().getNavInfo();
        // Without navigation info there is nothing to summarise, so nothing is spoken.
        if (navInfo == null) return;
        double rd = navInfo.getRemainingDistance();
        String summaryTemplate = "Il vous reste %s à parcourir pour un temps restant estimé de %s";

        // The remaining distance is truncated to a whole number before formatting.
        String ds = DistanceFormatterFactory.getDistanceFormatter(5).format((long) rd);

        String ts = "";
        GPSRecorderService recordService = ((GPSRecorderService)ServiceRunner.getRunner(GPSRecorderService.class).getService());
        Record currentRecord = null;
        if (recordService != null) {
            currentRecord = recordService.getRecord();
        }
        // Requests only the remaining-time measure; currentRecord stays null when the recorder
        // service is not running.
        MeasureDisplayer displayer = new MeasureDisplayer(currentRecord, MeasurePreferences.include(ArrayUtils.buildArrayList(new String[]{"custom.time.remaining"})));
        if (!displayer.getDisplays().isEmpty())
            ts = ((TextDisplay)displayer.getDisplays().get(0)).getValue();
        else ts = "---";
        // Catches both the "---" fallback above and any displayed value containing two dashes, so
        // no partial sentence is spoken.
        if (ts.contains("--")) {
            return;
        }


        // Expects an "h:mm" value. For example, "1:25" gives h=1 and min=25, producing "1heures 25
        // minutes". "2:00" gives "2heures", and "0:40" gives "40minutes".
        String[] tparts = ts.split(":");
        int h = Integer.parseInt(tparts[0]);
        int min = Integer.parseInt(tparts[1]);
        String tString = "";
        if (h > 0 && min > 0) {
            tString = ""+h+"heures "+min+" minutes";
        }
        else if (h > 0) {
            tString = ""+h+"heures";
        }
        else {
            tString = ""+min+"minutes";
        }
        String finalSpeakString = String.format(summaryTemplate, ds,tString);

        speak(finalSpeakString);
        GLog.d(this,finalSpeakString);
    }

    public void runSynthesisImmediatly() {
        // The speech preference and platform support are both checked before any trail state is
        // read.
        if (!App.getPreferences().getBoolean("app.speech.enabled",true)) return;

        if (!PlatformSpecificUtils.isSpeechSynthesisAvailable()) return;

        // When no trail is being followed, nothing is spoken.
        if (mService.getTrailFollowingChecker() != null) {
            // On track, the current instruction goes through speakNotification, which also honours
            // the auto-voice preference. Off track, the outside-trail message is spoken regardless
            // of that preference.
            if (mService.getTrailFollowingChecker().getNavInfo().isOnTrack()) {
                Navigation.Notification notification = mService.getTrailFollowingChecker().buildNotificationForCurrent();
                speakNotification(notification);
            } else {
                String toSpeak = App.getGlobalResources().getString(R.string.tts_outside_trail);
                speak(toSpeak);
                GLog.d(this,toSpeak);
            }
        }
    }

    private void addDelayForNextSpeakEvent() {
        mSpeaking = true;
        
        // Posting to the main looper lets this be called from any thread; 3000 ms later the flag
        // drops and phone speech can resume.
        new Handler(Looper.getMainLooper()).postDelayed(() -> mSpeaking = false, 3000);

    }

    private void speakNotification(Navigation.Notification notification) {
        if (notification == null) return;
        if (!App.getPreferences().getBoolean("app.speech.enabled",true)) return;
        
        if (!App.getPreferences().getBoolean("app.navigation.autoVoice",true)) return;
        
        // The notification supplies a string resource name n and arguments a. The name is resolved
        // to an R.string id and formatted with the first argument only; any further arguments are
        // ignored.
        String toSpeak = notification.getText((n, a) -> {
            int id = AndroidUtils.getResourceIdFromResourceName(n, R.string.class);
            if (a.length > 0) return  App.getGlobalResources().getString(id, a[0]);
            else return  App.getGlobalResources().getString(id);
        });
        speak(toSpeak);
    }
    
    /**
     * Synchronized, so two concurrent calls cannot both pass the mSpeaking check before the flag
     * is set.
     */
    private synchronized void speak(String toSpeak) {
        GLog.i("BACKGROUND_SPEECH_SYNTHESIS","speak - beginning");
        if (!PlatformSpecificUtils.isSpeechSynthesisAvailable()) return;

        // The watch receives every message, even during the phone cooldown, because the event is
        // sent before the mSpeaking check.
        WearableCommunicator.instance().sendEventAsync("TEXT_TO_SPEECH", WearableCommunicator.WearData.create("text", toSpeak));
        
        GLog.i("BACKGROUND_SPEECH_SYNTHESIS","isCounterpartReachable : "+WearableCommunicator.instance().isCounterpartReachable());
        // When a watch is reachable and phone voice is turned off, only the watch gets the text.
        if (WearableCommunicator.instance().isCounterpartReachable() && !App.getPreferences().getBoolean("app.watch.phone_voice_enabled",true)) {
            return;
        }
        // Messages arriving during the cooldown are dropped, not queued.
        if (mSpeaking) return;
        
        // Phone speech uses the app's current language resource, not the language of the text
        // itself.
        String lc = App.getGlobalResources().getString(R.string.current_language_code);
        TTSManager.instance().speakForBestLang(lc,ArrayUtils.buildArrayList(new String[]{toSpeak}));
        addDelayForNextSpeakEvent();
        GLog.i("BACKGROUND_SPEECH_SYNTHESIS","speak - end");

    }

    public void runSynthesisForOutOfTrail(int delay) {
    	
    	// The checks run when the delayed task fires, so preferences and alarm state are read at
    	// that moment; delay is in milliseconds.
    	new Handler(Looper.getMainLooper()).postDelayed(() -> runSynthesisForOutOfTrail(), delay);

    }

    public void runSynthesisForOutOfTrail() {
        boolean wearOS = App.getPreferences().getBoolean("app.watch.notifications_enabled",false);
        if (!App.getPreferences().getBoolean("app.notifications.alerts.outOfTrail.enabled2",true)) return;
        if (!Notifier.isVoiceActive("app.speech.outOfTrail",true)) return;
        // State 1 gives the first outside-trail warning and state 2 the last warning; any other
        // state says nothing. With watch notifications on, a guidance notification is also built
        // without a navigation notification.
        if (mService.getOutsideAlarmState() == 1) {
            speak(App.getGlobalResources().getString(R.string.tts_outside_trail));
            if (wearOS) mService.buildGuidanceNotification(null,true);
        }
        else if (mService.getOutsideAlarmState() == 2) {
            speak(App.getGlobalResources().getString(R.string.tts_outside_trail_last_warning));
            if (wearOS) mService.buildGuidanceNotification(null,true);
        }
    }

    public void runSynthesisForPlace(Place place) {
        Runnable speechRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread per call, so the database read happens off the caller's
                // thread.
                Pois poisEntity = DatabaseHelper.getDataDatabase().getPoiDetails(place.getID());
                Place localPlace = new PlaceConverter().setOffline(true).convert(poisEntity);

                List<String> text = new ArrayList<>();
                // Splits at whitespace that follows . ? ! or ; and precedes an uppercase letter.
                // For example, "Old mill. Built in stone; Open daily" gives three sentences, while
                // "e.g. the" stays whole.
                String[] descs = localPlace.getDetails().getDescription().split("(?<=[.?!;])\\s+(?=\\p{Lu})");
                for (int i = 0; i < descs.length; i++) {
                    text.add(descs[i]);
                }
                // Checked only after the database read; this path reads the cooldown but does not
                // start it.
                if (mSpeaking) return;

                // Spoken in the description's own locale and without the wearable and preference
                // checks that speak applies.
                String lc = localPlace.getDetails().getDescriptionLocale().getLanguage();
                TTSManager.instance().speakForBestLang(lc,text);
            }
        };
        Thread t = new Thread(speechRunnable);
        t.start();
        
    }

    private void vibrateForNotification(Navigation.Notification notification) {
        if (notification == null) return;
        // Vibration has its own preference and uses the notification's side, so it happens even
        // when speech is disabled.
        if (App.getPreferences().getBoolean("app.navigation.vibrate",true)) {
            new Vibrator(mService).vibrateForSide(notification.getSide(),-1);

        }
    }

    public void handleNotification(Navigation.Notification notification) {
        // Speech, vibration and the watch guidance notification are each gated separately; a null
        // notification triggers none of them.
        speakNotification(notification);
        vibrateForNotification(notification);

        boolean wearOS = App.getPreferences().getBoolean("app.watch.notifications_enabled",false);
        if (wearOS && notification != null) mService.buildGuidanceNotification(notification,false);
    }

    /**
     * The three DataManagerListener callbacks ignore every request outcome.
     */
    @Override
    public void onRequestFailed(DataManager manager, int requestCode, Exception e) {
        
    }

    @Override
    public void onRequestInfo(DataManager manager, int requestCode, Object resultInfo) {

    }

    @Override
    public void onRequestSuccess(DataManager manager, int requestCode, Object resultData) {

    }
}

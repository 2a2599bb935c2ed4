/*
 * Wraps one Android TextToSpeech engine that reads a list of sentences aloud in a chosen locale
 * and reports progress to registered listeners. speak or speakForBestLang records the pending
 * locale and sentences. If the engine has finished initialising, speakNext queues them at once;
 * otherwise onInit plays them when the engine's init callback arrives. A failing status stored by
 * onInit makes the next speak call rebuild the engine through reinit. speakNext tags the final
 * silence "last-sentence", and onDone raises the info event when it completes; all events reach
 * listeners through one Handler.
 */
package com.belveria.data.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.memory.WeakList;
import com.fenvelin.libs.util.GLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own utterance progress listener and init listener, so every engine it builds,
 * including those from reinit, reports back to this same object.
 */
public class TTSManager extends UtteranceProgressListener implements DataManager, TextToSpeech.OnInitListener {

    /**
     * Event code passed with every success, error and info callback this manager raises.
     */
    public static final int EVENT_TTS_SPEAK = 100;

    /**
     * Created on the first instance() call and never cleared here, so every caller shares one
     * engine and one listener list.
     */
    private static TTSManager _INSTANCE;
    /**
     * Replaced by reinit(), and every method reads it through the field, so calls always act on
     * the newest engine.
     */
    private TextToSpeech _tts;
    private WeakList<DataManagerListener> _listeners = new WeakList<>();
    private static final int REQUEST_TTS_CHECK = 1000;
    /**
     * The no-argument constructor binds the Handler to the Looper of the thread that first calls
     * instance(), so every listener callback runs on that thread.
     */
    private Handler _handler = new Handler();
    /**
     * Starts as SUCCESS so the first speak call does not rebuild the engine; onInit overwrites it
     * with the engine's real init status, and any value below SUCCESS makes the next speak call
     * rebuild the engine.
     */
    private int mCurrentStatusCode = TextToSpeech.SUCCESS;
    /**
     * False until onInit runs for the current engine, and reinit sets it back to false. While it
     * is false, speak only stores the request and leaves playback to onInit.
     */
    private boolean mEngineReady = false;
    /**
     * The pending request: speak stores it, speakNext and onInit read it, and onInit clears it
     * when a failed init leaves something pending.
     */
    private Locale mSpeakLocale = null;
    private List<String> mNextSentences = null;

    /**
     * The engine initialises asynchronously and answers through onInit. The progress listener is
     * attached right away so utterance callbacks reach this object.
     */
    private TTSManager() {
        _tts = new TextToSpeech(App.getApplication(), this);
        _tts.setOnUtteranceProgressListener(this);
    }

    public static TTSManager instance() {
        if (_INSTANCE == null) {
            _INSTANCE = new TTSManager();
        }
        return _INSTANCE;
    }

    @Override
    public void onStart(String s) {
        //nothing
    }

    /**
     * Only the trailing silence after the last sentence carries this id, so the info event fires
     * after the whole list has been played.
     */
    @Override
    public void onDone(String s) {
        if (s.equals("last-sentence")) {
            warnInfo(EVENT_TTS_SPEAK, null);
        }
    }

    @Override
    public void onError(String s) {
        GLog.w("TextToSpeech", "Failed Text To Speech of " + s);
    }

    @Override
    public void onError(String utteranceId, int errorCode) {
        GLog.w("TextToSpeech", "Failed Text To Speech of " + utteranceId + " (cause: " + errorCode + ")");
    }

    /**
     * Carries the engine's init status. exceptionFromErrorCode builds it, and listeners receive it
     * when a pending request cannot be played.
     */
    public class TTSException extends Exception {

        private int mStatusCode = 0;

        public TTSException(int statusCode) {
            super();

            mStatusCode = statusCode;
        }

        public int getErrorCode() {
            return mStatusCode;
        }
    }

    @Override
    public String getDataManagerName() {
        return "TTSManager";
    }

    /**
     * A listener that is already present is not added again, so each one gets a single callback
     * per event.
     */
    @Override
    public void addListener(DataManagerListener dataManagerListener) {
        if (!_listeners.contains(dataManagerListener)) {
            _listeners.add(dataManagerListener);
        }
    }

    @Override
    public void removeListener(DataManagerListener dataManagerListener) {
        _listeners.remove(dataManagerListener);
    }

    /**
     * A stored failing status, such as ERROR (-1) below SUCCESS (0), rebuilds the engine, and
     * onInit then plays the request. A ready engine plays it now. An engine still initialising
     * leaves the request pending for onInit.
     */
    public void speak(Locale locale, List<String> sentences) {
        mSpeakLocale = locale;
        mNextSentences = sentences;

        if (mCurrentStatusCode < TextToSpeech.SUCCESS) {
            reinit(); //For the moment: calls the init.
        } else if (mEngineReady) {
            speakNext();
        }
    }

    /**
     * Uses the device locale, keeping its country, when desiredLang begins with the device
     * language. With device locale fr_FR, "fr-CA" plays in fr_FR, while "de" plays in
     * Locale.forLanguageTag("de").
     */
    public void speakForBestLang(String desiredLang, List<String> sentences) {
        Locale local = Locale.getDefault();

        if (desiredLang.equals(local.getLanguage())||desiredLang.startsWith(local.getLanguage())) {
            speak(local, sentences);
        } else {
            speak(Locale.forLanguageTag(desiredLang), sentences);
        }
    }

    public void speakNext() {
        Locale locale = mSpeakLocale;
        List<String> sentences = mNextSentences;

        // Nothing is queued unless both a locale and a sentence list are pending.
        if (locale != null && sentences != null) {
            try {
                // Exceptions from setLanguage are swallowed and its result is not checked, so
                // speech continues in whatever language the engine keeps.
                _tts.setLanguage(locale);
            }catch (Exception e) { }

            _tts.setPitch(1);
            _tts.setSpeechRate(1);

            // Stops current speech before the flushing silence below.
            if (_tts.isSpeaking()) {
                _tts.stop();
            }

            try {
                // QUEUE_FLUSH drops anything still queued, so the sentences added with QUEUE_ADD
                // below start a fresh queue.
                _tts.playSilence(50, TextToSpeech.QUEUE_FLUSH, null);

                // For three sentences the queue becomes: sentence-0, 1000 ms silence, sentence-1,
                // 1000 ms silence, sentence-2, then 500 ms silence tagged last-sentence.
                for (int i = 0; i < sentences.size() ; i++) {
                    String id = "sentence-"+i;

                    HashMap<String, String> speakParams = new HashMap<>();
                    speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
                    int resultSpeak = _tts.speak(sentences.get(i), TextToSpeech.QUEUE_ADD, speakParams);

                    String silenceId = null;
                    int resultSilence = 0;
                    if (i == sentences.size()-1) {
                        silenceId = "last-sentence";
                    }
                    if (silenceId != null) {
                        HashMap<String, String> silenceParams = new HashMap<>();
                        silenceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, silenceId);
                        resultSilence = _tts.playSilence(500, TextToSpeech.QUEUE_ADD, silenceParams);
                    } else {
                        resultSilence = _tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
                    }

                    // An ERROR from either enqueue jumps to the catch, which flushes and stops the
                    // engine before reporting the failure to listeners.
                    if (resultSpeak == TextToSpeech.ERROR || resultSilence == TextToSpeech.ERROR) {
                        throw new Exception("ISsue while preparing the sentences.");
                    }
                    GLog.d("TextToSpeech", "Speaking for "+sentences.size() + " sentences.");
                    warnSuccess(EVENT_TTS_SPEAK, null);
                }
            } catch (Exception e) {
                GLog.w("TextToSpeech", "Unable to speek"+sentences.size() + " sentences.", e);
                e.printStackTrace();

                _tts.playSilence(50, TextToSpeech.QUEUE_FLUSH, null);
                _tts.stop();

                warnError(EVENT_TTS_SPEAK, e);
            }
        }
    }

    private Exception exceptionFromErrorCode() {
        return new TTSException(mCurrentStatusCode);
    }

    public void stop() {
        _tts.stop();
    }

    public boolean isSpeaking() {
        return _tts.isSpeaking();
    }

    /**
     * SUCCESS is 0 and ERROR is -1, so status > -1 means the engine came up, and a complete
     * pending request is played right away.
     */
    @Override
    public void onInit(int status) {
        mCurrentStatusCode = status;
        mEngineReady = true;
        if (status > -1 && mNextSentences != null && mSpeakLocale != null) {
            speakNext();
        } else {
            if (mNextSentences == null && mSpeakLocale == null) {
                //The init has been called by itself, but nothing to say. so nothing to really do.
                return;
            }
            // Only a complete pending request is reported as failed, with the init status inside a
            // TTSException. A half-set request is cleared without notice.
            if (mNextSentences != null && mSpeakLocale != null) {
                warnError(EVENT_TTS_SPEAK, exceptionFromErrorCode());
            }

            // A failed init does not retry the request. The stored status is below SUCCESS, so the
            // next speak call stores a new request and rebuilds the engine.
            mNextSentences = null;
            mSpeakLocale = null;
        }
    }

    /**
     * Unlike onDone, this also stops the engine after raising the info event.
     */
    public void onUtteranceCompleted(String s) {
        if (s.equals("last-sentence")) {
            warnInfo(EVENT_TTS_SPEAK, null);
            stop();
        }
    }

    /**
     * Targets the Google TTS engine package directly; if no activity handles the intent, the
     * failure is only logged.
     */
    private void installVoiceData() {
        String engine = "com.google.android.tts";

        Intent intent = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(engine);

        try
        {
            Log.v("TextToSpeech", "Installing voice data: " + intent.toUri(0));
            App.getApplication().startActivity(intent);
        }
        catch (ActivityNotFoundException ex)
        {
            Log.e("TextToSpeech", "Failed to install TTS data, no activity found for " + intent + ")");
        }
    }

    /**
     * Snapshots the listeners first, so adds or removes during posting don't change this round.
     * Each callback runs later on the handler's thread.
     */
    private void warnError(final int event, final Exception e) {
        ArrayList<DataManagerListener> listeners = _listeners.toArrayList();
        for (final DataManagerListener listener : listeners) {
            _handler.post(() -> listener.onRequestFailed(this, event, e));
        }
    }

    /**
     * Same snapshot-and-post pattern as warnError, calling onRequestSuccess.
     */
    private void warnSuccess(final int event, final Object o) {
        ArrayList<DataManagerListener> listeners = _listeners.toArrayList();
        for (final DataManagerListener listener : listeners) {
            _handler.post(() -> listener.onRequestSuccess(this, event, o));
        }
    }

    /**
     * Same snapshot-and-post pattern, calling onRequestInfo.
     */
    private void warnInfo(final int event, final Object o) {
        ArrayList<DataManagerListener> listeners = _listeners.toArrayList();
        for (final DataManagerListener listener : listeners) {
            _handler.post(() -> listener.onRequestInfo(this, event, o));
        }
    }


    /**
     * Any result below LANG_AVAILABLE (missing data or unsupported language) opens the
     * voice-data install flow.
     */
    public void checkForSynthesis(Activity activity) {
        int result = _tts.isLanguageAvailable(Locale.getDefault());
        if (result < TextToSpeech.LANG_AVAILABLE) {
            requestInstallVoiceData(activity);
        }
    }

    private void solveTTSInstanceIssue() {
    }

    /**
     * Tries the system install-data activity, then the store app page, then the store web page.
     * Only the first two attempts are guarded against ActivityNotFoundException.
     */
    public void requestInstallVoiceData(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts"));
                activity.startActivity(i);
            }
            catch (ActivityNotFoundException ae)
            {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")));
            }
        }
    }

    /**
     * Builds a new engine and marks it not ready, so speak waits and the new engine's onInit plays
     * the pending request.
     */
    private void reinit() {
        mEngineReady = false;
        _tts = new TextToSpeech(App.getApplication(), this);
        _tts.setOnUtteranceProgressListener(this);
    }
}

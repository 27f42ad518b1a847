/*
 * Speaks text messages and plays voice-note files through one TextToSpeech queue, holding
 * transient audio focus while items are pending. The constructor creates the engine
 * asynchronously; speech rate, language and the progress listener are set in onInit before
 * InitCallback.initSuccess, so callers should queue only after that callback. queueSpeech requests
 * focus and either speaks text or plays or defers a voice note, raising speechCount. Completion
 * and error both reach onUtteranceCompleted, which lowers the count, plays any note waiting at the
 * new count and gives up focus at zero. A played note is represented in the TTS queue by a silent
 * utterance lasting its length plus 1.5 s.
 */
package com.obnodex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Locale;

/**
 * Wraps a TextToSpeech bound to the Google engine. speechCount counts queued items that have not
 * completed. Each voice note is stored under the count it had when queued and is played when the
 * count falls back to that value, that is, when the item before it finishes. A note queued with
 * nothing pending plays at once.
 */
final class TTS implements TextToSpeech.OnUtteranceCompletedListener {

    private TextToSpeech tts;
    private Context ctx;
    /**
     * Raised only in queueSpeech and lowered only in onUtteranceCompleted; both are synchronized
     * on this object.
     */
    public int speechCount = 0;
    public static final int TYPE_TEXT_MESSAGE = 1;
    public static final int TYPE_TEXT_VOICE_NOTE = 2;
    /**
     * Voice-note paths keyed by the speechCount value at queue time, created on first use.
     */
    private HashMap<Integer, String> voiceNotePaths;
    private static final String GOOGLE_TTS = "com.google.android.tts";
    private final AudioManager am;

    /**
     * The listener only logs, so losing focus does not pause or stop playback.
     */
    private final AudioManager.OnAudioFocusChangeListener afl = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.i("msgrapp", "focusChange: " + Integer.toString(focusChange));
        }
    };


    interface InitCallback {
        void initSuccess(TTS obj);
        void initFail(int errorCode);
    }

    TTS(final Context context, final InitCallback callback) {
        ctx = context;
        am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    updateLanguage(context);
                    // The stored value maps to a rate by times two over ten: 4 gives 0.8 and 5
                    // gives normal speed 1.0.
                    float rate = SharedPreferencesHandler.getSpeechRate(context) * 2f / 10f;

                    Log.i("msgrapp", "Using speech rate: " + Float.toString(rate));
                    tts.setSpeechRate(rate);

                    // Create UtteranceProgressListener
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String s) {
                        }

                        @Override
                        public void onDone(String s) {
                            onUtteranceCompleted(s);
                        }

                        @Override
                        public void onError(String utteranceId) {
                            // Errors count as completion so speechCount still falls back to zero.
                            onUtteranceCompleted(utteranceId);
                        }
                    });

                    callback.initSuccess(TTS.this);

                } else if (status == TextToSpeech.ERROR) {
                    callback.initFail(status);
                }
            }
        }, GOOGLE_TTS);
    }

    void requestInstallGoogleVoicePackage(final Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.install_google_tts)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        Intent install_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts"));
                        install_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(install_intent);
                    }
                }).show();
    }

    boolean isGoogleEngineInstalled() {
        if (tts != null) {
            // Installed engines are matched by package name.
            for (TextToSpeech.EngineInfo engineInfo : tts.getEngines()) {
                if (engineInfo.name.equals(GOOGLE_TTS)) {
                    return true;
                }
            }
        }
        return false;
    }

    void playVoiceNote(final String filePath) {

        Log.d("msgrapp", "Playing file: " + filePath);

        MediaPlayer mp = new MediaPlayer();
        try {
            // Strings containing a scheme separator, such as content or file URIs, are resolved
            // through the context; anything else is treated as a file path.
            if (filePath.contains("://")) {
                // It's a file URI and should be read as URI
                Uri audioFileUri = Uri.parse(filePath);
                mp.setDataSource(ctx, audioFileUri);
            } else {
                mp.setDataSource(filePath);
            }
            mp.prepare();
            mp.getDuration();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
            // Keep the TTS queue silent while the voice note plays
            int duration = (1500 + mp.getDuration());
            Log.i("msgrapp", "playSilentUtterance during: " + Integer.toString(duration));
            tts.playSilentUtterance(duration, TextToSpeech.QUEUE_ADD, "WS");
        } catch (Exception e) {
            e.printStackTrace();
            mp.release();
            // A note that can't be played still lowers speechCount, through an empty silence
            tts.playSilentUtterance(0, TextToSpeech.QUEUE_ADD, "WS");
        }
    }

    void updateLanguage(Context context) {
        Locale locale = SharedPreferencesHandler.getLocale(context);
        int res = tts.isLanguageAvailable(locale);
        // Any other result, including language-only or country matches, is accepted; on failure
        // the engine keeps its current language and the event goes to analytics.
        if (res != TextToSpeech.LANG_MISSING_DATA && res != TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.i("msgrapp", "Using language " + locale.toString());
            tts.setLanguage(locale);
        } else {
            Log.e("msgrapp", "language available result: " + Integer.toString(res));
            Log.e("msgrapp", "Language not available or not supported");
            Bundle bundle = new Bundle();
            bundle.putString("LANGUAGE", locale.toString());
            bundle.putString("RESULT", Integer.toString(res));
            FirebaseAnalytics.getInstance(context).logEvent("LANGUAGE_NOT_SUPPORTED", bundle);
        }
    }

    void shutdown(boolean stopTTS) {
        if (stopTTS) {
            // Passing true discards queued utterances as well as the current one.
            tts.stop();
        }
        tts.shutdown();
        // No completion follows a shutdown, so the focus is given back here
        am.abandonAudioFocus(afl);
    }

    /**
     * Returns true when the item was queued or played; false for an unknown type or when speak
     * fails, in which case speechCount is unchanged.
     */
    synchronized boolean queueSpeech(String text, int type) {
        // Request audio focus for playback
        int result = am.requestAudioFocus(afl,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request transient focus, letting others duck.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // A refused focus request is only logged; playback goes ahead regardless.
            FirebaseAnalytics.getInstance(ctx).logEvent("AUDIO_FOCUS_NOT_GRANTED", null);
        }

        if (type == TYPE_TEXT_MESSAGE) {
            Log.i("msgrapp", "speaking data: " + text);

            Bundle bundle = new Bundle();
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            // The utterance id is constant; completion handling relies on counting, not on ids.
            if (tts.speak(text, TextToSpeech.QUEUE_ADD, bundle, "PLACEHOLDER") == TextToSpeech.SUCCESS) {
                speechCount++;
                return true;
            }

        } else if (type == TYPE_TEXT_VOICE_NOTE) {
            String filePath = text;
            Log.i("msgrapp", "playing data: " + filePath);

            // With nothing pending there is no item before the note to wait for, so it plays now
            if (speechCount == 0) {
                playVoiceNote(filePath);
            } else {
                addVoiceNoteToQueue(speechCount, filePath);
            }
            // The count rises whether the note played now or was deferred. Example: text queued
            // (count 1), then a note is stored under 1 (count 2); when the text completes the
            // count is 1, the note plays and its silence is queued; when that completes the count
            // is 0 and focus is released.
            speechCount++;

            Log.d("msgrapp", "Finished playing data");
            return true;

        }
        return false;
    }

    void addVoiceNoteToQueue(Integer queueIndex, String filePath) {
        if (voiceNotePaths == null) {
            voiceNotePaths = new HashMap<>();
        }
        // An existing entry at the same index would be replaced.
        voiceNotePaths.put(queueIndex, filePath);
        Log.d("msgrapp", "Added path to voiceNotePaths: " + filePath);
    }

    @Override
    public synchronized void onUtteranceCompleted(String s) {
        // Decrement so index match
        speechCount--;

        if (voiceNotePaths != null && voiceNotePaths.containsKey(speechCount)) {
            Log.d("msgrapp", "Playing voice note: " + voiceNotePaths.get(speechCount));
            Log.i("msgrapp", "onUtteranceCompleted speechCount before playing voice note: " + speechCount);
            playVoiceNote(voiceNotePaths.get(speechCount));
            // Removing the entry stops the same note from playing again if the count later passes
            // this value.
            voiceNotePaths.remove(speechCount);
        }

        Log.i("msgrapp", "onUtteranceCompleted speechCount: "  + Integer.toString(speechCount));

        if (speechCount == 0) {
            // Abandon audio focus when playback complete
            am.abandonAudioFocus(afl);
        }
    }
}

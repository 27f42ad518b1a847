/*
 * Stores the app's settings and one-time flags in one preference file through static getters and
 * setters, each of which opens the file by name on every call. Each getter supplies its own
 * default when a key is missing, so absence and the default value cannot be told apart. getUserId
 * and alreadyRequestedToInstallGoogleTTS read and then write, so their first call changes state.
 * getShouldReproduceAudioNotes depends on the saved WhatsApp URI and can switch its own setting
 * off. clear wipes every key, which resets all of these at once.
 */
package com.obnodex;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

/**
 * Static accessors over the single "custom_prefs" file, opened with MODE_PRIVATE. Writes use
 * apply(), so the new value is visible in memory at once and written to disk in the background.
 * Changing any key string makes values stored under the old key unreadable.
 */
public class SharedPreferencesHandler {

    // Names of the keys
    private static final String PREFS_NAME = "custom_prefs";
    private static final String SELECTED_LANGUAGE_TEXT = "SELECTED_LANGUAGE_TEXT";
    private static final String LANGUAGE_CODE = "LANGUAGE_CODE";
    private static final String LANGUAGE_COUNTRY = "COUNTRY";
    /**
     * The stored key text differs from the field name; existing values live under the text.
     */
    private static final String IS_PREMIUM = "PPREM";
    private static final String IGNORE_GROUP_MESSAGES = "IGNORE_GROUP_MESSAGES";
    private static final String SPEECH_RATE = "SPEECH_RATE";
    private static final String DRIVING_NOTIFICATION_ALERT = "DRIVING_NOTIFICATION_ALERT";
    private static final String SHOULD_REPRODUCE_AUDIO_NOTES = "SHOULD_REPRODUCE_AUDIO_NOTES";
    private static final String REWARD_LAST_DATE = "REWARD_LAST_DATE";
    private static final String USER_ID = "USER_ID";
    private static final String WHATSAPP_URI = "whatsapp_uri";


    /**
     * Removes every key, including USER_ID and the per-app flags, so the next getUserId generates
     * a new identifier and every getter falls back to its default.
     */
    static void clear(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.apply();
    }

    static Uri getWhatsappUri(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String whatsappUri = sharedPref.getString(WHATSAPP_URI, "");
        // A missing key and a stored empty string both yield null.
        if (whatsappUri.equals("")) {
            return null;
        } else {
            return Uri.parse(whatsappUri);
        }
    }

    static void saveWhatsappUri(Context ctx, Uri uri) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // uri must be non-null because toString is called on it.
        editor.putString(WHATSAPP_URI, uri.toString());
        editor.apply();
    }

    static void setIsPremium(Context ctx, boolean isPremium) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(IS_PREMIUM, isPremium);
        editor.apply();
    }

    static boolean getIsPremium(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(IS_PREMIUM, false);
    }

    static void setHasSeenConfigTutorial(Context ctx, boolean hasSeenConfigTutorial) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // This key is a literal rather than a constant, so the getter below must use the same
        // text.
        editor.putBoolean("CONFIG_TUTORIAL", hasSeenConfigTutorial);
        editor.apply();
    }

    static boolean getHasSeenConfigTutorial(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean("CONFIG_TUTORIAL", false);
    }

    public static void setShakeToStopStatus(Context ctx, boolean status) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("SHAKE_TO_STOP_STATUS", status);
        editor.apply();
    }

    public static boolean getShakeToStopStatus(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Shake-to-stop is off until explicitly enabled.
        return sharedPref.getBoolean("SHAKE_TO_STOP_STATUS", false);
    }

    static void setLanguage(Context ctx, String languageCode, String languageCountry) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(LANGUAGE_CODE, languageCode);
        // Language and country are written in one apply, so a reader sees both or neither.
        editor.putString(LANGUAGE_COUNTRY, languageCountry);
        editor.apply();
    }

    static Locale getLocale(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String language = sharedPref.getString(LANGUAGE_CODE, "");
        String country = sharedPref.getString(LANGUAGE_COUNTRY, "");
        Log.i("msgrapp", "Using language: " + language);
        Log.i("msgrapp", "Using country: " + country);
        // An empty code means nothing was saved; both that and the default code give the device
        // locale.
        if (language.equals(Constants.DEFAULT_LANGUAGE_CODE) || language.isEmpty()) {
            Log.i("msgrapp", "Using default Locale");
            return Locale.getDefault();
        } else {
            Log.i("msgrapp", "Using language " + language + " | country: " + country);
            // The country may be empty, in which case the Locale carries only the language.
            return new Locale(language, country);
        }
    }

    static void saveSelectedLanguage(Context ctx, String selectedLang) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(SELECTED_LANGUAGE_TEXT, selectedLang);
        editor.apply();
    }

    static String getSelectedLanguageText(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // DEFAULT_DEVICE_LANGUAGE is returned when no language text was ever saved.
        return sharedPref.getString(SELECTED_LANGUAGE_TEXT, Constants.DEFAULT_DEVICE_LANGUAGE);
    }

    static boolean getDrivingNotificationStatus(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(DRIVING_NOTIFICATION_ALERT, false);
    }

    static void setDrivingNotificationStatus(Context ctx, boolean status) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(DRIVING_NOTIFICATION_ALERT, status);
        editor.apply();
    }

    static void setShouldReproduceAudioNotes(Context ctx, boolean status) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SHOULD_REPRODUCE_AUDIO_NOTES, status);
        editor.apply();
    }

    static boolean getShouldReproduceAudioNotes(Context ctx) {

        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default depends on the platform: true below Android 11 and false from 11 up.
        // Example: on Android 11 with the setting stored as true but no WhatsApp URI saved, the
        // setting is rewritten to false and false is returned, so saving a URI later does not turn
        // it back on.
        boolean reproduceAudioNotes = sharedPref.getBoolean(SHOULD_REPRODUCE_AUDIO_NOTES, !Utils.isAndroid11OrHigher());
        if (reproduceAudioNotes) {
            if (Utils.isAndroid11OrHigher()) {
                Uri whatsappUri = getWhatsappUri(ctx);
                if (whatsappUri == null) {
                    setShouldReproduceAudioNotes(ctx, false);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    static void setIgnoreGroups(Context ctx, boolean status) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(IGNORE_GROUP_MESSAGES, status);
        editor.apply();
    }

    static boolean getIgnoreGroupsMessages(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Group messages are spoken by default.
        return sharedPref.getBoolean(IGNORE_GROUP_MESSAGES, false);
    }

    static void setSpeechRate(Context ctx, int speechRate) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SPEECH_RATE, speechRate);
        editor.apply();
    }

    static int getSpeechRate(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Default 4; TTS multiplies the stored value by 2 / 10, so 4 gives a rate of 0.8 and 5
        // gives 1.0.
        return sharedPref.getInt(SPEECH_RATE, 4);
    }

    static void saveRewardLastDate(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stores wall-clock milliseconds, so a change of the device clock shifts the saved moment.
        editor.putLong(REWARD_LAST_DATE, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * The app string is used directly as the key, defaulting to true; an app string equal to
     * another key in this file would share that entry.
     */
    static boolean shouldReproduceAppMessage(Context ctx, String app) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(app, true);
    }

    static void saveShouldReproduceAppMessage(Context ctx, String app, boolean shouldReproduce) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(app, shouldReproduce);
        editor.apply();
    }

    public static String getUserId(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String userId = sharedPref.getString(USER_ID, "");
        // An empty value means no identifier yet; a random UUID is created once and persisted, so
        // later calls return the same one until clear.
        if (userId.isEmpty()) {
            userId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(USER_ID, userId);
            editor.apply();
        }
        return userId;
    }

    // Returns whether the request was already made, and marks it as made
    public static boolean alreadyRequestedToInstallGoogleTTS(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The first call returns false and stores true, so the install prompt is offered once per
        // install or until clear.
        boolean alreadyRequested = sharedPref.getBoolean("GOOGLE_TTS_INSTALL_2", false);
        if (!alreadyRequested) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("GOOGLE_TTS_INSTALL_2", true);
            editor.apply();
        }
        return alreadyRequested;
    }

    public static void setBluetoothStatus(Context ctx, boolean status) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("BLUETOOTH_STATUS", status);
        editor.apply();
    }

    public static boolean getBluetoothStatus(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Bluetooth handling is off until explicitly enabled.
        return sharedPref.getBoolean("BLUETOOTH_STATUS", false);
    }

    public static String getAuthorizedBluetoothPattern(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An empty string is returned when no pattern was saved.
        return sharedPref.getString("AUTHORIZED_BLUETOOTH_PTR", "");
    }

    public static void setAuthorizedBluetoothPattern(Context ctx, String pattern) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("AUTHORIZED_BLUETOOTH_PTR", pattern);
        editor.apply();
    }
}

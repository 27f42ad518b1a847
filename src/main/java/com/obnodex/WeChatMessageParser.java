/*
 * Turns one notification into a spoken line "title: text". The title is a localized
 * private-message phrase built from the sender name in text, and the body is what follows the
 * first ": ". The constructor runs setFinalTitle, setFinalText, then setTextToSpeak, and the last
 * step depends on the first two. A static map shared by all instances remembers the latest text
 * per title, and shouldIgnore uses it to drop repeats.
 */
package com.obnodex;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class WeChatMessageParser {
    private static final String TAG = "wtfapp";
    private String title;
    private String text;
    private Context context;
    private String key;
    private String finalTitle;
    private String finalText;
    String textToSpeak;
    /**
     * Holds one text per title, so only a repeat of the latest message under the same title is
     * caught. 200 is just the initial capacity.
     */
    private static Map<String, String> messageHistory = new HashMap<>(200);

    WeChatMessageParser(String title, String text, String key, Context context) {
        this.title = title;
        this.text = text;
        this.key = key;
        this.context = context;
        setFinalTitle();
        setFinalText();
        setTextToSpeak();

        Log.i(TAG, "--------------------------------------------------------------------");
        Log.i(TAG, "Title.....: " + title);
        Log.i(TAG, "Text......: " + text);
        Log.i(TAG, "Key.......: " + key);
        Log.i(TAG, "finalTitle: " + finalTitle);
        Log.i(TAG, "finalText.: " + finalText);
    }


    private void setFinalText() {
        int startIndex = text.indexOf(": ");
        // Adding 2 skips the ": " separator itself; for "X: hi " this yields "hi" after trimming.
        String uncleanText  = text.substring(startIndex + 2);
        finalText = uncleanText.trim();

        if (finalText.startsWith("http")) { // Covers both http and https
            finalText = getLocalizedResource(R.string.website);
        }
    }

    /**
     * Has a side effect: the first call for a new message records it, so a second call on the same
     * instance returns true.
     */
    boolean shouldIgnore() {
        if (messageAlreadySpoken()) {
            Log.i(TAG, "Message already spoken");
            return true;
        }
        return false;
    }

    /**
     * Check if message has already be spoken by looking in our messageHistory map
     */
    private boolean messageAlreadySpoken() {
        // A differing text overwrites the stored one, so the sequence A, B, A from one title is
        // spoken all three times.
        if (messageHistory.containsKey(finalTitle) && messageHistory.get(finalTitle).equals(finalText)) {
            return true;
        }
        messageHistory.put(finalTitle, finalText);
        Log.i(TAG, String.format("Message not spoken yet title %s text %s", finalTitle, finalText));
        return false;
    }

    private void setTextToSpeak() {
        textToSpeak = String.format("%s: %s", finalTitle, finalText);
    }

    String getLocalizedResource(int resourceId) {
        Resources localizedResources = Utils.getLocalizedResources(context, SharedPreferencesHandler.getLocale(context));
        return localizedResources.getString(resourceId);
    }

    private void setFinalTitle() {
        String personName;
        // text must contain ':'. A leading bracketed tag is skipped, so "[2]X: hi" and "X: hi"
        // both give the name X.
        if (text.startsWith("[")) {
            personName = text.substring(text.indexOf("]") + 1, text.indexOf(":"));
        } else {
            personName = text.substring(0, text.indexOf(":"));
        }
        finalTitle = getLocalizedResource(R.string.private_message_pattern).replace("PERSON_NAME", personName);
    }
}

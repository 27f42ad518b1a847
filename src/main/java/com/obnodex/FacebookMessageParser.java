package com.obnodex;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the spoken text for one messenger notification and drops repeats.
 */
public class FacebookMessageParser {

    private Context context;

    private static final String TAG = "wtfapp";
    private String title;
    private String text;
    private String key;
    private String finalTitle;
    private String finalText;

    String textToSpeak;

    /**
     * Shared by all instances. 200 is only the initial capacity, and this class never removes
     * entries. Only the last text per title is kept.
     */
    private static Map<String, String> messageHistory = new HashMap<String, String>(200);

    FacebookMessageParser(String title, String text, String key, Context context) {
        this.title = title;
        this.text = text;
        this.key = key;
        this.context = context;

        // Order matters: textToSpeak formats finalTitle and finalText, so both must be set first.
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
        String textToSpeak = text;

        /**
         * Check if this a group message and extract the "content" of the message
         */
        if (isGroupMessage()) {
            // `> 0` requires a non-empty sender before ": ". Example: "Bob: hi there" becomes "hi
            // there".
            if (text.indexOf(": ") > 0) {
                textToSpeak = text.substring(text.indexOf(": ") + 2).trim();
            }
        }

        this.finalText = textToSpeak.trim();

        /**
         * If it starts with "http", read the localized website text instead
         */
        if (this.finalText.startsWith("http"))
            this.finalText = getLocalizedResource(R.string.website);
    }

    boolean isGroupMessage() {
        return this.key.contains("GROUP");
    }

    /**
     * Not read-only: a new message is recorded in messageHistory here. Calling this twice for the
     * same message returns true the second time.
     */
    boolean shouldIgnore() {

        // Ignore if the message was already spoken
        if (messageAlreadySpoken()) {
            Log.i(TAG, "Message already spoken");
            return true;
        }

        // Ignore if the key has "|null|"
        if (this.key.contains("|null|")) {
            Log.i(TAG, "Ignoring message with null key");
            return true;
        }

        return false;
    }

    private String getGroupTitle() {

        // Without ": " the text names no sender, and the group's title is used alone.
        if (this.text.indexOf(": ") < 0) {
            return title.trim();
        }
        String personName = this.text.substring(0, this.text.indexOf(": "));
        String groupTitlePattern = getLocalizedResource(R.string.group_title_pattern);

        String groupTitle = groupTitlePattern.replace("PERSON_NAME", personName).replace("GROUP_NAME", title);
        Log.i(Constants.TAG, "groupTitle: " + groupTitle);

        return groupTitle.trim();
    }



    /**
     * Detect if the message was already spoken
     *
     * @return true if a message is being repeated and false if the message is new
     */
    private boolean messageAlreadySpoken() {

        boolean result = false;

        // A message counts as a repeat only if its text equals the last one stored for the same
        // title.
        if (messageHistory.containsKey(this.finalTitle)) {

            String messageContent = messageHistory.get(this.finalTitle);

            if (messageContent.equals(finalText)) {
                result = true;
            }
        }

        if (!result) {
            // Overwrites the previous text for this title, so after A, B, A the second A is spoken
            // again.
            messageHistory.put(finalTitle, finalText);
            Log.i(TAG, String.format("Message not spoken yet title %s text %s", finalTitle, finalText));
        }

        return result;
    }

    private void setTextToSpeak() {
        // Example: title "Bob" and text "hi" give "Bob: hi".
        textToSpeak = String.format("%s: %s", this.finalTitle, this.finalText);
    }

    /**
     * Helper function to load a localized string resource
     */
    String getLocalizedResource(int id) {
        // Uses the locale chosen in the app, not necessarily the device locale.
        return Utils.getLocalizedResources(context, SharedPreferencesHandler.getLocale(context)).getString(id);
    }

    private void setFinalTitle() {
        if (isGroupMessage()){
            finalTitle = getGroupTitle();
        } else {
            String privateMessagePattern = getLocalizedResource(R.string.private_message_pattern);
            finalTitle = privateMessagePattern.replace("PERSON_NAME", this.title);
        }
    }
}

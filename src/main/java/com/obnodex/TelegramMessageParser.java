/*
 * Turns a notification's title, text and key into a sentence to speak and decides whether to skip
 * it. The constructor runs setFinalTitle, setFinalText and setTextToSpeak in that order, since the
 * spoken sentence joins the two finished parts. A dash in the key marks a group; its title is
 * split by a regex into person and group and put into a localized pattern. Text containing links
 * is replaced by a localized word, long text is cut and emoji runs are collapsed. shouldIgnore
 * records each new title and text pair in a static history shared by all instances, so it should
 * be called once per message.
 */
package com.obnodex;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelegramMessageParser {
    private String text, title, finalTitle, finalText, key;
    private Context context;
    private static final String TAG = "wtfapp";
    String textToSpeak;
    /**
     * Shared across instances; holds the latest text for each title. 200 is only the initial
     * capacity and entries are never removed.
     */
    private static Map<String, String> messageHistory = new HashMap<>(200);

    TelegramMessageParser(String title, String text, String key, Context context) {
        this.title = title;
        this.text = text;
        this.key = key;
        this.context = context;

        // Setting message
        setFinalTitle();
        setFinalText();
        setTextToSpeak();

        Log.i(TAG, "--------------------------------------------------------------------");
        Log.i(TAG, "Title.....: " + title);
        Log.i(TAG, "Text......: " + text);
        Log.i(TAG, "Key.......: " + key);

    }

    private void setFinalText() {
        text = removeDuplicatedEmoji(text);
        // Any text containing "http" is replaced entirely by the localized website word.
        if (text.contains("http")) {
            finalText = getLocalizedResource(R.string.website);
        } else if (text.length() > 150) {
            // Text is cut to its first 150 chars.
            finalText = text.substring(0, 150);
        } else {
            finalText = text;
        }
    }

    boolean isGroupMessage() {
        boolean isGroup = key.contains("-");
        // A group is pressumed if there's a dash (-) in the key
        Log.i("msgrapp", String.format("isGroupMessage Match %s: %s", key, Boolean.toString(isGroup)));
        return isGroup;
    }

    boolean shouldIgnore() {
        // This check also records the message, so a second call on the same instance reports it as
        // spoken.
        if (messageAlreadySpoken()) {
            Log.i(TAG, "Message already spoken");
            return true;
        }

        if (key.startsWith("0|org.telegram.messenger|1|")) {
            Log.i(TAG, "Message already spoken, ignoring by key");
            return true;
        }
        return false;
    }

    String replaceBadChars(String str) {
        // Zero-width spaces are removed before trimming so names compare and read cleanly.
        return str.replace("\u200B", "").trim();
    }

    private String getGroupTitle() {

        // Group 1 lazily takes text up to an optional parenthesized part starting with a digit,
        // then a ':', '|' or '@' separator followed by a space; group 2 takes the rest. Example:
        // "Family: Anna" gives group "Family" and person "Anna".
        final String regularExpression = "(.*?)(?:\\(+\u200E?\\d(?:.+)\\))?[:|@] (.*)";
        //                                  ^ Group ^
        //                                          ^ Optional stuff ^
        //                                                            ^ Person ^
        Pattern pattern = Pattern.compile(regularExpression);
        Matcher matcher = pattern.matcher(title);

        // A title with no separator is returned cleaned but not formatted with the group pattern.
        if (!matcher.find()) {
            Log.i("msgrapp", "It's not a group");
            return replaceBadChars(title);
        }

        String personName = matcher.group(2);
        String groupName = matcher.group(1);
        // If the separator is '@', the groups swap, so "Anna@ Family" gives person "Anna" and group
        // "Family".
        if (title.charAt(matcher.start(2) - 2) == '@') {
            // An @ was found first
            personName = matcher.group(1);
            groupName = matcher.group(2);
        }

        personName = replaceBadChars(personName);
        groupName = replaceBadChars(groupName);

        // A name starting with '+', or non-empty with first code point 8234, is treated as a
        // number and replaced by the localized unknown-contact text.
        boolean nameIsPhoneNumber = !personName.isEmpty() && Character.codePointAt(personName, 0) == 8234 || personName.startsWith("+");

        if (nameIsPhoneNumber) {
            personName = getLocalizedResource(R.string.unknown_contact);
            Log.i("msgrapp", "Converting name from number to " + personName);
        }

        Log.i("msgrapp", "name: " + personName);
        Log.i("msgrapp", "groupName: " + groupName);

        // "Like {PERSON_NAME} in {GROUP_NAME}"
        String fmt = getLocalizedResource(R.string.group_title_pattern);

        // Plain literal replacement, so names containing regex characters are inserted unchanged.
        String groupTitle = fmt
                .replace("PERSON_NAME", personName)
                .replace("GROUP_NAME", groupName);
        Log.i("msgrapp", "groupTitle: " + groupTitle);
        return groupTitle.trim();
    }

    /**
     * Keeps only the first emoji of each run of consecutive emoji.
     */
    public static String removeDuplicatedEmoji(String text) {
        // Before Android N the text is returned unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return text;
        }
        boolean isEmoji = false;
        boolean needRemove = false;
        String out = "";
        for (int i = 0; i < text.length(); i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Chars whose script is UNKNOWN count as emoji; the first of a run appends two
                // chars, covering a surrogate pair, and later ones are skipped. Example: "a😀😀b"
                // gives "a😀b".
                if (Character.UnicodeScript.of(text.charAt(i)) == Character.UnicodeScript.UNKNOWN) {
                    if (isEmoji) {
                        needRemove = true;
                        continue;
                    }
                    else {
                        isEmoji = true;
                    }
                    out += text.substring(i, Math.min(i + 2, text.length()));
                    continue;
                }
                else {
                    isEmoji = false;
                }
            }
            out += text.substring(i, i + 1);
        }
        // The rebuilt string is returned only when something was skipped; otherwise the original
        // is kept.
        if (needRemove) {
            return out;
        }
        else
            return text;
    }

    private boolean messageAlreadySpoken() {
        // A repeat needs the same title and identical text; a different text under the same title
        // is stored and spoken.
        boolean result = messageHistory.containsKey(finalTitle) && messageHistory.get(finalTitle).equals(finalText);
        if (!result) {
            messageHistory.put(finalTitle, finalText);
            Log.i(TAG, String.format("Message not spoken yet title %s text %s", finalTitle, finalText));
        }
        return result;
    }

    private void setTextToSpeak() {
        // The spoken sentence is "title: text".
        textToSpeak = String.format("%s: %s", finalTitle, finalText);
    }

    String getLocalizedResource(int resourceID) {
        // The saved locale is read on every call, so a language change applies to the next
        // message.
        Locale locale = SharedPreferencesHandler.getLocale(context);
        Resources localizedResources = Utils.getLocalizedResources(context, locale);
        return localizedResources.getString(resourceID);
    }

    private void setFinalTitle() {
        if (isGroupMessage()) {
            finalTitle = getGroupTitle();
            Log.i("msgrapp", "isGroupMessage: " + finalTitle);
        } else {
            // "True personal message"
            String fmt = getLocalizedResource(R.string.private_message_pattern);
            // Private titles are inserted as received, without removing zero-width spaces.
            finalTitle = fmt.replace("PERSON_NAME", title);
            Log.i("msgrapp", String.format("Returning private message title: '%s'", finalTitle));
        }
    }
}

package com.obnodex;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the spoken title and text of a WhatsApp notification, choosing group or private wording
 * from the key and title.
 */
public class WhatsAppMessageParser {

    private static final String TAG = "wtfapp";
    private String title;
    private String text;
    private Context context;
    private String key;
    private String finalTitle;
    private String finalText;
    String textToSpeak;
    private static Map<String, String> messageHistory = new HashMap<>(200);


    WhatsAppMessageParser(String title, String text, String key, Context context) {
        this.title = title;
        this.text = text;
        this.key = key;
        this.context = context;
        // The title must be set before the text, and both before setTextToSpeak. isAudio reads
        // text after the emoji cleanup.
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
        // "http" anywhere in the message replaces the whole text.
        if (text.contains("http")) {
            finalText = getLocalizedResource(R.string.website);
        }else {
            //Truncate long messages
            if(text.length() > 400){
                // Messages longer than 400 chars are cut to their first 400.
                finalText = text.substring(0, 400);
            }else {
                finalText = text;
            }
        }
    }

    boolean isGroupMessage() {
        //Using key: if it contains '-', it's a group chat
        if (key.contains("-")) {
            Log.i("msgrapp", String.format("isGroupMessage %s: found '-' true", key));
            return true;
        }
        //Using title: if we find ': ', we assume it's a group message
        if (title.contains(": ")) {
            Log.i("msgrapp", String.format("isGroupMessage %s: found ': ' true", key));
            return true;
        }
        //Or else, is not a group message
        Log.i("msgrapp", String.format("isGroupMessage %s: false", key));
        return false;
    }

    boolean shouldIgnore() {
        if (title.startsWith("WhatsApp")) {
            Log.i("wtfapp", "Ignoring blacklisted title: " + title + " - text: " + text);
            return true;
        }
        if (key.contains("|null|")) {
            Log.i("wtfapp", "Ignoring null key: " + title + " - text: " + text);
            return true;
        }
        // This check runs last, so notifications ignored for other reasons never enter the
        // history.
        if (messageAlreadySpoken()) {
            Log.i("wtfapp", "Message already spoken");
            return true;
        }
        return false;
    }

    String replaceBadChars(String input) {
        //The character U+200B is a ZERO WIDTH SPACE, which trim() does not remove
        return input.replace("\u200B", "").trim();
    }

    /**
     * title must not be empty, since its first code point is read. A private sender shown as a
     * phone number is spoken as the unknown-contact string.
     */
    private String getPrivateMessageTitle() {
        //First character U+202A (LEFT-TO-RIGHT EMBEDDING) or '+' means a phone number
        boolean isPhoneNumber = Character.codePointAt(title, 0) == 8234 || title.startsWith("+");
        String privateMessageTitle;
        if (isPhoneNumber) {
            privateMessageTitle = getLocalizedResource(R.string.private_message_pattern).replace("PERSON_NAME", getLocalizedResource(R.string.unknown_contact));
        } else {
            //Regex for trimming the part in parentheses after the name, which may contain a left-to-right mark
            Pattern privateMessagePattern = Pattern.compile("(.*?) \\(\u200e?\\d+ (?:\\w+)\\)");
            // Example: "Ann (2 messages)" gives "Ann". Titles that don't match keep their full
            // text, minus ':'.
            Matcher matcher = privateMessagePattern.matcher(title);
            if (!matcher.find()) {
                Log.i("msgrapp", String.format("privateMessage is not matching regex, returning raw title: '%s'", title));
                //Avoid messing up the name with the ':' if for some reason we fail
                privateMessageTitle = replaceBadChars(title.trim().replace(":", ""));
            }else {
                privateMessageTitle = replaceBadChars(matcher.group(1).trim().replace(":", ""));
            }
            Log.i("msgrapp", String.format("Returning private message title: '%s'", privateMessageTitle));
            privateMessageTitle = getLocalizedResource(R.string.private_message_pattern).replace("PERSON_NAME", privateMessageTitle);
        }
        return privateMessageTitle;
    }

    private String getGroupTitle() {
        //Check for '(' is to remove the inner optional part if present (+xx xxx)
        //First match group is the group name, second the sender name
        //Use non capturing group `(?:<pattern>)` to omit the inner optional part since only '?' was not enough
        Pattern groupMessagePattern = Pattern.compile("(.*?)(?:\\(+\u200e?\\d(?:.+)\\))?[:|@] (.*)");
        String name;
        String groupName;
        Matcher regexMatchGroup = groupMessagePattern.matcher(title);
        if (!regexMatchGroup.find()) { // Not a group
            Log.i("msgrapp", "It's not a group");
            return replaceBadChars(title);
        }
        name = regexMatchGroup.group(2);
        groupName = regexMatchGroup.group(1);

        //Sometimes the title comes as name@group instead, so group and name are swapped
        if (title.charAt(regexMatchGroup.start(2) - 2) == '@') {
            // Only an '@' separator swaps them; an '@' inside a name after ':' does not.
            name = regexMatchGroup.group(1);
            groupName = regexMatchGroup.group(2);
        }

        //Trim them early
        name = replaceBadChars(name);
        // Trimmed here so the phone-number check below sees the first real character. An empty
        // name is not read at index 0.
        groupName = replaceBadChars(groupName);

        //charAt: 202a U+202A is LEFT TO RIGHT EMBEDDING
        boolean isPhoneNumber = !name.isEmpty() && Character.codePointAt(name, 0) == 8234 || name.startsWith("+");
        if (isPhoneNumber) {
            name = getLocalizedResource(R.string.unknown_contact);
            Log.i("msgrapp", "Converting name from number to " + name);
        }
        Log.i("msgrapp", "name: " + name);
        Log.i("msgrapp", "groupName: " + groupName);
        String groupTitle = getLocalizedResource(R.string.group_title_pattern).replace("PERSON_NAME", name).replace("GROUP_NAME", groupName);
        Log.i("msgrapp", "groupTitle: " + groupTitle);
        return groupTitle.trim();
    }

    /**
     * Collapses each run of UNKNOWN-script chars to its first two chars. A surrogate-pair emoji is
     * two such chars, so "hi😀😀😀" gives "hi😀". Below API 24 the text is returned unchanged.
     */
    public static String removeDuplicatedEmoji(String original) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return original;
        }
        String newString = "";
        int offset = 0;
        boolean lastCharWasEmoji = false;
        boolean foundDuplicate = false;
        while (offset < original.length()) {
            boolean isEmoji = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                isEmoji = Character.UnicodeScript.of(original.charAt(offset)) == Character.UnicodeScript.UNKNOWN;
            }
            if (isEmoji) {
                if (lastCharWasEmoji) {
                    foundDuplicate = true;
                } else {
                    newString += original.substring(offset, Math.min(offset + 2, original.length()));
                }
                lastCharWasEmoji = true;
            } else {
                newString += original.substring(offset, offset + 1);
                lastCharWasEmoji = false;
            }
            offset++;
        }
        if (foundDuplicate) {
            return newString;
        }
        return original;
    }

    /**
     * Check if message has already be spoken by looking in our messageHistory map
     */
    private boolean messageAlreadySpoken() {
        if (messageHistory.containsKey(finalTitle) && messageHistory.get(finalTitle).equals(finalText)) {
            return true;
        }
        messageHistory.put(finalTitle, finalText);
        Log.i(TAG, String.format("Message not spoken yet title %s text %s", finalTitle, finalText));
        return false;
    }

    private void setTextToSpeak() {
        if (isAudio()) {
            // For voice notes only the title is spoken, with a trailing ": ".
            textToSpeak = String.format("%s: ", finalTitle);
        } else {
            textToSpeak = String.format("%s: %s", finalTitle, finalText);
        }
    }

    String getLocalizedResource(int resourceId) {
        Resources localizedResources = Utils.getLocalizedResources(context, SharedPreferencesHandler.getLocale(context));
        return localizedResources.getString(resourceId);
    }

    private void setFinalTitle() {
        if (isGroupMessage()) {
            finalTitle = getGroupTitle();
            Log.i("msgrapp", "isGroupMessage: " + finalTitle);
        } else {
            finalTitle = getPrivateMessageTitle();
            Log.i("msgrapp", "isPrivateMessage: " + finalTitle);
        }
    }

    boolean isAudio() {
        return text.startsWith("🎤");
    }

    /**
     * Find the last audio file in folder
     *
     * @return path of last audio file
     */
    String getLastAudioPath() {
        // Below Android 11, returns a filesystem path: the newest subfolder by modification time,
        // then the newest entry in it. From 11 on, returns a content uri string. Any exception
        // gives null.
        try {
            File topDir;
            File subDir = null;
            File subDir2 = null;
            File[] subFiles;
            Date newerDate = new Date(0);

            if (!Utils.isAndroid11OrHigher()) {
                topDir = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Voice Notes");
                File altTopDir = new File("/storage/emulated/0/Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes");
                subFiles = topDir.listFiles();
                if (subFiles == null) {
                    // The second location is tried only when the first can't be listed.
                    subFiles = altTopDir.listFiles();
                }
                if (subFiles == null || subFiles.length <= 0) {
                    return null;
                }
                for (File f : subFiles) {
                    Date d = new Date(f.lastModified());
                    // before() is strict, so entries dated at epoch 0 are never chosen.
                    if (newerDate.before(d)) {
                        subDir = f;
                        newerDate = d;
                    }
                }
                if (subDir != null) {
                    subFiles = subDir.listFiles();
                    newerDate = new Date(0);
                    for (File f : subFiles) {
                        Date d = new Date(f.lastModified());
                        if (newerDate.before(d)) {
                            subDir2 = f;
                            newerDate = d;
                        }
                    }
                }

                if (subDir2 != null) {
                    return subDir2.getPath();
                }
            } else {
                Uri uri = Utils.findLastWhatsappAudioFile(context);
                if (uri != null) return uri.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}

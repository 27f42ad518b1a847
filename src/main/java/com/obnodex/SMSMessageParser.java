/*
 * Turns an SMS notification's title and text into one spoken line and decides whether to skip it.
 * The constructor computes finalTitle (the sender inserted into a localized private-message
 * pattern), finalText (a link replaced by a localized word) and textToSpeak, all in advance.
 * shouldIgnore uses a static per-title history shared by every instance, plus title phrases that
 * mark summary notifications.
 */
package com.obnodex;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SMSMessageParser {
    private static final String TAG = "wtfapp";
    private String title;
    private String text;
    private String key;
    private Context context;
    String textToSpeak;
    private String finalTitle;
    private String finalText;
    /**
     * Holds only the latest text per finalTitle and lasts for the life of the process; 200 is an
     * initial capacity, not a limit.
     */
    private static Map<String,String> messageHistory = new HashMap<>(200);
    Pattern regexRepeatedMessage;

    SMSMessageParser(String title, String text, String key, Context ctx){
        this.title = title;
        this.text = text;
        this.key = key;
        this.context = ctx;
        setFinalTitle();
        setFinalText();
        setTextToSpeak();
        regexRepeatedMessage = Pattern.compile(".*:\\d");
        Log.i(TAG, "--------------------------------------------------------------------");
        Log.i(TAG,"Title.....: "+title);
        Log.i(TAG,"Text......: "+text);
        Log.i(TAG,"Key.......: "+key);
        Log.i(TAG,"finalTitle: "+this.finalTitle);
        Log.i(TAG,"finalText.: "+this.finalText);
    }

    private void setFinalText(){
        finalText = text;
        if(finalText.startsWith("http")){
            finalText = getLocalizedResource(R.string.website);
        }
    }

    /**
     * The history check runs first and records new messages, so summary notifications are stored
     * in the history before being ignored by the title test.
     */
    boolean shouldIgnore(){
        if(messageAlreadySpoken()){
            Log.i(TAG, "Message already spoken");
            return true;
        }
        else if(title.contains("new message") || 
            title.contains("nuevas mensaj") || 
            title.contains("nuevos mensaj") ||
            title.contains("novas mensage") //Brazilian portuguese
        ){
            Log.i(TAG, "Ignoring message count");
            return true;
        }
        return false;
    }

    private boolean messageAlreadySpoken(){ 
        // Example: sender A sends "hi" and it is stored and spoken. A repeat of "hi" is ignored.
        // "ok" then replaces the stored text and is spoken. A later "hi" is spoken again, because
        // only the latest text is kept.
        if (messageHistory.containsKey(finalTitle) && messageHistory.get(finalTitle).equals(finalText))
            return true;
        else
            messageHistory.put(finalTitle, finalText);
        Log.i(TAG, String.format("Message not spoken yet title %s text %s", finalTitle, finalText));
        return false;
    }

    private void setTextToSpeak(){
        // A finalTitle X and finalText Y give "X: Y".
        textToSpeak = String.format("%s: %s", finalTitle, finalText);
    }

    String getLocalizedResource(int resourceId){
        return Utils.getLocalizedResources(context, SharedPreferencesHandler.getLocale(context)).getString(resourceId);
    }

    private void setFinalTitle(){
        // Remove spaces after or before for better matching
        String trimmedTitle = title.trim();
        if(title != null && trimmedTitle.endsWith(":")){
            trimmedTitle = trimmedTitle.substring(0, trimmedTitle.length() - 1);
        }
        // Remove message counts: (1), (2), (3), ...
        String person = trimmedTitle.replaceAll("(\\([0-9]+\\))$", "");
        // The localized pattern holds the literal token PERSON_NAME. Example: " Sender (2): "
        // trims to "Sender (2):", loses the colon, then loses "(2)", leaving "Sender " with its
        // trailing space, which is then substituted for the token.
        finalTitle = getLocalizedResource(R.string.private_message_pattern).replace("PERSON_NAME", person);
    }
}

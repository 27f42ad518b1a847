/*
 * Finds the newest voice-note audio file in a folder tree the user granted access to, lists .opus
 * files under such a tree while skipping media folders, and handles small device tasks: reading
 * strings in a chosen locale, testing the Android version, setting the ringer mode and checking
 * whether the notification listener runs. findLastWhatsappAudioFile does two passes: first the
 * subfolder with the largest numeric name, then the file in it whose name carries the largest pair
 * of numbers. isServiceActive shares the static NotificationListener.serviceActive flag and sets
 * it when it detects the service.
 */
package com.obnodex;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Returns resources resolved for desiredLocale without changing the locale the app is running
     * with, so callers can read strings in a user-chosen language.
     */
    static Resources getLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        // Copied first because the Configuration from getResources() belongs to the live context;
        // setting the locale on it directly would alter that context's own configuration.
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    /**
     * Returns null when no tree URI is stored, when no numbered subfolder is found, or when none
     * of the newest subfolder's files match the name pattern.
     */
    public static Uri findLastWhatsappAudioFile(Context context){
        Uri wppUri = SharedPreferencesHandler.getWhatsappUri(context);
        if(wppUri != null){
            Log.i("msgrapp", "wpp Dir: "+wppUri.toString());
            DocumentFile dir = DocumentFile.fromTreeUri(context, wppUri);
            DocumentFile[] subdirs = dir.listFiles();
            long startTime = System.currentTimeMillis();
            int maxValue = 0;
            DocumentFile subdir = null;
            for (DocumentFile s : subdirs) {
                try {
                    String uri = s.getUri().toString();
                    //The subfolder name is the numeric part after the last encoded slash %2F
                    int ndx = uri.lastIndexOf("%2F") + 3;
                    // Names that are not plain integers throw and are skipped by the empty catch.
                    // Since maxValue starts at 0, only folders numbered above 0 can be chosen; a
                    // child URI ending in %2F12 gives 12.
                    int intValue = Integer.parseInt(uri.substring(ndx, uri.length()));
                    Log.i("msgrapp", intValue+"");
                    if (intValue > maxValue) {
                        maxValue = intValue;
                        subdir = s;
                    }
                }catch (Exception e){}
            }
            long elapsedTime_subdir= System.currentTimeMillis() - startTime;
            Log.i("msgrapp", "Time to find last subVoiceDir: "+elapsedTime_subdir);

            startTime = System.currentTimeMillis();
            // maxValue is reused for the first number in file names, so it must be reset after the
            // folder pass.
            maxValue = 0;
            int maxValue2 = 0;
            DocumentFile lastfile = null;
            // Files are ordered by group 1, then by group 2 as a tie-break. With names ending
            // -5-WA3.opus, -5-WA7.opus and -6-WA1.opus, the last wins because 6 > 5; without it,
            // -5-WA7.opus wins on its second number.
            Pattern pattern = Pattern.compile(".*?-(\\d+)-WA(\\d+).opus");
            //Only the files of the newest subfolder are listed
            if(subdir != null) {
                DocumentFile[] files = subdir.listFiles();
                for (DocumentFile f : files) {
                    try {
                        Matcher matcher = pattern.matcher(f.getUri().toString());
                        // Check if the pattern matches
                        if (matcher.find()) {
                            int firstPart = Integer.parseInt(matcher.group(1));
                            int secondPart= Integer.parseInt(matcher.group(2));
                            if(firstPart > maxValue){
                                maxValue = firstPart;
                                maxValue2 = secondPart;
                                lastfile = f;
                            }else if(firstPart == maxValue && secondPart > maxValue2){
                                maxValue2 = secondPart;
                                lastfile = f;
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                Uri u = null;
                if(lastfile != null) u = lastfile.getUri();
                // u is null only when no file in the newest subfolder matched; older subfolders
                // are not searched as a fallback.
                if(u == null) {
                    Log.i("msgrapp", "lastfile uri is null");
                    return null;
                }
                Log.i("msgrapp", "lastfile uri: " + u.toString());
                long elapsedTime_file = System.currentTimeMillis() - startTime;
                Log.i("msgrapp", "Elapsed time to find last file: " + elapsedTime_file);
                return lastfile.getUri();
            }
        }
        return null;
    }

    /**
     * Below Android 11 this reports true without checking anything. From 11 on, it needs both a
     * stored tree URI and a matching file in it, so each call lists folder contents.
     */
    public static boolean isWhatsAppVoiceNotesVisible(Context context){
        if(!isAndroid11OrHigher()){
            return true;
        }
        return SharedPreferencesHandler.getWhatsappUri(context) != null &&
                Utils.findLastWhatsappAudioFile(context) != null;
    }

    //received uri is a tree uri, as from ACTION_OPEN_DOCUMENT_TREE
    public static ArrayList<DocumentFile> listWhatsappAudioFiles(Uri uri, Context context, boolean breakAfterFirstFile){
        DocumentFile dir = DocumentFile.fromTreeUri(context, uri);
        // Matched exactly against DocumentFile.getName() at every depth, so these branches are
        // pruned before their contents are listed.
        ArrayList<String> folderBlacklist = new ArrayList<String>() {{
            add("WhatsApp Documents");
            add("WhatsApp Audio"); //Ignore Music files hosted on WhatsApp Audio
            add("Wallpaper");
            add(".Statuses");
            add("WhatsApp Stickers");
            add("WhatsApp Videos");
            add("WhatsApp Animated Gifs");
            add("WhatsApp Images");
        }};

        if (dir != null) {
            return listDocumentFileTree(dir, ".opus", folderBlacklist, breakAfterFirstFile);
        }
        // An empty list, not null, when the tree URI cannot be resolved.
        return new ArrayList<>();
    }

    //Recursively lists readable files ending with format, skipping blacklisted folders
    public static ArrayList<DocumentFile> listDocumentFileTree(DocumentFile dir, String format,
                                                               ArrayList<String> folderBlacklist,
                                                               boolean breakAfterFirstFile){
        ArrayList<DocumentFile> files = new ArrayList<>();
        // The check applies to the starting folder too, so a blacklisted root yields an empty
        // list.
        if(folderBlacklist.contains(dir.getName())) return files;
        Log.i("msgrapp", "listing files for: "+dir.getUri()+" - name: "+dir.getName()+" - isDirectory: "+dir.isDirectory());

        if(dir.isDirectory()){
            for(DocumentFile children : dir.listFiles()) {
                files.addAll(listDocumentFileTree(children, format, folderBlacklist, breakAfterFirstFile));
                // With breakAfterFirstFile set, each call returns as soon as any child yields a
                // file, and a file contributes only itself. The result therefore holds at most one
                // file, which makes this a cheap existence test.
                if(breakAfterFirstFile && files.size() > 0) return files;
            }
        }else if (dir.canRead()) {
            if (dir.getName() != null && dir.getName().endsWith(format)) {
                files.add(dir);
            }
        }
        return files;
    }
    static boolean isAndroid11OrHigher(){
        // VERSION_CODES.R is API 30, which is Android 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        return false;
    }

    /**
     * ringerMode goes straight to AudioManager.setRingerMode. If the audio service is unavailable,
     * the call does nothing.
     */
    public static void setRingerMode(Context context, int ringerMode) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setRingerMode(ringerMode);
        }
    }

    static boolean isServiceActive(Context context){
        // The static flag is the fast path; once a check succeeds it stays true for later calls.
        if(NotificationListener.serviceActive) return true;
        // getActiveNotifications needs API 23, so on older versions this returns false unless the
        // flag was already set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                if (activeNotifications != null) {
                    for (StatusBarNotification sbn : activeNotifications) {
                        // The persistent notification being shown counts as proof that the
                        // listener runs even though its flag was unset. The event is logged and
                        // the flag set, so later calls skip the scan.
                        if (sbn.getId() == Constants.PERSISTENT_NOTIFICATION_ID) {
                            Log.d("msgrapp", "isServiceActive > Notification found");
                            FirebaseAnalytics.getInstance(context).logEvent("FIX_SERVICE_ACTIVE", null);
                            NotificationListener.serviceActive = true;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}

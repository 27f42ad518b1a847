/*
 * Reads incoming chat and SMS notifications aloud when the speaking feature is on. onStartCommand
 * handles on/off and language-update actions: it sets the static serviceActive flag, replaces or
 * shuts down the shared TTS handler, and shows or removes a foreground notification.
 * onNotificationPosted routes each notification from a supported package to a per-app process
 * method, but only when Utils.isServiceActive reports true and that app's preference allows it.
 * Each process method pulls the title and text from the notification extras, builds a parser,
 * applies group and duplicate filters, logs an analytics event and passes the result to
 * queueSpeech. Notifications from the two navigation packages while the feature is inactive can
 * raise a separate reminder notification instead.
 */
package com.obnodex;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class NotificationListener extends NotificationListenerService {

    /**
     * Id passed to NotificationManager.notify in createDrivingNotification; re-posting under the
     * same id replaces the earlier reminder rather than adding another one.
     */
    private static Integer PERSISTENT_DRIVING_NOTIFICATION_ID = 2;

    /**
     * These package names are compared against StatusBarNotification.getPackageName(). Each
     * variant pair (the two WhatsApp names, the two Facebook names) is routed to the same process
     * method and checked against the same preference key.
     */
    private static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    private static final String WHATSAPP_B_PACKAGE_NAME = "com.whatsapp.w4b";
    private static final String GOOGLE_MAPS_PACKAGE_NAME = "com.google.android.apps.maps";
    private static final String WAZE_PACKAGE_NAME = "com.waze";
    private static final String WECHAT_PACKAGE_NAME = "com.tencent.mm";
    private static final String FACEBOOK_MESSENGER = "com.facebook.orca";
    private static final String FACEBOOK_MSG_LITE = "com.facebook.mlite";

    /**
     * Boolean extra read alongside EXTRA_STATUS; when true, the new TTS handler gets
     * ttsBluetoothInitCallback, which announces that the service has started.
     */
    static final String EXTRA_BLUETOOTH_ACTIVATION = "EXTRA_BLUETOOTH_ACTIVATION";

    /**
     * Serves both as the intent action that onStartCommand matches and as the key of the boolean
     * extra carrying the on/off value.
     */
    static final String EXTRA_STATUS = "status";
    /**
     * Shared by every speaking path: replaced on each enable, shut down on disable, and created on
     * demand by queueSpeech when still null.
     */
    TTS ttsHandler;
    /**
     * Holds the last on/off value received in onStartCommand; being static, it is shared by all
     * instances in the process.
     */
    static boolean serviceActive = false;


    /**
     * Used for an ordinary enable; success and failure are only logged, so nothing is spoken when
     * the engine comes up.
     */
    TTS.InitCallback ttsInitCallback = new TTS.InitCallback() {
        @Override
        public void initSuccess(TTS newTts) {
            Log.i("msgrapp", "initSuccess");
        }

        @Override
        public void initFail(int errorCode) {
            Log.i("msgrapp", "initFail");
        }
    };

    /**
     * Used when the enable intent carries EXTRA_BLUETOOTH_ACTIVATION. On success it speaks the
     * "service has been started" string in the locale from SharedPreferencesHandler, not the
     * device locale.
     */
    TTS.InitCallback ttsBluetoothInitCallback = new TTS.InitCallback() {
        @Override
        public void initSuccess(TTS newTts) {
            Log.i("msgrapp", "initSuccess");
            String msgToSpeak = Utils.getLocalizedResources(getApplicationContext(), SharedPreferencesHandler.getLocale(getApplicationContext())).getString(R.string.speak_service_has_been_started);
            Log.d("msgrapp", "Speaking initSuccess: " + msgToSpeak);
            queueSpeech(msgToSpeak, TTS.TYPE_TEXT_MESSAGE);

        }

        @Override
        public void initFail(int errorCode) {
            Log.i("msgrapp", "initFail");
        }
    };

    /**
     * Passing true removes the notification that createNotification attached through
     * startForeground, as well as leaving the foreground state.
     */
    void deleteNotification() {
        stopForeground(true);
    }

    /**
     * Returns the placeholder text below KitKat or when no default SMS app is set, so callers can
     * compare it with equals without a null check. The default app is looked up again on each
     * call.
     */
    public String getDefaultSMSPackageName(){
        String packageName = "package name not found";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(Telephony.Sms.getDefaultSmsPackage(getApplicationContext()) != null)
                packageName = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
        }
        return packageName;
    }

    /**
     * Fixed package constants match through the switch; any other package matches only if it is
     * the current default SMS app at the time of the call.
     */
    public boolean isCompatiblePackageName(String packageName){
        switch(packageName){
            case WHATSAPP_B_PACKAGE_NAME: //com.whatsapp.w4b
            case FACEBOOK_MSG_LITE: // com.facebook.mlite
            case Constants.TELEGRAM_PACKAGE_NAME:
            case WHATSAPP_PACKAGE_NAME: //com.whatsapp
            case WECHAT_PACKAGE_NAME: //com.tencent.mm
            case FACEBOOK_MESSENGER: //com.facebook.orca
                return true;
            default:
                if(packageName.equals(getDefaultSMSPackageName())){
                    return true;
                }
                return false;
        }
    }


    /**
     * Puts the service in the foreground with an ongoing, high-priority notification that opens
     * MainActivity when tapped. From Android O the channel must exist before a notification can be
     * posted on it; creating it again under the same id on later calls does not add a second
     * channel.
     */
    void createNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String id = "my_channel_01";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Message reader notifier";
            int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, id)
                .setSmallIcon(R.drawable.ic_notification) // notification icon
                .setContentTitle(getResources().getString(R.string.notification_title)) // title for notification
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentText(getResources().getString(R.string.notification_text));

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, getPendingIntentFlags());
        mBuilder.setContentIntent(pendingIntent);
        startForeground(Constants.PERSISTENT_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * From Android S every PendingIntent must declare whether it is mutable, so FLAG_IMMUTABLE is
     * added there. Both notifications here use request code 0 with an intent to MainActivity, and
     * intent matching ignores extras, so they resolve to one PendingIntent whose extras
     * FLAG_UPDATE_CURRENT replaces with those of the latest call.
     */
    public int getPendingIntentFlags(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }


    /**
     * Each start first asks for a listener rebind and then acts on the action. A null intent or
     * null action skips straight to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("msgrapp", "NotificationListener.onStartCommand called");
        reBindNotificationService();
        if (intent != null && intent.getAction() != null) {
            Log.i("msgrapp", "ACTION: " + intent.getAction());
            if (intent.getAction().equals(EXTRA_STATUS)) {
                // Missing keys read as false, so an EXTRA_STATUS intent without the status extra
                // turns the service off.
                boolean enableService = intent.getExtras().getBoolean(EXTRA_STATUS, false);
                boolean enableBluetoothService = intent.getExtras().getBoolean(EXTRA_BLUETOOTH_ACTIVATION, false);
                Log.i("msgrapp", "Changing serviceActive to: " + enableService);
                Log.d("msgrapp", "onStartCommand isBluetoothActivation: "+enableBluetoothService);
                serviceActive = enableService;
                if (enableService) {
                    // Any existing handler is shut down before a new one is built, so enabling
                    // twice does not leave two engines alive.
                    if (ttsHandler != null) {
                        ttsHandler.shutdown(false);
                    }
                    if(enableBluetoothService)
                        ttsHandler = new TTS(getApplicationContext(), ttsBluetoothInitCallback);
                    else
                        ttsHandler = new TTS(getApplicationContext(), ttsInitCallback);
                    createNotification();
                } else {
                    if (ttsHandler != null) {
                        ttsHandler.shutdown(true);
                    }
                    deleteNotification();
                }
            }else if(intent.getAction().equals(Constants.NOTIFICATION_STATUS_ACTION_UPDATE_LANGUAGE)){
                if(ttsHandler != null){
                    ttsHandler.updateLanguage(getApplicationContext());
                }
            }
        }
        Log.i("msgrapp", "calling super.onStartCommand");
        // Returning the superclass value keeps the platform's default restart behaviour for this
        // service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * requestRebind exists from API N; on older versions this method does nothing.
     */
    private void reBindNotificationService() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d("msgrapp", "Rebinding notification service");
            NotificationListenerService.requestRebind(new ComponentName(this, NotificationListener.class));
        }
    }

    /**
     * Callers pass TYPE_TEXT_MESSAGE with text and TYPE_TEXT_VOICE_NOTE with a voice note path.
     * With no handler, the message is spoken from the init callback, so it waits for engine
     * startup. On init failure it is dropped and only logged.
     */
    public void queueSpeech(String data, Integer type) {
        if(ttsHandler == null){
            // The handler is stored at once, so calls made while the engine is still starting take
            // the else branch instead of creating another engine.
            ttsHandler = new TTS(getApplicationContext(), new TTS.InitCallback() {
                @Override
                public void initSuccess(TTS newTts) {
                    ttsHandler.queueSpeech(data, type);
                }

                @Override
                public void initFail(int errorCode) {
                    // The engine's error code goes into the REASON parameter of the failure event.
                    Bundle params = new Bundle();
                    params.putInt("REASON", errorCode);
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    mFirebaseAnalytics.logEvent("TTS_INIT_FAIL", params);
                    Log.i("msgrapp", "initFail");
                }
            });
            // Recorded each time a handler had to be created here rather than in onStartCommand.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            mFirebaseAnalytics.logEvent("NULL_TTS_HANDLER", null);
        }else{
            ttsHandler.queueSpeech(data, type);
        }
    }

    /**
     * Same flow as the other process methods: title and text must both be present, and the parser
     * receives them with the notification key. Group messages are dropped first when the user
     * ignores groups, then the parser's shouldIgnore decides. Any exception from parsing is
     * printed and swallowed so that it does not propagate out of onNotificationPosted.
     */
    public void processFacebookMessage(StatusBarNotification sbn){
        Bundle extras = sbn.getNotification().extras;
        // String.valueOf turns a missing title into the text "null", but the check below stops
        // that value before it reaches the parser.
        String title = String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE));
        if(extras.getCharSequence(Notification.EXTRA_TITLE) != null && extras.getCharSequence(Notification.EXTRA_TEXT) != null){
            String body = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            try {
                FacebookMessageParser mFacebookMessageParser = new FacebookMessageParser(title, body, sbn.getKey(), getApplicationContext());
                // Because the group test comes first, a group message that is ignored never goes
                // through shouldIgnore.
                if(mFacebookMessageParser.isGroupMessage() && SharedPreferencesHandler.getIgnoreGroupsMessages(getApplicationContext())){
                    Log.d("msgrapp", "Ignoring group message from: "+title);
                }
                else if(!mFacebookMessageParser.shouldIgnore()) {
                    Log.i("msgrapp", "msgToSpeak: " + mFacebookMessageParser.textToSpeak);
                    Bundle params = new Bundle();
                    params.putString("LANGUAGE", Locale.getDefault().getDisplayLanguage());
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    mFirebaseAnalytics.logEvent("SPEAKING", params);
                    queueSpeech(mFacebookMessageParser.textToSpeak, TTS.TYPE_TEXT_MESSAGE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * SMS has no group filter: only the parser's shouldIgnore decides, and that call also records
     * the message in the parser's history.
     */
    public void processSMSMessage(StatusBarNotification sbn){
        Bundle extras = sbn.getNotification().extras;
        String title = String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE));
        if(extras.getCharSequence(Notification.EXTRA_TITLE) != null && extras.getCharSequence(Notification.EXTRA_TEXT) != null){
            String body = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            Log.i("msgrapp", "SMS TITLE: "+title);
            Log.i("msgrapp", "SMS TEXT: "+body);
            Log.i("msgrapp", "SMS KEY: "+sbn.getKey());

            try {
                SMSMessageParser mSMSMessageParser = new SMSMessageParser(title, body, sbn.getKey(), getApplicationContext());

                if (!mSMSMessageParser.shouldIgnore()) {
                    Log.i("msgrapp", "msgToSpeak: " + mSMSMessageParser.textToSpeak);
                    Bundle params = new Bundle();
                    params.putString("LANGUAGE", Locale.getDefault().getDisplayLanguage());
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    mFirebaseAnalytics.logEvent("SPEAKING", params);
                    queueSpeech(mSMSMessageParser.textToSpeak, TTS.TYPE_TEXT_MESSAGE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * No group filter here either; the parser's shouldIgnore alone decides.
     */
    public void processWeChatMessage(StatusBarNotification sbn){
        Bundle extras = sbn.getNotification().extras;
        String title = String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE));
        if(extras.getCharSequence(Notification.EXTRA_TITLE) != null && extras.getCharSequence(Notification.EXTRA_TEXT) != null){
            String body = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            try {
                WeChatMessageParser mWeChatMessageParser = new WeChatMessageParser(title, body, sbn.getKey(), getApplicationContext());
                if(!mWeChatMessageParser.shouldIgnore()) {
                    Log.i("msgrapp", "msgToSpeak: " + mWeChatMessageParser.textToSpeak);
                    Bundle params = new Bundle();
                    params.putString("LANGUAGE", Locale.getDefault().getDisplayLanguage());
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    mFirebaseAnalytics.logEvent("SPEAKING", params);
                    queueSpeech(mWeChatMessageParser.textToSpeak, TTS.TYPE_TEXT_MESSAGE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Like the other paths, but it adds a branch for voice notes.
     */
    public void processWhatsAppMessage(StatusBarNotification sbn){
        Bundle extras = sbn.getNotification().extras;
        String title = String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE));
        if (extras.getCharSequence(Notification.EXTRA_TITLE) != null && extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
            String body = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            try {
                WhatsAppMessageParser mWhatsAppMessageParser = new WhatsAppMessageParser(title, body, sbn.getKey(), getApplicationContext());
                if(mWhatsAppMessageParser.isGroupMessage() && SharedPreferencesHandler.getIgnoreGroupsMessages(getApplicationContext())){
                    Log.d("msgrapp", "Ignoring group message from: "+title);
                }
                else if(!mWhatsAppMessageParser.shouldIgnore()) {
                    Log.i("msgrapp", "msgToSpeak: " + mWhatsAppMessageParser.textToSpeak);
                    Bundle params = new Bundle();
                    params.putString("LANGUAGE", Locale.getDefault().getDisplayLanguage());
                    // The voice-note branch needs API M or later, granted storage read permission
                    // and an audio message. If all three hold but playback is switched off or no
                    // audio path is found, nothing is queued, not even the text. If any one fails,
                    // for example the permission is denied, the text is spoken as usual.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && mWhatsAppMessageParser.isAudio()){
                        if(SharedPreferencesHandler.getShouldReproduceAudioNotes(getApplicationContext())) {
                            String path = mWhatsAppMessageParser.getLastAudioPath();
                            if(path != null) {
                                // The text is queued before the voice-note path, so the handler
                                // receives the announcement first and the recording second.
                                queueSpeech(mWhatsAppMessageParser.textToSpeak, TTS.TYPE_TEXT_MESSAGE);
                                queueSpeech(path, TTS.TYPE_TEXT_VOICE_NOTE);
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                                mFirebaseAnalytics.logEvent("PLAYING_AUDIO", params);
                            }
                        }
                    }else{
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                        mFirebaseAnalytics.logEvent("SPEAKING", params);
                        queueSpeech(mWhatsAppMessageParser.textToSpeak, TTS.TYPE_TEXT_MESSAGE);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as processFacebookMessage, including the group filter.
     */
    public void processTelegramMessage(StatusBarNotification sbn){
        Bundle extras = sbn.getNotification().extras;
        String title = String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE));
        if (extras.getCharSequence(Notification.EXTRA_TITLE) != null && extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
            String body = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            try {
                TelegramMessageParser mTelegramMessageParser = new TelegramMessageParser(title, body, sbn.getKey(), getApplicationContext());
                if(mTelegramMessageParser.isGroupMessage() && SharedPreferencesHandler.getIgnoreGroupsMessages(getApplicationContext())){
                    Log.d("msgrapp", "Ignoring group message from: "+title);
                }
                else if(!mTelegramMessageParser.shouldIgnore()) {
                    Log.i("msgrapp", "msgToSpeak: " + mTelegramMessageParser.textToSpeak);

                    Bundle params = new Bundle();
                    params.putString("LANGUAGE", Locale.getDefault().getDisplayLanguage());
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    mFirebaseAnalytics.logEvent("SPEAKING", params);
                    queueSpeech(mTelegramMessageParser.textToSpeak, TTS.TYPE_TEXT_MESSAGE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns early on a null notification. The SMS test comes after the fixed packages, so a
     * package listed above is routed to its own processor even when it is also the default SMS
     * app. The navigation check runs whatever the routing result was.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.i("msgrapp", "onNotificationPosted called");
        if (sbn == null)
            return;
        String packageName = sbn.getPackageName();
        Log.i("msgrapp", "new notification received from: " + packageName);

        if(isCompatiblePackageName(packageName) && Utils.isServiceActive(getApplicationContext())){
            if (packageName.equals(WHATSAPP_PACKAGE_NAME) || packageName.equals(WHATSAPP_B_PACKAGE_NAME)) {
                // The business variant is checked against the plain package's preference key, so
                // one setting covers both.
                if(SharedPreferencesHandler.shouldReproduceAppMessage(getApplicationContext(), WHATSAPP_PACKAGE_NAME))
                    processWhatsAppMessage(sbn);
            }else if (packageName.equals(FACEBOOK_MESSENGER) || packageName.equals(FACEBOOK_MSG_LITE)) {
                if(SharedPreferencesHandler.shouldReproduceAppMessage(getApplicationContext(), FACEBOOK_MESSENGER))
                    processFacebookMessage(sbn);
            }else if(packageName.equals(WECHAT_PACKAGE_NAME)) {
                if(SharedPreferencesHandler.shouldReproduceAppMessage(getApplicationContext(), WECHAT_PACKAGE_NAME))
                    processWeChatMessage(sbn);
            }else if(getDefaultSMSPackageName().equals(packageName)) {
                // SMS uses the literal key "SMS" rather than a package name, since the default SMS
                // app can change.
                if(SharedPreferencesHandler.shouldReproduceAppMessage(getApplicationContext(), "SMS"))
                    processSMSMessage(sbn);
            }else if(packageName.equals(Constants.TELEGRAM_PACKAGE_NAME)) {
                if(SharedPreferencesHandler.shouldReproduceAppMessage(getApplicationContext(), Constants.TELEGRAM_PACKAGE_NAME))
                    processTelegramMessage(sbn);
            }
        }else{
            // Also reached for any unsupported package, not only when the service is inactive.
            Log.i("msgrapp", "NotificationServiceStatus is off");
        }

        // A navigation app posting while the feature is inactive is the trigger for the reminder.
        if (packageName.equals(GOOGLE_MAPS_PACKAGE_NAME) || packageName.equals(WAZE_PACKAGE_NAME)) {
            if (!Utils.isServiceActive(getApplicationContext())) {
                drivingNotificationManager();
            }
        }
        super.onNotificationPosted(sbn);
    }

    /**
     * The reminder is shown only if the user's driving-notification setting is on.
     */
    private void drivingNotificationManager() {
        boolean showNotification = SharedPreferencesHandler.getDrivingNotificationStatus(getApplicationContext());
        if (showNotification) {
            Log.d("msgrapp", "Opening notification to remind user to open app");
            createDrivingNotification();
        }
    }

    /**
     * Reuses the foreground notification's channel id but posts a normal, dismissible notification
     * through notify. Its intent carries OPEN_FROM_NOTIFICATION_EXTRA so MainActivity can tell how
     * it was opened.
     */
    void createDrivingNotification() {

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String id = "my_channel_01";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Message reader notifier";
            int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            if(mNotificationManager != null)
                mNotificationManager.createNotificationChannel(mChannel);

        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, id)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getResources().getString(R.string.driving_notification_title))
                .setContentText(getResources().getString(R.string.driving_notification_text));

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(Constants.OPEN_FROM_NOTIFICATION_EXTRA, true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, getPendingIntentFlags());
        mBuilder.setContentIntent(pendingIntent);
        if(mNotificationManager != null)
            mNotificationManager.notify(PERSISTENT_DRIVING_NOTIFICATION_ID, mBuilder.build());
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }
}

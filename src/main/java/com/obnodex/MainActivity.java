/*
 * Runs the main screen that turns message reading on and off. At start it restores the saved
 * per-app choices, speech rate and on/off icon into the views, then checks that notification
 * access and storage permissions are in place. Turning reading on or off sends a status intent to
 * NotificationListener and keeps the partial wake lock, shake detection and analytics events in
 * step with it. The on/off state is read from Utils.isServiceActive rather than kept here. Shake
 * and Bluetooth events arrive as intents: onNewIntent stores them, and onResume acts on each one
 * once and then clears its action.
 */
package com.obnodex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kobakei.ratethisapp.RateThisApp;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

public class MainActivity extends AppCompatActivity {

    /**
     * Each checkbox stands for one messaging source; its checked state is written to preferences
     * by checkboxAppsListener.
     */
    CheckBox smsBox;
    CheckBox whatsappBox;
    CheckBox wechatBox;
    CheckBox facebookBox;
    CheckBox telegramBox;
    /**
     * Static, so one listener outlives recreated activities; startShakeListener resumes it instead
     * of building a second one.
     */
    private static ShakeListener mShaker;
    ImageView imageViewSettingsIcon;
    ImageView imageViewServiceStatus;
    SeekBar seekBarVolume;
    SeekBar seekBarSpeechRate;
    TTS ttsHandler;
    AudioManager audioMgr;
    /**
     * Set when the activity is constructed, so it always refers to this activity and is used where
     * a dialog or explicit intent needs an Activity context.
     */
    private Context ctx = this;
    /**
     * Set true in onCreate, onStart and onResume, and false in onPause, onStop and onDestroy, so
     * it is true only between start/resume and pause/stop.
     */
    boolean active;
    /**
     * Created by initializeWakelock and lazily again by startWakelock or stopWakelock if it is
     * still null.
     */
    private PowerManager.WakeLock wakelock;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AdView mAdView;
    /**
     * Stays null until the runnable posted by startBillingUtils runs, about 300 ms after onCreate.
     */
    private BillingUtils billingUtils;

    /**
     * Shared by all five checkboxes. The view id picks the preference key: the SMS box uses the
     * literal "SMS", which matches the key read in initializeResources, and an unknown id falls
     * back to "emptypackage".
     */
    CompoundButton.OnCheckedChangeListener checkboxAppsListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            String packageName;

            switch (v.getId()) {
                case R.id.checkBoxWhatsApp:
                    packageName = Constants.WHATSAPP_PACKAGE_NAME;
                    break;
                case R.id.checkboxSMS:
                    packageName = "SMS";
                    break;
                case R.id.checkboxTelegram:
                    packageName = Constants.TELEGRAM_PACKAGE_NAME;
                    break;
                case R.id.checkboxWeChat:
                    packageName = Constants.WECHAT_PACKAGE_NAME;
                    break;
                case R.id.checkBoxFacebookMessenger:
                    packageName = Constants.FACEBOOK_MESSENGER;
                    break;
                default:
                    packageName = "emptypackage";
            }

            // Saves on every change, so the preference always mirrors the box with no separate
            // save step.
            SharedPreferencesHandler.saveShouldReproduceAppMessage(getApplicationContext(), packageName, isChecked);
        }
    };

    View.OnClickListener imageViewServiceStatusListener = new View.OnClickListener() {
        public void onClick(View v) {
            ImageView imageViewServiceStatus = (ImageView) v;

            // Toggles on the current service state, not on the icon shown. Acquiring the wake lock
            // before starting, and stopReader releasing it, keeps the lock held for the whole time
            // the reader is on. One vibration means on, two mean off.
            if (Utils.isServiceActive(getApplicationContext())) {
                stopReader(imageViewServiceStatus, true);
                vibrateDevice(2);
            } else {
                startWakelock();
                startReader(imageViewServiceStatus, false);
                vibrateDevice(1);
            }
        }
    };

    /**
     * Runs only when audio-note playback is enabled. If the voice-notes folder is no longer
     * visible, the option is turned off before the dialog appears, so dismissing the dialog still
     * leaves a consistent setting. The positive button opens the activity that asks for folder
     * access again.
     */
    private void checkWhatsappFolderPermissionStatus() {
        if (!SharedPreferencesHandler.getShouldReproduceAudioNotes(ctx)) {
            return;
        }

        if (!Utils.isWhatsAppVoiceNotesVisible(getApplicationContext())) {
            SharedPreferencesHandler.setShouldReproduceAudioNotes(getApplicationContext(), false);

            mFirebaseAnalytics.logEvent("WPP_FOLDER_PERMISSION_EXPIRED", null);

            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.wpp_permission_reconfig_dialog_title)
                    .setMessage(R.string.wpp_permission_dialog_text)
                    .setPositiveButton(R.string.wpp_permission_dialog_positive_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getApplicationContext(), RequestWhatsAppFolderAccessPermissionActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.wpp_permission_dialog_dismiss_button, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * The order here matters. initializeResources must fill the view fields before
     * setPreviousValues and the tutorial use them, and mFirebaseAnalytics must be set before
     * rateAppInitialize, notifyWhenOpenFromDrivingModeNotification and
     * checkWhatsappFolderPermissionStatus log events through it. checkNotificationAccessIsGranted
     * runs before mFirebaseAnalytics is set, so the calls it makes here must not use that field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        active = true;
        Log.i("msgrapp", "onCreate called with action "+ getIntentAction(getIntent()));

        initializeResources();
        checkNotificationAccessIsGranted();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, new Bundle());
        setPreviousValues();

        Log.d("msgrapp", "isPremium: "+SharedPreferencesHandler.getIsPremium(getApplicationContext()));

        rateAppInitialize();
        notifyWhenOpenFromDrivingModeNotification();
        startBillingUtils();
        initializeWakelock();

        // The completion listener is empty and showBanner runs straight after without waiting for
        // it, so the banner request may be sent before initialization finishes.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        showBanner();

        checkWhatsappFolderPermissionStatus();
    }

    /**
     * On API 23 and up this only asks PowerManager whether the package is exempt. Below that it
     * opens the app's system details screen as a side effect and reports true.
     */
    boolean isIgnoringBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i("msgrapp", "IGNORING BATTERY: ");
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean isIgnoring = pm.isIgnoringBatteryOptimizations(packageName);
            Log.i("msgrapp", ""+ isIgnoring);
            return isIgnoring;
        } else {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            return true;
        }
    }

    /**
     * Premium users get no ad request, and mAdView then stays null.
     */
    void showBanner() {
        boolean isPremiumUser = SharedPreferencesHandler.getIsPremium(getApplicationContext());

        if (!isPremiumUser) {
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * A Handler built here posts to the main thread's looper, so BillingUtils is created on the UI
     * thread after a 300 ms delay rather than during onCreate.
     */
    void startBillingUtils() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("msgrapp", "starting billing utils");
                billingUtils = new BillingUtils(getApplicationContext(), MainActivity.this);
            }
        }, 300);
    }

    /**
     * Requests both storage permissions together, with request code 1, if either one is missing;
     * if both are granted nothing is shown.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };

            boolean mustRequest = false;

            for (int i = 0; i < PERMISSIONS.length; i++) {
                if (checkSelfPermission(PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED)
                    mustRequest = true;
            }

            if (mustRequest) {
                requestPermissions(PERMISSIONS, 1);
            }

        }
    }

    /**
     * Only the presence of the extra key is checked, not its value, so any value marks the launch
     * as coming from the driving-mode notification.
     */
    private void notifyWhenOpenFromDrivingModeNotification() {
        Intent intent = this.getIntent();
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().containsKey(Constants.OPEN_FROM_NOTIFICATION_EXTRA)) {
                Log.d("msgrapp", "Activity opened from driving alert notification");
                mFirebaseAnalytics.logEvent("DRIVING_MODE_ALERT", null);
            }
        }
    }

    /**
     * The three callbacks log the same RATE_APP event and differ only in the RATE_ACTION value:
     * YES, NO or LATER.
     */
    private void rateAppInitialize() {
        RateThisApp.setCallback(new RateThisApp.Callback() {
            @Override
            public void onYesClicked() {
                Bundle bundle = new Bundle();
                bundle.putString("RATE_ACTION", "YES");
                mFirebaseAnalytics.logEvent("RATE_APP", bundle);
            }

            @Override
            public void onNoClicked() {
                Bundle bundle = new Bundle();
                bundle.putString("RATE_ACTION", "NO");
                mFirebaseAnalytics.logEvent("RATE_APP", bundle);

            }

            @Override
            public void onCancelClicked() {
                Bundle bundle = new Bundle();
                bundle.putString("RATE_ACTION", "LATER");
                mFirebaseAnalytics.logEvent("RATE_APP", bundle);
            }
        });

        RateThisApp.Config config = new RateThisApp.Config(5, 4);

        config.setTitle(R.string.rate_app_title);
        config.setMessage(R.string.rate_app_message);
        config.setYesButtonText(R.string.rate_app_yes_btn);
        config.setNoButtonText(R.string.rate_app_no_btn);
        config.setCancelButtonText(R.string.rate_app_cancel_btn);

        // init registers the config, onCreate records this launch with the library, and
        // showRateDialogIfNeeded then decides from those records whether to show the prompt.
        RateThisApp.init(config);
        RateThisApp.onCreate(this);
        RateThisApp.showRateDialogIfNeeded(this);
    }

    /**
     * Only shake and Bluetooth intents replace the stored intent, since onResume reads getIntent
     * after onNewIntent returns. Any other intent leaves the previous one in place and so triggers
     * nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("msgrapp", "onNewIntent called with action "+ getIntentAction(intent));

        String intentAction = getIntentAction(intent);

        if (intentAction.equals(Constants.ACTION_SHAKE_DETECTED)) {
            Log.d("msgrapp", "onNewIntent called with ACTION_SHAKE_DETECTED, setting intent");
            setIntent(intent);
        } else if (intentAction.equals(Constants.ACTION_BLUETOOTH_STATUS_CHANGE)) {
            setIntent(intent);
        }

        super.onNewIntent(intent);
    }

    /**
     * Shake detection is paused only while reading is off, so shake-to-stop keeps working in the
     * background while reading is active.
     */
    @Override
    protected void onPause() {
        active = false;
        Log.i("msgrapp", "onPause called");

        super.onPause();

        if (!Utils.isServiceActive(getApplicationContext())) {
            stopShakeDetection();
        }
    }

    @Override
    protected void onDestroy() {
        active = false;
        Log.d("msgrapp", "onDestroy called");

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        active = false;
        Log.i("msgrapp", "onStop called");

        super.onStop();
    }

    @Override
    protected void onStart() {
        active = true;
        Log.i("msgrapp", "onStart called with action "+ getIntentAction(getIntent()));

        super.onStart();
    }

    /**
     * Returns the placeholder "emptyIntent" for a null intent or action, so callers can call
     * equals on the result without a null check.
     */
    String getIntentAction(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            return intent.getAction();
        } else {
            return "emptyIntent";
        }
    }

    /**
     * Runs on every return to the foreground, so the notification-access check repeats each time
     * and can open the request screen again until access is granted.
     */
    @Override
    protected void onResume() {
        String intentAction = getIntentAction(getIntent());
        Log.i("msgrapp", "onResume called with action "+ intentAction);

        active = true;

        super.onResume();
        checkNotificationAccessIsGranted();

        if (intentAction.equals(Constants.ACTION_SHAKE_DETECTED)) {
            // Clearing the action right away makes the shake act once. A later resume with the
            // same intent then finds "" and skips this branch.
            setIntent(getIntent().setAction(""));
            Toast toast = Toast.makeText(getApplicationContext(), R.string.shake_identified_msg, Toast.LENGTH_LONG);
            toast.show();

            if (Utils.isServiceActive(getApplicationContext())) {
                Log.d("msgrapp", "Stopping service due to shake detection");
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("SHAKE_DETECTED_STOP", null);
                // A null view makes setImageStatus look the icon up by id.
                stopReader(null, false);
            }
        }

        if (intentAction.equals(Constants.ACTION_BLUETOOTH_STATUS_CHANGE)) {
            // Both extras default to false when missing. Only the new status decides the branch;
            // the old status is only logged.
            boolean newStatus = getIntent().getBooleanExtra(Constants.EXTRA_BLUETOOTH_NEW_STATUS, false);
            boolean oldStatus = getIntent().getBooleanExtra(Constants.EXTRA_BLUETOOTH_OLD_STATUS, false);
            // Cleared for the same reason as the shake action, so one Bluetooth change starts or
            // stops reading only once.
            setIntent(getIntent().setAction(""));

            Log.d("msgrapp", "onResume called with ACTION_BLUETOOTH_STATUS_CHANGE and new status="+newStatus+" and oldStatus="+oldStatus);
            if (newStatus == true) {
                startReader(null, true);
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("BLUETOOTH_START", null);
            } else {
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("BLUETOOTH_STOP", null);
                stopReader(null, false);
            }
        }
    }

    /**
     * Without listener access it only opens the request screen. The storage permission request and
     * the one-time tutorial run only after access has been granted.
     */
    private void checkNotificationAccessIsGranted() {
        if (!isNotificationListenerServiceEnabled(getApplicationContext())) {
            Log.i("msgrapp", "Notification service is disabled, requesting permission");
            startRequestAccessActivity();

        } else {
            requestPermissions();
            openAppConfigTutorial();
        }
    }

    /**
     * The flag is saved as soon as the guide is shown, so it appears at most once even if the user
     * leaves without tapping it.
     */
    private void openAppConfigTutorial() {
        boolean hasSeenConfigTutorial = SharedPreferencesHandler.getHasSeenConfigTutorial(getApplicationContext());
        if (!hasSeenConfigTutorial) {
            new GuideView.Builder(this)
                    .setTitle(getString(R.string.configuration))
                    .setContentText(getString(R.string.click_here_app_configs))
                    .setTargetView(imageViewSettingsIcon)
                    .build()
                    .show();

            SharedPreferencesHandler.setHasSeenConfigTutorial(getApplicationContext(), true);
        }
    }

    private void startRequestAccessActivity() {
        Intent intent = new Intent(this, RequestNotificationAccessActivity.class);
        startActivity(intent);
    }

    /**
     * Does nothing when the shake-to-stop preference is off. A listener left from an earlier start
     * is resumed rather than replaced.
     */
    void startShakeListener() {
        boolean shakeToStopStatus = SharedPreferencesHandler.getShakeToStopStatus(getApplicationContext());

        if (shakeToStopStatus) {
            if (mShaker != null) {
                Log.d("msgrapp", "mShaker is not null");
                mShaker.resume();
            } else {
                Log.d("msgrapp", "mShaker is null");
                mShaker = new ShakeListener(this);
            }
        }
    }

    /**
     * Safe to call before any listener exists, since a null mShaker is skipped.
     */
    void stopShakeDetection() {
        if (mShaker != null) {
            mShaker.pause();
        }
    }

    /**
     * Each checkbox gets its saved value before its listener is attached, so restoring the state
     * does not write the same value back to preferences.
     */
    private void initializeResources() {
        smsBox = findViewById(R.id.checkboxSMS);
        smsBox.setChecked(SharedPreferencesHandler.shouldReproduceAppMessage(getApplicationContext(), "SMS"));
        smsBox.setOnCheckedChangeListener(checkboxAppsListener);

        TextView txtAppVersion = findViewById(R.id.txtAppVersion);
        txtAppVersion.setText("v" + BuildConfig.VERSION_NAME + " ");

        whatsappBox = findViewById(R.id.checkBoxWhatsApp);
        whatsappBox.setChecked(SharedPreferencesHandler.shouldReproduceAppMessage(getApplicationContext(), Constants.WHATSAPP_PACKAGE_NAME));
        whatsappBox.setOnCheckedChangeListener(checkboxAppsListener);

        wechatBox = findViewById(R.id.checkboxWeChat);
        wechatBox.setChecked(SharedPreferencesHandler.shouldReproduceAppMessage(getApplicationContext(), Constants.WECHAT_PACKAGE_NAME));
        wechatBox.setOnCheckedChangeListener(checkboxAppsListener);

        facebookBox = findViewById(R.id.checkBoxFacebookMessenger);
        facebookBox.setChecked(SharedPreferencesHandler.shouldReproduceAppMessage(getApplicationContext(), Constants.FACEBOOK_MESSENGER));
        facebookBox.setOnCheckedChangeListener(checkboxAppsListener);

        telegramBox = findViewById(R.id.checkboxTelegram);
        telegramBox.setChecked(SharedPreferencesHandler.shouldReproduceAppMessage(getApplicationContext(), Constants.TELEGRAM_PACKAGE_NAME));
        telegramBox.setOnCheckedChangeListener(checkboxAppsListener);

        imageViewSettingsIcon = findViewById(R.id.settingsIcon);
        imageViewSettingsIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent openConfigActivity = new Intent(ctx, AppConfigActivity.class);
                startActivity(openConfigActivity);
            }
        });

        imageViewServiceStatus = findViewById(R.id.imageViewServiceStatus);
        imageViewServiceStatus.setOnClickListener(imageViewServiceStatusListener);

        ttsHandler = new TTS(getApplicationContext(), new TTS.InitCallback() {
            @Override
            public void initSuccess(TTS tts) {
                Log.d("msgrapp", "INIT SUCCESS");
            }

            @Override
            public void initFail(int status) {
                Log.d("msgrapp", "INIT FAIL");
            }
        });

        audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        seekBarVolume = findViewById(R.id.seekBarVolume);
        // The bar's range matches the music stream, from 0 to that stream's maximum index, so
        // progress can be passed to setStreamVolume unchanged.
        int max = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        seekBarVolume.setMax(max);
        seekBarVolume.setProgress(current);

        Log.i("msgrapp","Setting audio volume to current value: "+ Integer.toString(seekBarVolume.getProgress()));
        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i("msgrapp","Changing volume to: "+ Integer.toString(seekBar.getProgress()));
                // The volume is applied only when the drag ends, not on each progress step.
                // FLAG_PLAY_SOUND plays a short sound at the new level.
                audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), AudioManager.FLAG_PLAY_SOUND);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });



        seekBarSpeechRate = findViewById(R.id.seekBarSpeechRate);
        seekBarSpeechRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i("msgrapp","Changing speech rate to: "+ Integer.toString(seekBar.getProgress()));
                // Saving the new rate is followed by switching reading off, releasing the wake
                // lock and showing the off icon, so the new rate applies only after the user
                // starts reading again. Unlike stopReader, this path leaves shake detection and
                // the status event unchanged.
                SharedPreferencesHandler.setSpeechRate(getApplicationContext(), seekBar.getProgress());

                //turn the reader off
                notifyListenerStatus(false, false);
                stopWakelock();

                //change the button to red
                imageViewServiceStatus.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.offbuttonred));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }

    /**
     * Sends the action and the two extras that NotificationListener reads in onStartCommand.
     */
    private void notifyListenerStatus(boolean isServiceActive, boolean triggeredByBluetooth) {
        Log.i("msgrapp", "Sending bundle with status: "+ isServiceActive);

        Intent notificationListenerIntent = new Intent(getApplicationContext(), NotificationListener.class);
        notificationListenerIntent.setAction(Constants.NOTIFICATION_STATUS_ACTION_STATUS_CHANGE);
        Bundle bundle = new Bundle();
        bundle.putBoolean(NotificationListener.EXTRA_STATUS, isServiceActive);
        bundle.putBoolean(NotificationListener.EXTRA_BLUETOOTH_ACTIVATION, triggeredByBluetooth);
        notificationListenerIntent.putExtras(bundle);

        startService(notificationListenerIntent);
    }

    private void vibrateDevice(int vibrationsQty) {
        // Vibrate for 300 milliseconds
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Below API 26 nothing vibrates. One waveform holds each 300 ms buzz, 300 ms apart, since a
        // second vibrate call would cancel the first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Pairs of wait then buzz, with the first wait set to 0. For two buzzes the array is
            // 0, 300, 300, 300: buzz at once, pause 300 ms, buzz again. Repeat index -1 plays the
            // pattern once.
            long[] timings = new long[vibrationsQty * 2];
            for (int i = 0; i < vibrationsQty; i++) {
                timings[i * 2] = i == 0 ? 0 : 300;
                timings[i * 2 + 1] = 300;
            }
            v.vibrate(VibrationEffect.createWaveform(timings, -1));
        }
    }

    /**
     * The tag is normally "com.obnodex:LOCK". Only on API 23 with that exact manufacturer string
     * is it replaced by the other tag.
     */
    private void initializeWakelock() {
        String wakelockTag = "com.obnodex:LOCK";

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Build.MANUFACTURER.equals("Huawei")) {
            wakelockTag = "LocationManagerService";
        }

        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakelockTag);
    }

    /**
     * The isHeld check matters because releasing a wake lock that is not held throws a
     * RuntimeException.
     */
    public void stopWakelock() {
        if (wakelock == null) {
            initializeWakelock();
        }

        if (wakelock.isHeld()) {
            wakelock.release();
        }
    }

    /**
     * The isHeld check stops a second acquire while the lock is already held. The timeout of
     * 6,000,000 ms is 100 minutes, after which the system releases the lock even if stopWakelock
     * is never called.
     */
    public void startWakelock() {
        if (wakelock == null) {
            initializeWakelock();
        }

        if (!wakelock.isHeld()) {
            wakelock.acquire(6000000);
        }
    }

    /**
     * A null view is looked up by id, which lets the intent-driven paths in onResume call this
     * without holding the view.
     */
    private void setImageStatus(ImageView imageViewServiceStatus, boolean shouldActive) {
        if (imageViewServiceStatus == null) {
            imageViewServiceStatus = findViewById(R.id.imageViewServiceStatus);
        }

        if (shouldActive == true) {
            imageViewServiceStatus.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.onbuttongreen));
        } else {
            imageViewServiceStatus.setImageDrawable(getApplication().getResources().getDrawable(R.drawable.offbuttonred));
        }
    }

    /**
     * Sends the off status to the listener with the Bluetooth flag always false, whichever path
     * called this.
     */
    private void stopReader(ImageView imageViewServiceStatus, boolean triggeredByButton) {
        Log.i("msgrapp","Changing button to OFF and deactivating listener");

        setImageStatus(imageViewServiceStatus, false);
        stopShakeDetection();
        notifyListenerStatus(false, false);
        stopWakelock();

        Bundle bundle = new Bundle();
        bundle.putString("STATUS", "OFF");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        mFirebaseAnalytics.logEvent("READER_STATUS_CHANGE", bundle);
    }

    /**
     * triggeredByBluetooth is passed on to NotificationListener as EXTRA_BLUETOOTH_ACTIVATION.
     */
    private void startReader(ImageView imageViewServiceStatus, boolean triggeredByBluetooth) {
        Log.i("msgrapp", "Changing button to ON and activating listener");

        // When the Google TTS engine is missing, only the install request happens and the wake lock
        // is let go. The button, the listener, shake detection and the ringer mode are left unchanged.
        if (ttsHandler.isGoogleEngineInstalled() == false) {
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("INSTALL_GOOGLE_TTS", null);
            ttsHandler.requestInstallGoogleVoicePackage(this);
            stopWakelock();
        } else {
            setImageStatus(imageViewServiceStatus, true);

            Resources resources = getResources();
            Toast toast = Toast.makeText(getApplicationContext(), resources.getString(R.string.running_msg), Toast.LENGTH_LONG);
            toast.show();

            notifyListenerStatus(true, triggeredByBluetooth);

            startShakeListener();

            Bundle bundle = new Bundle();
            bundle.putString("STATUS", "ON");
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            mFirebaseAnalytics.logEvent("READER_STATUS_CHANGE", bundle);

            // Any exception from changing the ringer mode is caught and ignored, so reading stays
            // on even if the ringer cannot be changed.
            try {
                // Switches the ringer to normal mode.
                Utils.setRingerMode(getApplicationContext(), AudioManager.RINGER_MODE_NORMAL);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Needs initializeResources to have run first, since both views used here are assigned there.
     */
    private void setPreviousValues() {
        if (Utils.isServiceActive(getApplicationContext())) {
            Log.i("msgrapp", "Old status is active, changing button to ON");
            imageViewServiceStatus.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.onbuttongreen));
        } else {
            Log.i("msgrapp", "Old status is disabled, changing button to OFF");
            imageViewServiceStatus.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.offbuttonred));
        }

        //set the seekbar values from the saved value
        int speechRate = SharedPreferencesHandler.getSpeechRate(getApplicationContext());
        // setProgress fires only onProgressChanged, which is empty, not onStopTrackingTouch, so
        // restoring the saved rate does not switch reading off.
        seekBarSpeechRate.setProgress(speechRate);
    }

    /**
     * The secure setting holds the flattened names of the enabled listener components. It is null
     * when none are set, which gives false here. The check is a substring match against this app's
     * NotificationListener name.
     */
    static boolean isNotificationListenerServiceEnabled(Context context){
        ComponentName cn = new ComponentName(context, NotificationListener.class);
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");

        return flat != null && flat.contains(cn.flattenToString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each handled item returns true to consume the click, and any other id is passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_remove_ads:
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("BECOME_PREMIUM_DIALOG", null);
                Log.d("msgrapp", "Action remove ads clicked");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.dialog_premium_user_promote)
                        .setPositiveButton(R.string.dialog_premium_user_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Depends on billingUtils having been created by the delayed
                                // runnable from startBillingUtils.
                                billingUtils.buyAdFree();
                            }
                        });

                builder.show();

                return true;
            case R.id.action_open_config_activity:
                Intent intent = new Intent(ctx, AppConfigActivity.class);
                startActivity(intent);

                return true;
            case R.id.action_contact:
                Intent contactIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://forms.example/contact"));
                startActivity(contactIntent);

                return true;
            case R.id.action_share_with_friends:
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("SHARE", null);

                // Shares plain text through ACTION_SEND, leaving the user to pick the receiving
                // app. The link carries referral parameters identifying an in-app share.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                String proUrl = "https://play.google.com/store/apps/details?id=com.obnodex&referrer=utm_source%3Dshare%26utm_medium%3Dcpc%26utm_term%3Dsharewithinapp%26utm_content%3Dsharewithinapp%26utm_campaign%3Dsharewithinapp";
                shareIntent.putExtra(Intent.EXTRA_TEXT, proUrl);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);

                return true;
            case R.id.action_see_privacy_policy:
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("PRIVACY_POLICY", null);
                Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW);
                privacyPolicyIntent.setData(Uri.parse("https://docs.example/privacy-policy"));
                startActivity(privacyPolicyIntent);

                return true;
            case R.id.action_faq:
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/faq"));
                startActivity(webIntent);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

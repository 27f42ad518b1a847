/*
 * Covers the main screen under Robolectric: launching with saved preferences, the per-app
 * checkboxes, the reader on/off button and what it sends to NotificationListener, the seek bars,
 * the menu, the rate dialog, the banner, shake handling and the voice-notes folder check. Most
 * tests grant notification access first, because without it the screen starts
 * RequestNotificationAccessActivity, as the first test shows. Service starts are checked as queued
 * intents and then handed to NotificationListener with deliverNextServiceStart, which completes
 * the on/off round trip.
 */
package com.obnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends Host {

    /**
     * Starts the screen with the launcher intent for the app's own package, as a tap on the
     * home-screen icon would.
     */
    MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage("com.obnodex")).setup().get();
    }

    /**
     * Reads back the drawable resource the status image was created from, so the on and off states
     * can be told apart.
     */
    static int drawableOf(MainActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.imageViewServiceStatus)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launcherStartsMainActivityWithSavedState() {
        // Turns reading off for one app and stores speech rate 7 before launch.
        SharedPreferencesHandler.saveShouldReproduceAppMessage(app, "com.tencent.mm", false);
        SharedPreferencesHandler.setSpeechRate(app, 7);

        MainActivity activity = start();

        // SMS stays checked by default, the app stored as off shows unchecked, and the rate bar
        // shows the stored 7.
        assertTrue(((CheckBox) activity.findViewById(R.id.checkboxSMS)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkboxWeChat)).isChecked());
        // The version label ends in a space.
        assertEquals("v4.16 ", ((TextView) activity.findViewById(R.id.txtAppVersion)).getText().toString());
        assertEquals(7, ((SeekBar) activity.findViewById(R.id.seekBarSpeechRate)).getProgress());
        // Without notification access the button shows the off drawable and the access screen is
        // started.
        assertEquals(R.drawable.offbuttonred, drawableOf(activity));
        assertEquals(RequestNotificationAccessActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appCheckboxesSaveTheirChoice() {
        MainActivity activity = start();
        // boxes and keys are parallel arrays: box i stores its choice under keys[i].
        int[] boxes = {R.id.checkboxSMS, R.id.checkBoxWhatsApp, R.id.checkboxTelegram, R.id.checkboxWeChat,
                R.id.checkBoxFacebookMessenger};
        String[] keys = {"SMS", "com.whatsapp", "org.telegram.messenger", "com.tencent.mm", "com.facebook.orca"};
        for (int i = 0; i < boxes.length; i++) {
            // Every box starts checked, so one click turns that app's reading off.
            activity.findViewById(boxes[i]).performClick();
            assertFalse(keys[i], SharedPreferencesHandler.shouldReproduceAppMessage(app, keys[i]));
        }
        // A fresh screen shows the stored off state.
        assertFalse(((CheckBox) start().findViewById(R.id.checkboxTelegram)).isChecked());
    }

    @Test
    public void notificationAccessScreenOpensSettingsAndClosesOnceGranted() {
        ActivityController<RequestNotificationAccessActivity> controller =
                Robolectric.buildActivity(RequestNotificationAccessActivity.class).setup();
        controller.get().findViewById(R.id.buttonAllowAccess).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(controller.get().isFinishing());

        grantNotificationAccess();
        // Pausing and resuming re-checks access; once access is granted the screen finishes
        // itself.
        controller.pause().resume();

        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withAccessStoragePermissionsAreAskedAndTheTutorialShowsOnce() {
        grantNotificationAccess();

        MainActivity activity = start();

        // With access granted, the screen asks for storage read permission at once.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // Nothing else was started after the permission request.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(SharedPreferencesHandler.getHasSeenConfigTutorial(app));
        assertTrue(tutorialShown(activity));
        // The tutorial is shown and its flag set on the first launch, so the second launch does
        // not show it.
        assertFalse(tutorialShown(start()));
    }

    /**
     * Looks for the tutorial overlay among the decor view's direct children by class simple name.
     */
    static boolean tutorialShown(Activity activity) {
        android.view.ViewGroup decor = (android.view.ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i).getClass().getSimpleName().equals("GuideView")) return true;
        }
        return false;
    }

    @Test
    public void readerButtonStartsAndStopsTheListener() {
        grantNotificationAccess();
        installGoogleTts();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The ringer starts silent so the test can see the button raise it back to normal.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        MainActivity activity = start();

        activity.findViewById(R.id.imageViewServiceStatus).performClick();

        // The click restores the normal ringer, shows the on drawable and toast, and queues a
        // "status" start with true.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(R.drawable.onbuttongreen, drawableOf(activity));
        assertEquals(app.getString(R.string.running_msg), ShadowToast.getTextOfLatestToast());
        Intent on = shadowOf(app).peekNextStartedService();
        assertEquals("status", on.getAction());
        assertTrue(on.getBooleanExtra("status", false));
        var listener = deliverNextServiceStart(null);
        // The created service runs in the foreground with notification id 1 and reports itself
        // active.
        assertEquals(1, shadowOf(listener.get()).getLastForegroundNotificationId());
        assertTrue(Utils.isServiceActive(app));

        activity.findViewById(R.id.imageViewServiceStatus).performClick();

        assertEquals(R.drawable.offbuttonred, drawableOf(activity));
        assertFalse(shadowOf(app).peekNextStartedService().getBooleanExtra("status", true));
        // The second click queued status false; delivering it to the same service stops the
        // foreground state and clears the active flag.
        deliverNextServiceStart(listener);
        assertTrue(shadowOf(listener.get()).isForegroundStopped());
        assertFalse(Utils.isServiceActive(app));
    }

    @Test
    public void withoutTheGoogleEngineTheButtonAsksToInstallIt() {
        grantNotificationAccess();
        MainActivity activity = start();

        // Without the engine installed, the click shows a dialog asking to install it, keeps the
        // off drawable and starts no service.
        activity.findViewById(R.id.imageViewServiceStatus).performClick();

        assertEquals(app.getString(R.string.install_google_tts),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(R.drawable.offbuttonred, drawableOf(activity));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void volumeBarSetsMusicVolumeAndRateBarStoresRateAndStopsReader() {
        grantNotificationAccess();
        MainActivity activity = start();
        SeekBar volume = activity.findViewById(R.id.seekBarVolume);
        SeekBar rate = activity.findViewById(R.id.seekBarSpeechRate);

        // Setting progress alone stores nothing; the listener acts in onStopTrackingTouch, so the
        // test calls that by hand.
        volume.setProgress(3);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        rate.setProgress(9);
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);

        assertEquals(3, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(9, SharedPreferencesHandler.getSpeechRate(app));
        // Changing the rate stops the reader: status false is queued and the off drawable is
        // shown.
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("status", true));
        assertEquals(R.drawable.offbuttonred, drawableOf(activity));
    }

    @Test
    public void menuItemsOpenWhatTheyName() {
        grantNotificationAccess();
        MainActivity activity = start();
        // Clears activities started during launch so the menu's starts are the first in the queue.
        shadowOf(app).clearNextStartedActivities();
        ShadowActivity menu = shadowOf(activity);

        menu.clickMenuItem(R.id.action_remove_ads);
        // The ad-removal dialog appears only after a short delay, so the looper is advanced 300 ms
        // before it is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.error_connecting_to_google_billing), ShadowToast.getTextOfLatestToast());

        menu.clickMenuItem(R.id.action_open_config_activity);
        assertEquals(AppConfigActivity.class.getName(), menu.getNextStartedActivity().getComponent().getClassName());
        menu.clickMenuItem(R.id.action_contact);
        // Contact, privacy policy and FAQ open view intents for fixed links; share sends the store
        // page as plain text.
        assertEquals("https://forms.example/contact", menu.getNextStartedActivity().getDataString());
        menu.clickMenuItem(R.id.action_share_with_friends);
        Intent share = menu.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/store/apps/details?id=com.obnodex"));
        menu.clickMenuItem(R.id.action_see_privacy_policy);
        assertEquals("https://docs.example/privacy-policy", menu.getNextStartedActivity().getDataString());
        menu.clickMenuItem(R.id.action_faq);
        Intent faq = menu.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://links.example/faq", faq.getDataString());
    }

    @Test
    public void rateDialogShowsAfterFiveDaysAndFourLaunches() {
        grantNotificationAccess();
        // The first launch records the install date, which is then moved five days back.
        start();
        // the first launch was five days ago
        app.getSharedPreferences("RateThisApp", 0).edit()
                .putLong("install_date", System.currentTimeMillis() - Duration.ofDays(5).toMillis()).commit();
        start();
        start();
        // After three launches no rate dialog is showing yet.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The fourth launch, five days on, shows the dialog; its positive button opens the market
        // page for the app.
        start();

        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_app_message), shadowOf(rate).getMessage().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.obnodex", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void bannerOnlyForUsersWhoAreNotPremium() {
        grantNotificationAccess();
        // The ad view reads "Ad" for users who are not premium and is empty once premium is set.
        assertEquals("Ad", ((TextView) start().findViewById(R.id.adView)).getText().toString());

        SharedPreferencesHandler.setIsPremium(app, true);
        assertEquals("", ((TextView) start().findViewById(R.id.adView)).getText().toString());
    }

    @Test
    public void shakeStopsTheReader() throws InterruptedException {
        grantNotificationAccess();
        installGoogleTts();
        SharedPreferencesHandler.setShakeToStopStatus(app, true);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        // The accelerometer is registered before the activity starts so the screen can pick it up
        // when it sets up shake detection.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.imageViewServiceStatus).performClick();
        deliverNextServiceStart(null);
        shadowOf(app).clearNextStartedActivities();

        // Twelve readings swing between +20 and -20 on every axis, with real sleeps of 120 ms
        // spacing them in time.
        for (int i = 0; i < 12; i++) {
            Thread.sleep(120);
            float v = i % 2 == 0 ? 20f : -20f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {v, v, v}).build());
        }

        // The shake starts the main screen with the shake action.
        Intent shake = shadowOf(app).getNextStartedActivity();
        assertEquals(Constants.ACTION_SHAKE_DETECTED, shake.getAction());
        // Delivered through onNewIntent, the shake shows its toast, queues status false and shows
        // the off drawable.
        controller.pause().newIntent(shake).resume();
        assertEquals(app.getString(R.string.shake_identified_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("status", true));
        assertEquals(R.drawable.offbuttonred, drawableOf(controller.get()));
    }

    @Test
    public void openingFromTheDrivingReminderIsLogged() {
        grantNotificationAccess();
        // The extra marks an open from the driving reminder; the test checks only that a log line
        // is written.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("OPEN_FROM_NOTIFICATION", true)).setup();

        assertTrue(ShadowLog.getLogsForTag("msgrapp").stream()
                .anyMatch(l -> l.msg.equals("Activity opened from driving alert notification")));
    }

    @Test
    public void lostVoiceNotesFolderTurnsAudioNotesOffAndOffersToPickItAgain() {
        grantNotificationAccess();
        // A folder URI is stored and audio notes are on, but no folder is installed in this test.
        SharedPreferencesHandler.saveWhatsappUri(app, VoiceNotesFolder.treeUri());
        SharedPreferencesHandler.setShouldReproduceAudioNotes(app, true);

        MainActivity activity = start();

        // On launch the screen turns audio notes off and shows a dialog whose positive button
        // opens the folder-access screen.
        assertFalse(SharedPreferencesHandler.getShouldReproduceAudioNotes(app));
        shadowOf(app).clearNextStartedActivities();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(RequestWhatsAppFolderAccessPermissionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shakeWhileTheReaderIsOffOnlyShowsTheToastOnce() {
        grantNotificationAccess();
        // Launching straight into the shake action with the reader off shows the toast and starts
        // no service.
        var controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(Constants.ACTION_SHAKE_DETECTED)).setup();
        assertEquals(app.getString(R.string.shake_identified_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowToast.reset();
        // A later resume does not replay the shake, so no second toast appears.
        controller.pause().resume();
        assertNull(ShadowToast.getLatestToast());
    }
}

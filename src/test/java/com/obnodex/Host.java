package com.obnodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** What the Android host does for the app's tests: access, the TTS engine, service start commands. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetProcessState() {
        NotificationListener.serviceActive = false;
    }

    void grantNotificationAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
    }

    void installGoogleTts() {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = Constants.GOOGLE_TTS_ENGINE_PACKAGE_NAME;
        info.serviceInfo.name = "GoogleTtsService";
        info.serviceInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), info);
    }

    /** The engine reports that it is ready, as a real engine does once bound. */
    static ShadowTextToSpeech engineReady() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the next service start that the app asked for to the listener, as the system would. */
    ServiceController<NotificationListener> deliverNextServiceStart(ServiceController<NotificationListener> listener) {
        Intent intent = shadowOf(app).getNextStartedService();
        if (listener == null) {
            return Robolectric.buildService(NotificationListener.class, intent).create().startCommand(0, 1);
        }
        return listener.withIntent(intent).startCommand(0, 2);
    }

    /** The start command the main screen sends to turn the reader on or off. */
    Intent status(boolean on) {
        return new Intent(app, NotificationListener.class).setAction("status").putExtra("status", on);
    }

    /** The reader turned on, as the main screen's button does it. */
    ServiceController<NotificationListener> readerOn() {
        ServiceController<NotificationListener> listener =
                Robolectric.buildService(NotificationListener.class, status(true)).create().startCommand(0, 1);
        engineReady();
        return listener;
    }

    static StatusBarNotification notification(String pkg, int id, String tag, String title, String text) {
        Notification n = new Notification();
        n.extras.putString("android.title", title);
        n.extras.putCharSequence("android.text", text);
        return new StatusBarNotification(pkg, pkg, id, tag, 10001, 0, n, Process.myUserHandle(), null, 0);
    }
}

/*
 * Robolectric tests that hand StatusBarNotifications to NotificationListener and check what
 * follows: what the TextToSpeech shadow recorded as spoken, which voice note the MediaPlayer
 * shadow started, which notification was posted and whether audio focus was released. Each test
 * first sets preferences through SharedPreferencesHandler, such as chosen apps, ignored groups,
 * voice-note playback, the driving reminder, rate and language. Then it posts notifications either
 * straight to the listener or through post(). The listener comes from the service controller that
 * readerOn returns, and that controller also delivers the status(false) start command that stops
 * the reader.
 */
package com.obnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.SpannableString;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public class NotificationListenerTest extends Host {

    /**
     * Reads only the most recent TextToSpeech instance, so it sees what the engine created by the
     * latest service start spoke; anything spoken on an earlier engine is not in this list.
     */
    static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /**
     * Unlike the tests that call onNotificationPosted directly, this runs idle() afterwards, so
     * work the listener posted to the looper has finished before the assertions look at the
     * shadows.
     */
    void post(StatusBarNotification sbn) {
        var listener = readerOn().get();
        listener.onNotificationPosted(sbn);
        idle();
    }

    @Test
    public void whatsAppMessagesAreSpoken() {
        NotificationListener listener = readerOn().get();
        listener.onNotificationPosted(notification("com.whatsapp", 1, "ann@s.whatsapp.net", "Ann", "See you at six"));
        // Identical to the previous post, so it is skipped as a repeat; Ann's message appears once
        // in the expected list.
        listener.onNotificationPosted(notification("com.whatsapp", 1, "ann@s.whatsapp.net", "Ann", "See you at six"));
        // The business package and a key ending in "@g.us" with a "Team: Bob" title give "Bob in
        // Team"; a body containing a link is spoken as just "website".
        listener.onNotificationPosted(notification("com.whatsapp.w4b", 1, "1203-99@g.us", "Team: Bob", "Report is http://x.example"));
        // Once groups are ignored, the next group message is dropped, so the expected list ends
        // with Bob's first message.
        SharedPreferencesHandler.setIgnoreGroups(app, true);
        listener.onNotificationPosted(notification("com.whatsapp", 1, "1203-99@g.us", "Team: Bob", "Lunch?"));

        assertEquals(List.of("Message from Ann: See you at six", "Bob in Team: website"), spoken());
    }

    @Test
    public void whatsAppVoiceNoteSpeaksTheTitleThenPlaysTheNewestNote() throws Exception {
        // Three empty notes in two week folders; by name the newest is 202350/PTT-20231210-WA0002,
        // which is the one expected to play.
        File notes = VoiceNotesFolder.install();
        VoiceNotesFolder.add(notes, "202349/PTT-20231203-WA0009.opus");
        VoiceNotesFolder.add(notes, "202350/PTT-20231210-WA0001.opus");
        VoiceNotesFolder.add(notes, "202350/PTT-20231210-WA0002.opus");
        SharedPreferencesHandler.saveWhatsappUri(app, VoiceNotesFolder.treeUri());
        SharedPreferencesHandler.setShouldReproduceAudioNotes(app, true);
        // Playback needs the saved tree URI, the voice-note preference and the storage permission,
        // all set before posting.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each created player's shadow; the media info gives every source a 4000 ms
        // duration and no preparation delay, so any note can be prepared and started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));

        // A voice-message body speaks the title with an empty text ("Message from Cid: ") and then
        // plays the newest note.
        post(notification("com.whatsapp", 1, "cid@s.whatsapp.net", "Cid", "\uD83C\uDFA4 Voice message (0:04)"));

        assertEquals(List.of("Message from Cid: "), spoken());
        // The expected source is the document URI of the newest note inside the saved tree,
        // compared through DataSource so it matches how the shadow stores it.
        Uri newest = DocumentsContract.buildDocumentUriUsingTree(VoiceNotesFolder.treeUri(),
                VoiceNotesFolder.VOICE_NOTES + "/202350/PTT-20231210-WA0002.opus");
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(app, newest), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void telegramMessagesAreSpoken() {
        NotificationListener listener = readerOn().get();
        listener.onNotificationPosted(notification("org.telegram.messenger", 7, "chat", "Dora", "Running late"));
        // Posted with a null title; the title is then set as a SpannableString, which shows a
        // styled CharSequence title is read as plain text ("Eli").
        StatusBarNotification styled = notification("org.telegram.messenger", 8, "chat", null, "On my way");
        styled.getNotification().extras.putCharSequence("android.title", new SpannableString("Eli"));
        listener.onNotificationPosted(styled);
        assertEquals(List.of("Message from Dora: Running late", "Message from Eli: On my way"), spoken());
    }

    @Test
    public void messengerMessagesAreSpoken() {
        // The group name comes from the title and the sender from the body before ": ", giving
        // "Eve in Climbing".
        post(notification("com.facebook.mlite", 3, "GROUP:42", "Climbing", "Eve: Saturday at nine"));
        assertEquals(List.of("Eve in Climbing: Saturday at nine"), spoken());
    }

    @Test
    public void weChatMessagesAreSpoken() {
        // The title is only the app name, so the sender Fay is taken from the body.
        post(notification("com.tencent.mm", 3, "msg", "WeChat", "Fay: Tea later?"));
        assertEquals(List.of("Message from Fay: Tea later?"), spoken());
    }

    @Test
    public void smsFromTheDefaultSmsAppIsSpoken() {
        // Making com.example.sms the default SMS package is what gets its notification read as an
        // SMS.
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        post(notification("com.example.sms", 3, "sms", "Gus", "Parcel arrived"));
        assertEquals(List.of("Message from Gus: Parcel arrived"), spoken());
    }

    @Test
    public void onlyChosenAppsAreReadAndNothingWhileTheReaderIsOff() {
        // Telegram is switched off for this reader before it starts, so Hal's message is not
        // spoken.
        SharedPreferencesHandler.saveShouldReproduceAppMessage(app, "org.telegram.messenger", false);
        var reader = readerOn();
        NotificationListener listener = reader.get();
        listener.onNotificationPosted(notification("org.telegram.messenger", 7, "chat", "Hal", "Skipped"));
        // The status(false) command (flags 0, start id 2) turns the reader off; the WhatsApp
        // message after it is not read either, so nothing at all is spoken.
        reader.withIntent(status(false)).startCommand(0, 2);
        listener.onNotificationPosted(notification("com.whatsapp", 1, "ivy@s.whatsapp.net", "Ivy", "Not read"));

        assertEquals(List.of(), spoken());
    }

    @Test
    public void navigationAppPostsTheDrivingReminderWhileTheReaderIsOff() {
        // A plain created service, without the readerOn setup; with the driving setting off, the
        // com.waze notification posts nothing.
        var listener = org.robolectric.Robolectric.buildService(NotificationListener.class).create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        listener.onNotificationPosted(notification("com.waze", 1, "nav", "Waze", "Drive"));
        assertEquals(0, shadowOf(manager).size());

        // With the driving setting on, a Google Maps notification makes the listener post the
        // reminder, looked up by notification id 2 and checked by its title.
        SharedPreferencesHandler.setDrivingNotificationStatus(app, true);
        listener.onNotificationPosted(notification("com.google.android.apps.maps", 1, "nav", "Maps", "Drive"));

        assertEquals(app.getString(R.string.driving_notification_title),
                shadowOf(shadowOf(manager).getNotification(2)).getContentTitle());
    }

    @Test
    public void ttsUsesTheSavedRateAndLanguageAndShutsDownWhenTheReaderStops() {
        SharedPreferencesHandler.setSpeechRate(app, 5);
        SharedPreferencesHandler.setLanguage(app, "pt", "BR");
        // The shadow engine accepts only locales added here, so pt-BR can be applied.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pt", "BR"));
        var listener = readerOn();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // The engine keeps its speech rate scaled by 100 under "rate" in mParams, so 100 means a
        // rate of 1.0 was set for the saved value 5.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(100, params.getInt("rate"));
        assertEquals(new Locale("pt", "BR"), tts.getCurrentLanguage());

        listener.get().onNotificationPosted(notification("com.whatsapp", 1, "ann@s.whatsapp.net", "Ann", "Still speaking"));
        // Stopping the reader while a message is queued must stop and shut down the engine and
        // abandon the audio focus it held.
        listener.get().onStartCommand(status(false), 0, 2);
        assertTrue(tts.isStopped());
        assertTrue(tts.isShutdown());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void languageNotOnTheEngineKeepsTheEngineLanguage() {
        // hi-IN is never added to the shadow's available languages, so no language is applied and
        // the engine keeps its own.
        SharedPreferencesHandler.setLanguage(app, "hi", "IN");
        readerOn();
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
    }
}

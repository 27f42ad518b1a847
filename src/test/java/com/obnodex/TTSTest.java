/*
 * Tests the speech queue through NotificationListener.queueSpeech, with voice notes played by the
 * MediaPlayer shadow. The engine shadow reports a silent pause done on the main looper, and idle()
 * lets queued work finish before ttsHandler.speechCount is checked.
 */
package com.obnodex;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@Config(shadows = TTSTest.EngineWithSilence.class)
public class TTSTest extends Host {

    /** The engine reports a silence done, as Robolectric's engine does for speech. */
    @Implements(TextToSpeech.class)
    public static class EngineWithSilence extends ShadowTextToSpeech {
        @Implementation
        protected int playSilentUtterance(long durationInMs, int queueMode, String utteranceId) {
            // Posting onDone instead of calling it at once makes the pause finish only when the
            // looper runs, as it would on a device.
            new Handler(Looper.getMainLooper()).post(() -> getUtteranceProgressListener().onDone(utteranceId));
            return TextToSpeech.SUCCESS;
        }
    }

    @Test
    public void aNoteWithNothingPendingPlaysAtOnceAndAnUnreadableNoteStillEndsTheQueue() {
        // Only a.opus gets media info; missing.opus gets none, which makes it a note the player
        // cannot read.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/notes/a.opus"), new ShadowMediaPlayer.MediaInfo(4000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        NotificationListener listener = readerOn().get();

        listener.queueSpeech("/notes/a.opus", TTS.TYPE_TEXT_VOICE_NOTE);
        // With nothing queued the note starts at once, before any idle().
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        idle();
        assertEquals(0, listener.ttsHandler.speechCount);

        // A text and then an unreadable note; after idle() the count is back to 0, so the player's
        // failure still ends the queue.
        listener.queueSpeech("Hi", TTS.TYPE_TEXT_MESSAGE);
        listener.queueSpeech("/notes/missing.opus", TTS.TYPE_TEXT_VOICE_NOTE);
        idle();
        assertEquals(0, listener.ttsHandler.speechCount);
    }
}

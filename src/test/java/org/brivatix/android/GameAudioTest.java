/*
 * Tests GameAudio by feeding it newline-separated, pipe-delimited commands and reading its private
 * player fields through Screens.field. The media info provider makes every source a 500 ms track,
 * so the end of a track can be driven by advancing the main looper. Sound data comes from
 * stubs/data through a GameEngine built without an activity.
 */
package org.brivatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

/** GameAudio over the stand-in data's sound file. */
@RunWith(RobolectricTestRunner.class)
public class GameAudioTest {
    private static final String SOUND = "Sound\\Music\\Velmora.wav";
    private GameAudio audio;

    @Before
    public void audio() {
        // Every source reports a 500 ms length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        GameEngine data = new GameEngine(null, new File("stubs/data/Data"));
        audio = new GameAudio(RuntimeEnvironment.getApplication().getFilesDir(), data::read);
    }

    /**
     * Players are created asynchronously, so this waits until the field is set before extracting
     * its shadow.
     */
    private ShadowMediaPlayer player(String field) throws InterruptedException {
        Screens.until(() -> Screens.field(audio, field) != null);
        return Shadow.extract((MediaPlayer) Screens.field(audio, field));
    }

    @Test
    public void commandsSetLevelsAndBadNumbersSkipOnlyTheirLine() throws Exception {
        // The second volume line has a non-number and must be skipped on its own, while the lines
        // around it still apply.
        audio.handle("volume|0.5|0.4|1|0.6|1\nvolume|x|1|1|1|1\nmusic|0.5|" + SOUND + "|bad|");
        // 0.5 master × 0.4 music × 0.5 base.
        assertEquals(0.1f, player("music").getLeftVolume(), 0.001f);
        assertEquals(ShadowMediaPlayer.State.STARTED, player("music").getState());
        audio.handle("ambience|2|" + SOUND);
        assertEquals(0.6f, player("ambience").getLeftVolume(), 0.001f);   // clamped to 1 × 0.5 × 0.6 · 2
        audio.handle("volume|1|1|1|1|0");   // disabled: every level 0
        assertEquals(0f, player("music").getLeftVolume(), 0);
        audio.handle("stop|music\nstop|ambience");
        assertNull(Screens.field(audio, "music"));
        assertNull(Screens.field(audio, "ambience"));
    }

    /**
     * While paused, a sound command is dropped and leaves soundIds empty; after resume the same
     * command registers a sound.
     */
    @Test
    public void pausedEffectsAreDroppedAndPlayersPauseAndResume() throws Exception {
        audio.handle("music|1|" + SOUND);
        ShadowMediaPlayer music = player("music");
        audio.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, music.getState());
        audio.handle("sound|1|" + SOUND);
        Screens.until(() -> true);
        assertTrue(((Map<?, ?>) Screens.field(audio, "soundIds")).isEmpty());
        audio.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        audio.handle("sound|1|" + SOUND);
        Screens.until(() -> !((Map<?, ?>) Screens.field(audio, "soundIds")).isEmpty());
        audio.stopAll();
        assertNull(Screens.field(audio, "music"));
    }

    @Test
    public void aTrackThatEndedStaysEndedOverPauseAndResume() throws Exception {
        // Starts a track with two extra 3000 values. After the 500 ms track ends, pause and resume
        // must not restart that player; another 3000 ms later a new player is playing in its
        // place.
        audio.handle("music|1|" + SOUND + "|3000|3000");
        ShadowMediaPlayer first = player("music");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));   // the 500 ms track ends
        audio.pause();
        audio.resume();
        assertNotEquals(ShadowMediaPlayer.State.STARTED, first.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(ShadowMediaPlayer.State.STARTED, player("music").getState());
        assertNotSame(first, player("music"));
    }
}

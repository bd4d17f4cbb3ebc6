/*
 * Drives the running player from its notification buttons, from track ends and from its repeat and
 * shuffle settings. The sounds are high.wav, low.wav and mid.wav, in that order. The tests check
 * the play state, the shown title, the notification and that no sound file stays open. They expect
 * next and back to wrap around both ends and to keep the play state. By default a track end after
 * the last sound loads the first one stopped.
 */
package com.Lanvitix.bow.mod.for_.minecraft.tr.mediaplayer;

import android.app.Notification;

import com.Lanvitix.bow.mod.for_.minecraft.tr.PlayerTestCase;
import com.Lanvitix.bow.mod.for_.minecraft.tr.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MusicPlayerTest extends PlayerTestCase {

    /**
     * mid.wav has no title, so "Unknown track" is its shown title; the shuffle test checks only
     * membership because the pick is random.
     */
    private static final List<String> TITLES = Arrays.asList("High tone", "Low tone", "Unknown track");

    @Test
    public void playButtonTogglesPlaybackAndKeepsTheNotification() {
        launch("high.wav");

        press(R.id.notificationPlay);
        assertFalse(player().isPlaying());
        // Pausing must update the one notification in place rather than remove it or post another.
        assertEquals(1, notifications().size());
        assertEquals(R.drawable.play_button_bg, notifiedPlayImage());
        assertEquals(R.drawable.play_button_bg, shownPlayImage());

        press(R.id.notificationPlay);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.pause_button_bg, notifiedPlayImage());
        assertEquals(R.drawable.pause_button_bg, shownPlayImage());
    }

    @Test
    public void nextAndBackWrapAroundAndKeepThePlayState() {
        launch("mid.wav");
        // mid.wav has no metadata
        assertEquals("Unknown artist - Unknown track",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // mid.wav is the last sound, so Next wraps to the first, high.wav.
        press(R.id.notificationNext);
        assertEquals("High tone", shownTitle());
        assertTrue(player().isPlaying());

        // Pauses first, then Back wraps from high.wav to mid.wav and then steps to low.wav; the
        // player must stay paused through both changes.
        press(R.id.notificationPlay);
        press(R.id.notificationBack);
        assertEquals("Unknown track", shownTitle());
        press(R.id.notificationBack);
        assertEquals("Low tone", shownTitle());
        assertFalse(player().isPlaying());
    }

    @Test
    public void changingTracksLeavesNoSoundFileOpen() {
        launch("high.wav");
        // Clears what the launch recorded, so only the track changes below are counted.
        ShadowCloseGuard.reset();

        press(R.id.notificationNext);
        press(R.id.notificationBack);
        endTrack();

        // No CloseGuard error means no guarded object was reported as dropped while still open.
        assertEquals(0, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void closePausesAndRemovesTheNotification() {
        launch("high.wav");

        press(R.id.notificationClose);

        assertFalse(player().isPlaying());
        assertTrue(notifications().isEmpty());
        assertEquals(R.drawable.play_button_bg, shownPlayImage());
    }

    @Test
    public void withoutRepeatTheLastTrackEndsOnTheFirstStopped() {
        // low.wav is second: the first end moves to mid.wav and keeps playing, and the second
        // loads high.wav stopped.
        launch("low.wav");

        endTrack();
        assertEquals("Unknown track", shownTitle());
        assertTrue(player().isPlaying());

        endTrack();
        assertEquals("High tone", shownTitle());
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.play_button_bg, shownPlayImage());
    }

    @Test
    public void repeatModesDecideWhatATrackEndDoes() {
        launch("mid.wav");

        // With REPEATE_ALL, the end of the last sound wraps to high.wav and keeps playing, unlike
        // the default.
        player().setRepeateMode(MusicPlayer.REPEATE_ALL);
        assertEquals(MusicPlayer.REPEATE_ALL, player().getRepeateMode());
        endTrack();
        assertEquals("High tone", shownTitle());
        assertTrue(player().isPlaying());

        // With SINGLE_TRACK_REPEATE, each of the two ends replays high.wav.
        player().setRepeateMode(MusicPlayer.SINGLE_TRACK_REPEATE);
        endTrack();
        endTrack();
        assertEquals("High tone", shownTitle());
        assertTrue(player().isPlaying());
    }

    @Test
    public void shuffleTakesARandomSoundOnNextAndOnATrackEnd() {
        launch("high.wav");

        player().enableShuffleRepeate(true);
        assertTrue(player().isShuffleEnabled());
        press(R.id.notificationNext);
        assertTrue(TITLES.contains(shownTitle()));
        endTrack();
        assertTrue(TITLES.contains(shownTitle()));
        assertTrue(player().isPlaying());
    }

    @Test
    public void stopMusicPlayerStopsAndRemovesTheNotification() {
        launch("high.wav");

        // The helper still returns the same player afterwards, so stopping does not drop it.
        MusicPlayerHelper.stopMusicPlayer();

        assertFalse(player().isPlaying());
        assertTrue(notifications().isEmpty());
    }
}

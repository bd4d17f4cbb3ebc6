/*
 * Drives MediaPlayerActivity through PlayerTestCase's host, where the sounds are high.wav, low.wav
 * and mid.wav in that order. Each test either launches with a sound id, reopens the screen through
 * the notification's content intent, or lets a track end and clicks the play button. It then
 * checks that the screen's title, artist and play image, and the notification, match the player's
 * state.
 */
package com.Lanvitix.bow.mod.for_.minecraft.tr.activities;

import android.app.Notification;
import android.content.Intent;

import com.Lanvitix.bow.mod.for_.minecraft.tr.PlayerTestCase;
import com.Lanvitix.bow.mod.for_.minecraft.tr.R;
import com.Lanvitix.bow.mod.for_.minecraft.tr.mediaplayer.MusicPlayer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaPlayerActivityTest extends PlayerTestCase {

    @Test
    public void launchPlaysTheAskedSoundAndPostsTheNotification() {
        launch("high.wav");

        assertTrue(player().isPlaying());
        assertEquals("High tone", shownTitle());
        assertEquals("Sox", shownArtist());
        assertEquals(R.drawable.pause_button_bg, shownPlayImage());
        // "Sox - High tone" joins the artist and the title that setUpHost gives high.wav, artist
        // first.
        Notification notification = notifications().get(0);
        assertEquals("Now playing:", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sox - High tone", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.pause_button_bg, notifiedPlayImage());
    }

    @Test
    public void launchWithAnUnknownIdPlaysTheFirstSound() {
        // No sound has the id none.wav, so by EXTRA_SOUND_ID's rule the first sound, high.wav,
        // plays.
        launch("none.wav");

        assertTrue(player().isPlaying());
        assertEquals("High tone", shownTitle());
    }

    @Test
    public void theNotificationOpensTheScreenOfThePlayerAlreadyRunning() throws Exception {
        launch("low.wav");
        MusicPlayer running = player();
        // Kept so the reopened screen can be shown to reuse the running player: with a player
        // present, onCreate skips initMusicPlayer and init.
        Object retriever = running.getMediaMetadataRetriever();

        // Robolectric records the activity the intent starts instead of showing it, and
        // getNextStartedActivity returns it.
        notifications().get(0).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), opened.getComponent().getClassName());
        open(opened);

        assertSame(running, player());
        assertSame(retriever, player().getMediaMetadataRetriever());
        assertTrue(player().isPlaying());
        assertEquals("Low tone", shownTitle());
    }

    @Test
    public void theScreenFollowsTrackChangesAndItsPlayButtonToggles() {
        launch("high.wav");

        // endTrack idles 1100 ms, past the 1000 ms duration, so high.wav ends and low.wav follows;
        // low.wav has no artist, hence the fallback text.
        endTrack();
        assertEquals("Low tone", shownTitle());
        assertEquals("Unknown artist", shownArtist());

        screen.findViewById(R.id.playerPlay).performClick();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.play_button_bg, shownPlayImage());
        // The notification shows the same paused image, so one click updates both views.
        assertEquals(R.drawable.play_button_bg, notifiedPlayImage());

        screen.findViewById(R.id.playerPlay).performClick();
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.pause_button_bg, shownPlayImage());
    }
}

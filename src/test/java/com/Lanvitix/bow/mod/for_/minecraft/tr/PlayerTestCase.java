package com.Lanvitix.bow.mod.for_.minecraft.tr;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.Lanvitix.bow.mod.for_.minecraft.tr.activities.MediaPlayerActivity;
import com.Lanvitix.bow.mod.for_.minecraft.tr.mediaplayer.MusicPlayer;
import com.Lanvitix.bow.mod.for_.minecraft.tr.mediaplayer.MusicPlayerHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the player: the media accepts the app's sounds (high.wav, low.wav and
 * mid.wav, in that order) and gives two of them titles; the static player is dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestCase {

    private static final int DURATION_MS = 1000;
    protected Application app = RuntimeEnvironment.getApplication();
    protected MediaPlayerActivity screen;

    @Before
    public void setUpHost() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        // an asset's data source is told by its offset in the resource package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        metadata("sounds/high.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "High tone");
        metadata("sounds/high.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        metadata("sounds/low.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Low tone");
    }

    private void metadata(String asset, int key, String value) throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd(asset);
        ShadowMediaMetadataRetriever.addMetadata(source(afd), key, value);
        afd.close();
    }

    private static DataSource source(AssetFileDescriptor afd) {
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @After
    public void dropPlayer() throws Exception {
        setStatic(MusicPlayerHelper.class, "musicPlayer", null);
        setStatic(MusicPlayer.class, "started", false);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the app as the launcher does, asking for a sound by its id. */
    protected void launch(String soundId) {
        open(new Intent(app, MediaPlayerActivity.class).putExtra(MediaPlayerActivity.EXTRA_SOUND_ID, soundId));
    }

    /** Lets the host start the screen with the intent it was sent. */
    protected void open(Intent intent) {
        screen = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
    }

    protected MusicPlayer player() {
        return MusicPlayerHelper.getMusicPlayer();
    }

    protected List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** Presses a button of the posted notification's expanded view, as the user does. */
    protected void press(int buttonId) {
        notificationView().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View notificationView() {
        return notifications().get(0).bigContentView.apply(app, new FrameLayout(app));
    }

    protected void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION_MS + 100));
    }

    protected String shownTitle() {
        return ((TextView) screen.findViewById(R.id.playerTitle)).getText().toString();
    }

    protected String shownArtist() {
        return ((TextView) screen.findViewById(R.id.playerArtist)).getText().toString();
    }

    /** The drawable that the screen's play button shows. */
    protected int shownPlayImage() {
        return shadowOf(((ImageView) screen.findViewById(R.id.playerPlay)).getDrawable()).getCreatedFromResId();
    }

    /** The drawable that the posted notification's play button shows. */
    protected int notifiedPlayImage() {
        ImageView play = notificationView().findViewById(R.id.notificationPlay);
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }
}

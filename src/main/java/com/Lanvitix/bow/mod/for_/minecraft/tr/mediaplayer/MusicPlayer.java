/*
 * Plays a list of Sound entries from the app's assets and shows the current track in an ongoing
 * notification. init selects a track by id and starts it. Track completion, next and back move the
 * current index and reload through loadTrack, which reads title, artist and cover art with
 * MediaMetadataRetriever into a shared RemoteViews. Notification buttons send broadcasts that the
 * static SwitchButtonListener routes back to the player. The static started flag is shared by
 * player and receiver: it decides whether the play button pauses or resumes, and whether a newly
 * loaded track starts. setSounds with a non-empty list and setMusicPlayerListener must come before
 * playback, since neither the list nor the listener is checked.
 */
package com.Lanvitix.bow.mod.for_.minecraft.tr.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.Lanvitix.bow.mod.for_.minecraft.tr.R;
import com.Lanvitix.bow.mod.for_.minecraft.tr.activities.MediaPlayerActivity;
import com.Lanvitix.bow.mod.for_.minecraft.tr.db.tables.items.Sound;
import com.Lanvitix.bow.mod.for_.minecraft.tr.interfaces.OnButtonsClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Extension for the {@link MediaPlayer} to keep
 * media in one place
 */
public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener {

    /**
     * Values for setRepeateMode. Any other value turns looping off, and in onCompletion it matches
     * no case, so nothing advances.
     */
    public static final int NO_REPEATE = 0;
    public static final int SINGLE_TRACK_REPEATE = 1;
    public static final int REPEATE_ALL = 2;
    /**
     * Broadcast actions attached to the notification buttons and matched in
     * SwitchButtonListener.onReceive.
     */
    public static final String WIDGET_BUTTON = "com.Lanvitix.bow.mod.for_.minecraft.tr.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_NEXT = "com.Lanvitix.bow.mod.for_.minecraft.tr.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_BACK = "com.Lanvitix.bow.mod.for_.minecraft.tr.WIDGET_BUTTON_BACK";
    public static final String WIDGET_BUTTON_CLOSE = "com.Lanvitix.bow.mod.for_.minecraft.tr.WIDGET_BUTTON_CLOSE";
    /**
     * Static so the receiver can read it. It is set true by start and startPlay, and false by
     * stop, pause, stopPlay and by reaching the end of the list in NO_REPEATE.
     */
    private static boolean started;
    private final Context context;
    private RemoteViews view;
    private PendingIntent resultPendingIntent;
    /**
     * Index into sounds. It is changed by selectSound, onCompletion, next and back, then read by
     * loadTrack and init.
     */
    private int currentSound = 0;
    private String artist;
    private String track;

    private String name;
    private NotificationManager mNotificationManager;
    private Notification musicNotification;
    private int repeateMode = NO_REPEATE;
    private List<Sound> sounds;

    private MusicPlayerListener musicPlayerListener;
    /**
     * Kept open after loading so getMediaMetadataRetriever can expose the current track's
     * metadata; the previous one is released before it is replaced.
     */
    private MediaMetadataRetriever mmr;


    /**
     * When true, onCompletion, next and back pick a random index, which may be the same track
     * again.
     */
    public boolean shuffleEnabled = false;
    private Random random = new Random();


    public MusicPlayer(Context context) {
        this.context = context;
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        sounds = new ArrayList<>();
        setLooping(false);
        setOnCompletionListener(this);
        // The receiver's listener is static, so the most recently constructed player receives
        // every button click.
        SwitchButtonListener receiver = new SwitchButtonListener();
        SwitchButtonListener.setListener(this);
        context.registerReceiver(receiver, new IntentFilter());
        // Content intent that opens MediaPlayerActivity with its parent stack when the
        // notification body is tapped.
        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MediaPlayerActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // One RemoteViews is reused for every notification; loading and play/pause calls only
        // update its fields.
        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // a single looping track is handled by the player itself
        if (repeateMode == SINGLE_TRACK_REPEATE) return;
        // Shuffle ignores REPEATE_ALL and NO_REPEATE; only SINGLE_TRACK_REPEATE bypasses it.
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
            try {
                loadTrack();
                musicPlayerListener.onTrackChanged();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            switch (repeateMode) {
                case REPEATE_ALL:
                    // With 3 sounds at index 2, playback wraps to index 0 and, since started is
                    // still true, loadTrack plays it.
                    if (currentSound < sounds.size() - 1) {
                        currentSound++;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        currentSound = 0;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case NO_REPEATE:
                    if (currentSound < sounds.size() - 1) {
                        currentSound++;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Same wrap to index 0, but started is cleared first, so loadTrack
                        // prepares the first track without starting it and playback stops there.
                        currentSound = 0;
                        started = false;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
            }
        }

    }

    /**
     * The list is held by reference; currentSound is not reset, so it must stay within the new
     * list's size.
     */
    public void setSounds(List<Sound> sounds) {
        this.sounds = sounds;
    }

    public boolean isEmpty() {
        return sounds.size() == 0;
    }

    /**
     * Linear search in which the first match wins. If no id matches, currentSound keeps its
     * previous value.
     */
    private void selectSound(String soundId) {
        for (int i = 0; i < sounds.size(); i++) {
            if (sounds.get(i).getSoundId().equals(soundId)) {
                currentSound = i;
                break;
            }
        }
    }

    /**
     * Switches the player to sounds[currentSound]. Metadata is read before the asset descriptor is
     * closed, and started decides whether the new track plays or just waits prepared.
     */
    private void loadTrack() throws IOException {
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) mmr.release();
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Returns the player to its idle state; setDataSource would fail on a player that is
        // already prepared or playing.
        reset();
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        // Synchronous prepare, so the track is ready before start may be called below.
        prepare();

        setName();

        // Uses the embedded cover if the file has one, and otherwise a fixed disk drawable.
        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        // This start, through the override, reposts the notification with the updated title,
        // artist and cover.
        if (started) {
            start();
        }
    }

    /**
     * First playback of a track. Unlike loadTrack it does not call reset, so it relies on the
     * player being idle, as it is right after construction. It always starts playback regardless
     * of started.
     */
    public void init(String soundId) throws IOException {
        // A null or empty id keeps the current index.
        if (!TextUtils.isEmpty(soundId))
            selectSound(soundId);
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) mmr.release();
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        setName();
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        prepare();
        setVolume(1, 1);
        start();
    }

    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return mmr;
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    /**
     * Fills missing metadata with placeholders and builds the notification text. For example, a
     * null artist and the track "Song" give "Unknown artist - Song". It also overwrites the artist
     * and track fields, so the RemoteViews show the placeholders too.
     */
    public void setName() {
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown artist";
        }
        if (TextUtils.isEmpty(track)) {
            track = "Unknown track";
        }
        name = artist + " - " + track;
    }

    /**
     * Only SINGLE_TRACK_REPEATE turns on the MediaPlayer's own looping, which is why onCompletion
     * returns early for that mode.
     */
    public void setRepeateMode(int repeateMode) {
        this.repeateMode = repeateMode;
        switch (repeateMode) {
            case SINGLE_TRACK_REPEATE:
                setLooping(true);
                break;
            default:
                setLooping(false);
        }
    }

    public void enableShuffleRepeate(boolean enabled) {
        shuffleEnabled = enabled;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeateMode;
    }

    /**
     * Every start posts the notification again. Below API 16 this is a plain text notification;
     * from API 16 it is the button layout.
     */
    @Override
    public void start() {
        super.start();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addNotification();
        } else {
            addNotification16();
        }
        started = true;
    }

    /**
     * Each button gets a broadcast PendingIntent. They all use request code 0 but have distinct
     * actions, so they stay separate intents. Notification id 0 is shared by every post, so each
     * one replaces the last.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(WIDGET_BUTTON), 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(WIDGET_BUTTON_NEXT), 0);
        view.setOnClickPendingIntent(R.id.notificationNext, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(WIDGET_BUTTON_CLOSE), 0);
        view.setOnClickPendingIntent(R.id.notificationClose, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(WIDGET_BUTTON_BACK), 0);
        view.setOnClickPendingIntent(R.id.notificationBack, pendingIntent);

        musicNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(name)
                .setContentText(name)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true).build();
        // Shows the pause image because the track is playing at this point.
        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
        // The button layout appears only as the expanded view; the collapsed notification shows
        // the title and the name text.
        musicNotification.bigContentView = view;
        mNotificationManager.notify(
                0,
                musicNotification
        );
    }


    /**
     * Text-only notification without buttons, so on these versions no broadcast reaches
     * SwitchButtonListener.
     */
    private void addNotification() {
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle("Now playing:")
                        .setContentText(name)
                        .setOngoing(true);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(
                0,
                mBuilder.build()
        );
    }

    @Override
    public void stop() {
        // cancelAll removes every notification this app has posted, not only id 0.
        mNotificationManager.cancelAll();
        super.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        started = false;
    }

    /**
     * Called by the notification's close button. It removes the notification and reports a paused
     * state. stopPlay, by contrast, keeps the notification visible.
     */
    @Override
    public void pause() {
        mNotificationManager.cancelAll();
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;

    }

    /**
     * Wraps around: the last index goes to 0. The listener is notified even if loading
     * failed.
     */
    @Override
    public void next() {
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
        } else {
            if (currentSound < sounds.size() - 1) {
                currentSound++;
            } else {
                currentSound = 0;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Steps back, wrapping from index 0 to the last index; with 3 sounds, index 0 becomes 2. The
     * listener is notified even if loading failed.
     */
    @Override
    public void back() {
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
        } else {
            if (currentSound > 0) {
                currentSound--;
            } else {
                currentSound = sounds.size() - 1;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Resumes from the notification. It uses super.start rather than the overridden start so no
     * new notification is built; the stored one is reposted with the pause image.
     */
    @Override
    public void startPlay() {
        super.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(
                    0,
                    musicNotification
            );
        }
        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    /**
     * Pauses from the notification while keeping it visible, reposted with the play image.
     */
    @Override
    public void stopPlay() {
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(
                    0,
                    musicNotification
            );
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * onStateChanged receives true when playback pauses and false when it resumes.
     */
    public interface MusicPlayerListener {

        void onStateChanged(boolean isPaused);

        void onTrackChanged();
    }

    /**
     * Maps button broadcasts to OnButtonsClickListener calls. Its listener is static and set only
     * by the MusicPlayer constructor; clicks arriving before that are ignored through the null
     * checks.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {

        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener listener) {
            clickListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The play button toggles according to the shared started flag: stopPlay when playing,
            // startPlay otherwise.
            if (intent.getAction().equals(WIDGET_BUTTON)) {
                if (started) {
                    if (clickListener != null) {
                        clickListener.stopPlay();
                    }
                } else {
                    if (clickListener != null) {
                        clickListener.startPlay();
                    }
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
                if (clickListener != null) {
                    clickListener.next();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_BACK)) {
                if (clickListener != null) {
                    clickListener.back();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
                if (clickListener != null) {
                    clickListener.pause();
                }
            }
            // Logs every received action, including ones that matched no button.
            Log.d("BUTTON_INTENT", intent.getAction());
        }
    }
}

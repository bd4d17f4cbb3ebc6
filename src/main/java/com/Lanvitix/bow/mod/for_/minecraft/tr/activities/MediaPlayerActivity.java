package com.Lanvitix.bow.mod.for_.minecraft.tr.activities;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Lanvitix.bow.mod.for_.minecraft.tr.R;
import com.Lanvitix.bow.mod.for_.minecraft.tr.db.tables.items.Sound;
import com.Lanvitix.bow.mod.for_.minecraft.tr.mediaplayer.MusicPlayer;
import com.Lanvitix.bow.mod.for_.minecraft.tr.mediaplayer.MusicPlayerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start and the screen the player's notification opens: it creates the one player when
 * none runs yet, and shows the current track and play state.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener {

    /**
     * The id of the sound to play first; without it, or when no sound has it, the first one plays.
     */
    public static final String EXTRA_SOUND_ID = "soundId";
    private static final String SOUNDS_DIR = "sounds";

    private MusicPlayer musicPlayer;
    private TextView titleView;
    private TextView artistView;
    private ImageButton playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        titleView = findViewById(R.id.playerTitle);
        artistView = findViewById(R.id.playerArtist);
        playButton = findViewById(R.id.playerPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicPlayer.isPlaying()) {
                    musicPlayer.stopPlay();
                } else {
                    musicPlayer.startPlay();
                }
            }
        });

        musicPlayer = MusicPlayerHelper.getMusicPlayer();
        if (musicPlayer == null) {
            // The player keeps its context and registers a receiver on it, so it gets the
            // application's.
            MusicPlayerHelper.initMusicPlayer(getApplicationContext());
            musicPlayer = MusicPlayerHelper.getMusicPlayer();
            musicPlayer.setSounds(loadSounds());
            if (!musicPlayer.isEmpty()) {
                try {
                    musicPlayer.init(getIntent().getStringExtra(EXTRA_SOUND_ID));
                } catch (IOException e) {
                    Log.e("MediaPlayerActivity", "cannot play the sound", e);
                }
            }
        }
        musicPlayer.setMusicPlayerListener(this);
        playButton.setEnabled(!musicPlayer.isEmpty());
        onTrackChanged();
    }

    /**
     * A sound for each file in the assets' sounds folder, its id the file's name.
     */
    private List<Sound> loadSounds() {
        List<Sound> sounds = new ArrayList<>();
        try {
            for (String file : getAssets().list(SOUNDS_DIR)) {
                sounds.add(new Sound(file, SOUNDS_DIR + "/" + file));
            }
        } catch (IOException e) {
            Log.e("MediaPlayerActivity", "cannot list the sounds", e);
        }
        return sounds;
    }

    @Override
    public void onStateChanged(boolean isPaused) {
        playButton.setImageResource(isPaused ? R.drawable.play_button_bg : R.drawable.pause_button_bg);
    }

    @Override
    public void onTrackChanged() {
        MediaMetadataRetriever mmr = musicPlayer.getMediaMetadataRetriever();
        String track = mmr == null ? null : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = mmr == null ? null : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        titleView.setText(TextUtils.isEmpty(track) ? "Unknown track" : track);
        artistView.setText(TextUtils.isEmpty(artist) ? "Unknown artist" : artist);
        // A track's end after the last sound loads the first one without playing it.
        onStateChanged(!musicPlayer.isPlaying());
    }
}

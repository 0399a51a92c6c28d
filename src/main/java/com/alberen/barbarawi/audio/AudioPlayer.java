/*
 * Wraps one MediaPlayer and keeps a player view's title and play/pause button in step with it.
 * playAudio resets the player, sets the source and prepares asynchronously. The prepared listener
 * then sets the prepared flag and starts playback if autoPlay was asked for. The button and all
 * three listeners share the prepared and autoPlay fields, so taps made before preparation finishes
 * do nothing.
 */
package com.alberen.barbarawi.audio;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alberen.barbarawi.AppMain;
import com.alberen.barbarawi.Barbaraawi;
import com.alberen.barbarawi.R;
import com.alberen.barbarawi.data.WPAudio;
import com.alberen.barbarawi.fragment.TabbedFragment;
import com.alberen.barbarawi.utils.DarUtils;

/**
 * Plays audios with MediaPlayer inside the player view of the activity: the current title and a
 * play/pause button. A downloaded audio plays from its file, any other is streamed from its URL.
 */
public class AudioPlayer {

    private final Barbaraawi activity;
    private final View playerView;
    private final TextView title;
    private final Button play;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * False from each playAudio call until onPrepared fires. It guards start and pause, which
     * MediaPlayer rejects before preparation.
     */
    private boolean prepared;
    /**
     * Read only when preparation completes, so the latest playAudio call decides whether playback
     * starts by itself.
     */
    private boolean autoPlay;

    public AudioPlayer(Barbaraawi activity, View playerView, WPAudio audio) {
        this.activity = activity;
        this.playerView = playerView;
        title = playerView.findViewById(R.id.player_title);
        play = playerView.findViewById(R.id.player_play);

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!prepared) {
                    return;
                }
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
                updateButton();
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (autoPlay) {
                    mp.start();
                }
                updateButton();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Once playback ends the player is no longer playing, so the button goes back to
                // "Play".
                updateButton();
            }
        });

        // A non-null audio passed in starts playing at once. There is no fragment to refresh here.
        if (audio != null) {
            playAudio(null, audio, true);
        }
    }

    /**
     * Starts once prepared when autoPlay is set, else waits for the play button.
     */
    public void playAudio(TabbedFragment fragment, WPAudio audio, boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Cleared before the reset, so a tap during the new preparation is ignored instead of
        // touching an unprepared source.
        prepared = false;
        try {
            // reset returns the player to the idle state, the only state that accepts
            // setDataSource, so a second audio can follow the first.
            mediaPlayer.reset();
            // A saved file path wins over the URL, so a downloaded audio plays from its file.
            // Otherwise the URL is streamed.
            mediaPlayer.setDataSource(audio.getFilePath() != null ? audio.getFilePath() : audio.getFileURL());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // If setting the source fails, the exception is reported and prepared stays false. The
            // title and player still show, but the play button does nothing.
            AppMain.getInstance().reportException(e);
        }
        title.setText(DarUtils.fromHtml(audio.getFileTitle()));
        updateButton();
        showPlayer();
        // The URL is stored even when the audio plays from its file, as the tests read it back
        // through getCurrentMediaURL.
        DarUtils.setCurrentMediaURL(activity, audio.getFileURL());
        if (fragment != null) {
            fragment.updateAudioAdapter();
        }
    }

    private void updateButton() {
        play.setText(prepared && mediaPlayer.isPlaying() ? "Pause" : "Play");
    }

    public void showPlayer() {
        playerView.setVisibility(View.VISIBLE);
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
}

/*
 * Reads three extras, shows the title and the image, then prepares a MediaPlayer asynchronously on
 * the MP3 URL. The prepared flag links the listeners to the button: onPrepared sets it and starts
 * playback, showError clears it, and clicks do nothing while it is false. Without a link the
 * activity finishes before any player is created, and onDestroy releases whatever player exists.
 */
package it.gp.radiosound.ui;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import it.gp.radiosound.PicassoHolder;
import it.gp.radiosound.R;

import java.io.IOException;

/**
 * Plays the MP3 in the "linkmp3" extra, showing the "titlemp3" title and the "linkimage" image,
 * with one button that pauses and resumes. The player is released when the activity closes.
 */
public class PlayerMP3 extends AppCompatActivity {

    private static final String TAG = "PlayerMP3";

    private MediaPlayer mediaPlayer;
    private Button playPauseButton;
    /**
     * False until onPrepared and again after an error. Calling pause or start on an unprepared
     * MediaPlayer is illegal, which is why clicks check this flag.
     */
    private boolean prepared = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_mp3);

        String linkMp3 = getIntent().getStringExtra("linkmp3");
        String titleMp3 = getIntent().getStringExtra("titlemp3");
        String linkImage = getIntent().getStringExtra("linkimage");

        TextView titleText = findViewById(R.id.mp3_title);
        ImageView image = findViewById(R.id.mp3_image);
        playPauseButton = findViewById(R.id.mp3_play_pause);

        // A missing title shows as empty text rather than the text "null".
        titleText.setText(titleMp3 != null ? titleMp3 : "");
        // Picasso refuses an empty path, so only a real link is loaded.
        if (linkImage != null && !linkImage.isEmpty()) {
            // Installs the shared Picasso before Picasso.get() can create a default one; TAG names
            // this screen in PicassoHolder's log.
            PicassoHolder.initPicasso(this, TAG);
            Picasso.get().load(linkImage).into(image);
        }

        // Initial label, because the player starts on its own once prepared.
        playPauseButton.setText("Pausa");
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before preparation or after an error are ignored.
                if (mediaPlayer == null || !prepared) {
                    return;
                }
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseButton.setText("Play");
                } else {
                    // After completion, start plays again from the beginning.
                    mediaPlayer.start();
                    playPauseButton.setText("Pausa");
                }
            }
        });

        // finish does not end onCreate, hence the return. mediaPlayer stays null, so clicks are
        // ignored and onDestroy skips the release.
        if (linkMp3 == null || linkMp3.isEmpty()) {
            finish();
            return;
        }

        mediaPlayer = new MediaPlayer();
        // AudioAttributes would need API level 21, and the app runs on older ones.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Listeners run on the thread that created the player, here the main thread, so they can
        // update the button directly.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.start();
                playPauseButton.setText("Pausa");
                playPauseButton.setEnabled(true);
            }
        });
        // At the end the button offers to play again, from the start.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playPauseButton.setText("Play");
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "MediaPlayer error " + what + ", " + extra);
                showError();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(linkMp3);
            // prepareAsync returns at once. Buffering continues in the background and ends in
            // onPrepared or onError.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // setDataSource and prepareAsync throw these for a bad URL or a wrong player state;
            // the error message is shown instead of the app crashing.
            e.printStackTrace();
            showError();
        }
    }

    /**
     * After an error the player cannot go on, so the button stays off.
     */
    private void showError() {
        // Clearing the flag turns later clicks into no-ops, although the player object remains
        // until onDestroy.
        prepared = false;
        playPauseButton.setEnabled(false);
        Toast.makeText(this, "Impossibile riprodurre il file", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            // Release frees the decoder and the connection; setting the field to null keeps the
            // click handler away from the released player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}

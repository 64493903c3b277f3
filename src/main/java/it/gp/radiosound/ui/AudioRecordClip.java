/*
 * Records a voice clip of at most 30 seconds from the microphone into one fixed file, plays it
 * back, and sends it as a mail attachment through a chooser. Two flags drive the screen:
 * recordReady and playReady are true while idle, each button click starts or stops by its flag and
 * then flips it, and each button only acts while the other side is idle. Every automatic stop
 * (pause, maximum duration, end of playback) goes through performClick, so the flags and labels
 * change on the same path as a tap. Storage permission must be granted before any view is wired,
 * and the microphone permission is asked for on the first record tap.
 */
package it.gp.radiosound.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import it.gp.radiosound.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 *Activity for Audio recording and reproduction.
 */
public class AudioRecordClip 
            extends Activity
            implements MediaRecorder.OnInfoListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {
	
	/**
	 * Full clip path, built in onCreate from the external files directory plus the fixed file name
	 * and used by both recorder and player; the mail and play buttons rebuild the same path as a
	 * File to test whether a clip exists. Being static, it is shared by every instance of the
	 * activity.
	 */
	private static String filePath;	
	
	/**
	 * Created in startRecording and cancelled in stopRecording, so it is null whenever no
	 * recording runs.
	 */
	private Timer recordTimer;
	/**
	 * True while not recording. The record click passes it to setRecording (true starts, false
	 * stops) and flips it only after a start that really made a recorder.
	 */
	boolean recordReady = true;
	private ImageButton recordButton = null;        
    private MediaRecorder recorder = null;
    private TextView mRec = null;
    private TextView recordStatus = null;
    private TextView countdownText = null;
    /**
     * Countdown shown on screen. Each tick while recording lowers it by one, down to 1, and a stop
     * resets it to 30, matching the 30000 ms maximum duration.
     */
    int countdownSeconds = 30;

    /**
     * True while not playing; the play click applies the same toggle rule as recordReady.
     */
    boolean playReady = true;
    private ImageButton playButton = null;    
    private MediaPlayer player = null;
    private TextView mPlay = null;
    
    Animation blinkAnimation = null;
    
    TextView marqueeText = null;
        
    private AudioManager audioManager;
    /**
     * Music stream volume read in onCreate; onStop writes it back before giving up audio focus.
     */
    int savedVolume = 0;
    int initialVolume = 0;
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
            setContentView(R.layout.audioclip);

            // Without storage permission the request goes out with code 1 and onCreate ends with
            // no listeners wired; onRequestPermissionsResult then recreates the activity on grant,
            // which lands in the else branch, or finishes it on denial.
            if (ContextCompat.checkSelfPermission(this,
                           Manifest.permission.WRITE_EXTERNAL_STORAGE)
                   != PackageManager.PERMISSION_GRANTED) {

                       ActivityCompat.requestPermissions(this,
                               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                               1);
           }
               else {
    	        Log.i("WRITE_EXTERNAL_STORAGE",
                String.valueOf(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)));

    	        // Each recording writes to this same path.
    	        filePath = (getApplicationContext().getExternalFilesDir(null)).getAbsolutePath();
                    filePath += "/radiosoundlive_audioclip.m4a";

            // get handle for button and add onclickListener
    		ImageButton buttonMail = (ImageButton) this.findViewById(R.id.imageButtonTop);

    		// Mail button: with no clip file it shows a centred toast; otherwise it builds a send
    		// intent with a fixed recipient, subject and body text and attaches the clip.
    		buttonMail.setOnClickListener(new View.OnClickListener() {

    	       	@Override
    			public void onClick(View v) {

                            File file = new File(getExternalFilesDir(null), "radiosoundlive_audioclip.m4a");
                            if (!file.exists()) {
                     	    	Toast toast = Toast.makeText(getBaseContext(), 
                     	    			                     "Registra un audio-messaggio", 
                     	    			                     Toast.LENGTH_LONG);

                     	    	toast.setGravity(Gravity.CENTER, 0, 0);
                     	    	toast.show();
                            } else {
                                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    emailIntent.setType("message/rfc822");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"diretta@ondaviva.example"});
                                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Audio-messaggio tramite OndaViva per Android");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Inserisci qui il tuo nome e la tua città: ...\n\nONDAVIVA POTRA' TRASMETTERE UNA SELEZIONE DEI MESSAGGI RICEVUTI");
                                    // The clip goes out as a content URI from FileProvider for
                                    // this authority, not as a file path;
                                    // FLAG_GRANT_READ_URI_PERMISSION below lets the chosen mail
                                    // app read it.
                                    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(AudioRecordClip.this,
                                                    "it.gp.fileprovider.provider",
                        			            new File(AudioRecordClip.this.getApplicationContext().getExternalFilesDir(null), "radiosoundlive_audioclip.m4a")
                                    ));

                            				    emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            				    startActivity(Intent.createChooser(emailIntent, "Invia email..."));

                            }
    	        } 
    	        });

    	    // get handle for button and add onclickListener
    		ImageButton buttonClose = (ImageButton) this.findViewById(R.id.imageButtonTop2);
		

    		buttonClose.setOnClickListener(new View.OnClickListener() {

    	        @Override
    			public void onClick(View v) {
    				finish();
    	        } 
    	        });
    	    
            mRec = (TextView) findViewById(R.id.recordText);
            mRec.setText("REC");
            
            recordStatus = (TextView) findViewById(R.id.start_stop_rec);
            recordStatus.setText("Registrazione non attiva");             
            
            countdownText = (TextView) findViewById(R.id.countdown);
            countdownText.setText("30");
            
            recordButton = (ImageButton) findViewById(R.id.recordButton);
            recordButton.setImageResource(R.drawable.ic_media_play_rec);
            
            // Record click: ignored while playing. With recordReady true it starts recording and,
            // once a recorder exists, shows a blinking stop state and disables play. With
            // recordReady false it stops, restores the idle labels, re-enables play and resets the
            // countdown to 30.
            recordButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	if (playReady) {
                        setRecording(recordReady);
                        // A recording that could not start leaves the screen as it was.
                        if (recordReady && recorder == null) return;
                		if (recordReady) {
                			mRec.setText("STOP\nREC");
                			recordStatus.setText("Registrazione in corso");
                			// Alpha runs from 0 to 1 over 500 ms and back again without end, so
                			// the status text blinks until clearAnimation on stop.
                			blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
                			blinkAnimation.setDuration(500);
                			blinkAnimation.setStartOffset(0);
                			blinkAnimation.setRepeatMode(Animation.REVERSE);
                			blinkAnimation.setRepeatCount(Animation.INFINITE);
                			recordStatus.startAnimation(blinkAnimation);
                			recordButton.setImageResource(R.drawable.ic_media_stop_rec);
                			playButton.setEnabled(false);
                		} else {
                			mRec.setText("REC");
                			recordStatus.setText("Registrazione non attiva");
                			recordStatus.clearAnimation();
                			recordButton.setImageResource(R.drawable.ic_media_play_rec);
                			playButton.setEnabled(true);
                			countdownSeconds = 30;                			
                            countdownText.setText(String.valueOf(countdownSeconds));
                		}
                		// Flipped only after the action above took effect, so the next click does
                		// the opposite.
                		recordReady = !recordReady;
                	} 
                }
            });

            mPlay = (TextView) findViewById(R.id.playText);
            mPlay.setText("PLAY");            
            
            playButton = (ImageButton) findViewById(R.id.playButton);
            playButton.setImageResource(R.drawable.ic_media_play);            

            // Play click: needs the clip file (else the same toast as the mail button) and is
            // ignored while recording. It starts or stops by playReady, and the record button is
            // disabled while playing.
            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    File file = new File(getExternalFilesDir(null), "radiosoundlive_audioclip.m4a");
                    if (!file.exists()) {
                 	    	Toast toast = Toast.makeText(getBaseContext(), 
                 	    			                     "Registra un audio-messaggio", 
                 	    			                     Toast.LENGTH_LONG);

                 	    	toast.setGravity(Gravity.CENTER, 0, 0);
                 	    	toast.show();
                    } else {
        				if (recordReady) {
        	                setPlayback(playReady);
        	                // A clip that could not be played leaves the screen as it was.
        	                if (playReady && player == null) return;
	            		    if (playReady) {
	            			    mPlay.setText("STOP\nPLAY");
	            			    playButton.setImageResource(R.drawable.ic_media_stop);
	            			    recordButton.setEnabled(false);
	            		    } else {
	            			    mPlay.setText("PLAY");
	            			    playButton.setImageResource(R.drawable.ic_media_play);
	            			    recordButton.setEnabled(true);
	            		    }
	            		    playReady = !playReady;
        				}
                    }
                }
            });
            
            audioManager = 
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                
            // Both fields start from the current music stream volume.
            initialVolume = savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            
            marqueeText = (TextView) findViewById(R.id.marquee);
            // A marquee TextView only scrolls while selected.
            marqueeText.setSelected(true);
            
        }
    }
    
    /**
     * Request code 1 matches the request made in onCreate, code 2 the one made in startRecording.
     * An empty result array means the request was cancelled and is treated as denied.
     */
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
switch (requestCode) {
case 1: {

// If request is cancelled, the result arrays are empty.
if (grantResults.length > 0
&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

Log.i("EXT_STORAGE GRANTED",
String.valueOf(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)));

// recreate runs onCreate again, where the permission check now takes the branch that wires the
// views.
this.recreate();

} else {

// permission denied: close the activity

finish();

}
return;
}
case 2: {
// Record audio granted: the record tap that asked for it goes ahead. Denied: nothing records.
if (grantResults.length > 0
&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
// The earlier tap returned before flipping recordReady, so it is still true, and this replayed
// click goes through startRecording again, now with the permission.
recordButton.performClick();
}
return;
}
}
}
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops an active recording or playback through the click handlers, so
        // flags, labels and buttons return to idle; a recorder with recordReady false means
        // recording is under way.
        if (recorder != null && recordReady == false) {
        	recordButton.performClick();
        }
        if (player != null && playReady == false) {
        	playButton.performClick();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    	if (audioManager != null) {

        	// Focus on the music stream is requested on every start and abandoned in onStop; only
        	// when granted do the volume keys target that stream.
        	int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
        	    AudioManager.AUDIOFOCUS_GAIN);

        	if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
    			setVolumeControlStream(AudioManager.STREAM_MUSIC);
        	}
  	    	
    	}
    }
        
    @Override
    public void onStop() {
        super.onStop();
    	if (audioManager != null) {
            // Restores the volume read in onCreate; flag 0 shows no volume panel.
            audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    savedVolume, 
                    0);        	
        	audioManager.abandonAudioFocus(this);
    	}
    }

    /**
     * Callers pass recordReady: true starts, false stops.
     */
    private void setRecording(boolean value) {
    	if (value) {            
    	    startRecording();            
    	} else {                  
    	    stopRecording();
    	}
    }

    private void setPlayback(boolean value) {
    	if (value) {   
    		startPlayback();            
    	} else {           
    		stopPlayback();
    	}
    }

    /**
     * A new player each time, with this activity as completion listener so onCompletion stops it
     * at the end of the clip. If the file can't be read the player is released and left null,
     * which the play click treats as nothing started.
     */
    private void startPlayback() {
        player = new MediaPlayer();
        
        player.setOnCompletionListener(this);
        
        try {
            player.setDataSource(filePath);            
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e("AudioRecordTest", "prepare() failed");
            player.release();
            player = null;
        }
    }
    
    private void startRecording() {
        // MediaRecorder setters must follow its state order: source, then output format, then
        // output file and encoder settings, then prepare and start. This records AAC in an MPEG-4
        // container at 128000 bit/s, 44100 Hz, 2 channels. Without the record audio permission it
        // is asked for with request code 2, and no recorder is made.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    2);
            return;
        }
        recorder = new MediaRecorder();
        recorder.setOnInfoListener(this);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(filePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(128000);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioChannels(2);
        // At 30000 ms the recorder reports MEDIA_RECORDER_INFO_MAX_DURATION_REACHED to onInfo.
        recorder.setMaxDuration(30000);
        
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e("AudioRecordTest", "prepare() failed");
            recorder.release();
            recorder = null;
            return;
        }

        recorder.start();        
        // Timer(true) runs on a daemon thread; the first tick comes at once, then one every 1000
        // ms. The tick can't touch views, so updateCountdown hands the work to the UI thread.
        recordTimer = new Timer(true);
        recordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateCountdown();
            }
        }, 0, 1000);                
    } 

    private void stopRecording() {
        // stop before release, then null the field so the check in onPause sees no active
        // recorder. The timer is cancelled so the countdown stops too. stop throws when no audio
        // was captured yet, and the file it leaves is no clip.
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            new File(filePath).delete();
        }
        recorder.release();
        recorder = null;
        if (recordTimer != null) {
        	recordTimer.cancel();
        	recordTimer.purge();
        	recordTimer = null;
        }
    }
    
    /**
     * Releasing ends playback; nulling lets onPause and the play click see no active player.
     */
    private void stopPlayback() {
        player.release();
        player = null;
    }

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Reaching the cap acts as a stop tap, so stopRecording and the idle labels run as for a
		// user stop.
		switch (what) {
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
			recordButton.performClick();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// End of the clip acts as a stop tap: playReady is false here, so the click stops playback
		// and restores the play label.
		playButton.performClick();
	}
	
	/**
	 * Runs on the timer thread; runOnUiThread hands countdownTask to the UI thread, where the
	 * label can be changed.
	 */
	private void updateCountdown() {
		runOnUiThread(countdownTask);
	}
	
	private Runnable countdownTask = new Runnable() {
		public void run() {			
			// Counts down only while recording and never below 1: 30 becomes 29, 28 and so on,
			// then holds at 1. Ticks while idle only redraw the current value.
			if (recordReady == false) {
				if (countdownSeconds > 1) {
					countdownSeconds--;
			}
		}
			countdownText.setText(String.valueOf(countdownSeconds));			
		}
	};

	public void onAudioFocusChange(int focusChange) {
	}	
}

package it.gp.radiosound.player;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.ParseInstallation;

import it.gp.radiosound.ApplicationWithParse;
import it.gp.radiosound.R;
import it.gp.radiosound.ui.StartActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Static playback flag read by onCustomAction and onCompletion: "ON" while no stream is
     * started, when the notification offers a play button that sends silent_mode_off, and "OFF"
     * after mediaPlayer.start, when it offers a pause button that sends silent_mode_on. Being
     * static, it outlives any one service instance.
     */
    public static String silentState;

    /**
     * When true, onPrepared discards the prepared player, the timer stops launching the track info
     * service and onStartCommand ignores incoming intents. It is unboxed without a null check in
     * onPrepared and onStartCommand, so it has to stay non-null; the static block starts it at
     * false.
     */
    public static Boolean stopRequested;

    public static Boolean initialized;

    static {
        // Initial values that hold before any instance exists: idle state and no stop requested.
        silentState = "ON";
        initialized = stopRequested = false;
    }

    private FirebaseAnalytics analytics;

    /**
     * Guards the one-time block in onStartCommand, so the first valid intent of this instance
     * starts playback and logs the analytics event, while later intents such as notification
     * button presses skip it.
     */
    private boolean analyticsSent = false;

    /**
     * Created anew on every real start in startPlayback; cancelled by stopPlayback, by
     * onCompletion when the stream had started, and by onDestroy.
     */
    private Timer trackInfoTimer;

    /**
     * Null whenever no stream is loaded. startPlayback creates it, and stopPlayback, fullStop,
     * onCompletion and onPrepared after a stop request release it and set it back to null.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Acquired once in onCreate and not reference counted, so the single release in fullStop frees
     * it regardless of how often it was acquired.
     */
    public WifiManager.WifiLock wifiLock;

    /**
     * Set in onCreate; used to request and abandon audio focus and to lower the music stream
     * volume in BecomingNoisyReceiver.
     */
    public AudioManager audioManager;

    /**
     * Created, activated and given its callback in onCreate and released in onDestroy; its token
     * ties every notification's MediaStyle to this session and is passed to the track info
     * service.
     */
    private MediaSessionCompat mediaSession;

    /**
     * A controller on this service's own session, used to push custom actions into
     * MediaSessionCallback and to read back the metadata that the notifications display.
     */
    private MediaControllerCompat mediaController;

    /**
     * Stream URL from the SITE extra. Every start path first checks it is non-null and non-empty,
     * so an empty value means there is nothing to play; it can become null when a start intent
     * lacks SITE, just before the service stops itself.
     */
    public String siteUrl;

    /**
     * Comes from the INFOTRACKSITE extra and is only passed on, to the notification button intents
     * and to the track info service.
     */
    public String infoTrackSiteUrl;

    /**
     * One instance, created in onCreate and registered and unregistered around each real start of
     * the player.
     */
    private BecomingNoisyReceiver noisyReceiver;

    /**
     * True only between onPrepared and the creation of the next player. The second branch of
     * startPlayback starts the player only when it is set, so a play request while still buffering
     * starts nothing.
     */
    public Boolean prepared;

    /**
     * Records whether the stream was playing when focus was lost or ducked or the output became
     * noisy; AUDIOFOCUS_GAIN restarts playback only when it is true.
     */
    public Boolean resumeAfterFocusLoss;

    /**
     * Returned from every onBind call, so all bound clients share this one binder.
     */
    private final IBinder binder = new PlayerBinder();

    /**
     * Fields start empty and false so the string checks and Boolean unboxing elsewhere work before
     * the first start command arrives.
     */
    public PlayerService() {
        super();
        siteUrl = "";
        infoTrackSiteUrl = "";
        prepared = resumeAfterFocusLoss = false;
    }

    /**
     * Receives transport controls and media buttons through the session, plus the custom actions
     * that onStartCommand forwards. The media id, search, skip and queue handlers are empty, so
     * those requests are accepted and ignored.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle bundle) {
        }

        @Override
        public void onPlayFromSearch(String query, Bundle bundle) {
        }

        /**
         * Each command is tested separately and matches at most one branch; an unknown command
         * does nothing.
         */
        @Override
        public void onCustomAction(String command, Bundle bundle) {
            // Copies the artist, title, coverArt, album, coverArtLink and trackList entries of the
            // bundle into new session metadata, then rebuilds the notification around it.
            if ("update_metadata".equals(command)) {
                if (bundle != null) {
                    MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, bundle.getString("artist"));
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, bundle.getString("title"));
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        // The cover bitmap goes into the metadata and its bundle entry is then
                        // cleared so the bundle no longer holds it; running out of memory here
                        // only leaves the metadata without art.
                        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, (Bitmap) bundle.getParcelable("coverArt"));
                        bundle.putParcelable("coverArt", null);
                    } catch (OutOfMemoryError e) {
                    }
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, bundle.getString("album"));
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, bundle.getString("coverArtLink"));
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, bundle.getString("trackList"));
                    try {
                        // If setting the metadata runs out of memory, the previous metadata stays
                        // and the notification below is still rebuilt.
                        mediaSession.setMetadata(metadataBuilder.build());
                    } catch (OutOfMemoryError e) {
                        System.gc();
                    }
                    NotificationCompat.Builder nb;
                    Intent intent;
                    // The button follows the playback state: while playing ("OFF") it is a pause
                    // icon sending silent_mode_on, while idle ("ON") a play icon sending
                    // silent_mode_off; with any other or a null state no notification is posted.
                    // Unlike showPlayNotification and showPauseNotification, the texts come
                    // straight from the bundle and the large icon from its largeIcon entry.
                    if (silentState != null && silentState.equals("OFF")) {
                        intent = new Intent(PlayerService.this.getApplicationContext(),StartActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Request codes 0, 1 and 2 keep the open, play/pause and exit
                        // PendingIntents apart, and FLAG_UPDATE_CURRENT refreshes the extras of a
                        // matching existing PendingIntent so each button carries the current URLs.
                        PendingIntent pendingIntent = PendingIntent.getActivity(PlayerService.this.getApplicationContext(), 0,
                                intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        Intent ACTION_LOCK_SILENT_MODE_ON = new Intent(PlayerService.this.getApplicationContext(), PlayerService.class);
                        // SITE and INFOTRACKSITE must travel with every button intent, because
                        // onStartCommand stops the service when either extra is missing.
                        ACTION_LOCK_SILENT_MODE_ON.putExtra("SITE", siteUrl);
                        ACTION_LOCK_SILENT_MODE_ON.putExtra("INFOTRACKSITE", infoTrackSiteUrl);
                        ACTION_LOCK_SILENT_MODE_ON.setAction("silent_mode_on");
                        PendingIntent pPauseIntent = PendingIntent.getService(PlayerService.this.getApplicationContext(),
                                1, ACTION_LOCK_SILENT_MODE_ON, PendingIntent.FLAG_UPDATE_CURRENT);
                        Intent ACTION_EXIT = new Intent(PlayerService.this.getApplicationContext(), PlayerService.class);
                        ACTION_EXIT.putExtra("SITE", siteUrl);
                        ACTION_EXIT.putExtra("INFOTRACKSITE", infoTrackSiteUrl);
                        ACTION_EXIT.setAction("exit");
                        PendingIntent pExitIntent = PendingIntent.getService(PlayerService.this.getApplicationContext(),
                                2, ACTION_EXIT, PendingIntent.FLAG_UPDATE_CURRENT);
                        nb = new NotificationCompat.Builder(PlayerService.this)
                                .setChannelId("on_air")
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setContentIntent(pendingIntent)
                                .setTicker(getResources().getString(R.string.app_name))
                                .setSmallIcon(R.drawable.ic_notification)
                                .setLargeIcon((Bitmap) bundle.getParcelable("largeIcon"))
                                .setContentTitle(bundle.getString("title"))
                                .setContentText(bundle.getString("artist") + " " +
                                        bundle.getString("album"))
                                .addAction(R.drawable.ic_pause_white_48dp, "PLAY/PAUSE", pPauseIntent)
                                .addAction(R.drawable.ic_clear_white_48dp, "EXIT", pExitIntent)
                                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                        .setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1));

                        // Every notification in this service uses id 999, so each startForeground
                        // call replaces the one shown and keeps the service in the foreground.
                        startForeground(999, nb.build());

                    } else if (silentState != null && silentState.equals("ON")) {
                        intent = new Intent(PlayerService.this.getApplicationContext(),StartActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = PendingIntent.getActivity(PlayerService.this.getApplicationContext(), 0,
                                intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        Intent ACTION_LOCK_SILENT_MODE_OFF = new Intent(PlayerService.this.getApplicationContext(), PlayerService.class);
                        ACTION_LOCK_SILENT_MODE_OFF.putExtra("SITE", siteUrl);
                        ACTION_LOCK_SILENT_MODE_OFF.putExtra("INFOTRACKSITE", infoTrackSiteUrl);
                        ACTION_LOCK_SILENT_MODE_OFF.setAction("silent_mode_off");
                        PendingIntent pPauseIntent = PendingIntent.getService(PlayerService.this.getApplicationContext(),
                                1, ACTION_LOCK_SILENT_MODE_OFF, PendingIntent.FLAG_UPDATE_CURRENT);
                        Intent ACTION_EXIT = new Intent(PlayerService.this.getApplicationContext(), PlayerService.class);
                        ACTION_EXIT.putExtra("SITE", siteUrl);
                        ACTION_EXIT.putExtra("INFOTRACKSITE", infoTrackSiteUrl);
                        ACTION_EXIT.setAction("exit");
                        PendingIntent pExitIntent = PendingIntent.getService(PlayerService.this.getApplicationContext(),
                                2, ACTION_EXIT, PendingIntent.FLAG_UPDATE_CURRENT);
                        nb = new NotificationCompat.Builder(PlayerService.this)
                                .setChannelId("on_air")
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setContentIntent(pendingIntent)
                                .setTicker(getResources().getString(R.string.app_name))
                                .setSmallIcon(R.drawable.ic_notification)
                                .setLargeIcon((Bitmap) bundle.getParcelable("largeIcon"))
                                .setContentTitle(bundle.getString("title"))
                                .setContentText(bundle.getString("artist") + " " +
                                        bundle.getString("album"))
                                .addAction(R.drawable.ic_play_arrow_white_48dp, "PLAY/PAUSE", pPauseIntent)
                                .addAction(R.drawable.ic_clear_white_48dp, "EXIT", pExitIntent)
                                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                        .setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1));

                        startForeground(999, nb.build());

                    }

                }
            }
            // silent_mode_on stops and releases the player. silent_mode_off starts only when no
            // player exists, so pressing play during buffering does not build a second player.
            if ("silent_mode_on".equals(command)) {
                Log.i("PLAYER SERVICE", "onCustomAction: " + "ACTION_LOCK_SILENT_MODE_ON");
                if (mediaPlayer != null) {
                    stopPlayback();
                }
            } else if ("silent_mode_off".equals(command)) {
                Log.i("PLAYER SERVICE", "onCustomAction: " + "ACTION_LOCK_SILENT_MODE_OFF");
                if (mediaPlayer == null) {
                    if (siteUrl != null && !siteUrl.equals("")) {
                        startPlayback();
                    }
                }
            }
            // How exit ends depends on the app's lifecycle state: with STARTED or STOPPED a local
            // broadcast with action it.gp.radiosound.exit carries a PARAMETER of
            // unbind_stopservice_finish or stopservice_finish for its receiver, with DESTROYED or
            // NOTSTARTED the service stops itself, and any other state does nothing.
            if ("exit".equals(command)) {
                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(PlayerService.this);
                if (ApplicationWithParse.getInstance().getLifecycleCallbacks().getState() == ApplicationWithParse.AppState.STARTED) {
                    Intent stopserviceintent = new Intent();
                    stopserviceintent.putExtra("PARAMETER", "unbind_stopservice_finish");
                    stopserviceintent.setAction("it.gp.radiosound.exit");
                    bm.sendBroadcast(stopserviceintent);
                } else if (ApplicationWithParse.getInstance().getLifecycleCallbacks().getState() == ApplicationWithParse.AppState.STOPPED) {
                    Intent stopserviceintent = new Intent();
                    stopserviceintent.putExtra("PARAMETER", "stopservice_finish");
                    stopserviceintent.setAction("it.gp.radiosound.exit");
                    bm.sendBroadcast(stopserviceintent);
                } else if (ApplicationWithParse.getInstance().getLifecycleCallbacks().getState() == ApplicationWithParse.AppState.DESTROYED
                        || ApplicationWithParse.getInstance().getLifecycleCallbacks().getState() == ApplicationWithParse.AppState.NOTSTARTED
                        ) {
                    PlayerService.this.stopSelf();
                }
            }
        }

        @Override
        public void onSkipToNext() {
        }

        @Override
        public void onSkipToPrevious() {
        }

        /**
         * Play from the session or a media button starts only when a stream URL is known.
         */
        @Override
        public void onPlay() {
            if (siteUrl != null && !siteUrl.equals("")) {
                startPlayback();
            }
        }

        /**
         * Pause releases the player through stopPlayback, so a later play buffers the stream again
         * in a new player rather than resuming.
         */
        @Override
        public void onPause() {
            stopPlayback();
        }

        @Override
        public void onSkipToQueueItem(long pos) {
        }

        /**
         * Stop behaves exactly like pause.
         */
        @Override
        public void onStop() {
            stopPlayback();
        }
    }

    /**
     * Reads through the session's own controller, so it returns whatever the last successful
     * setMetadata stored, starting with the defaults from onCreate.
     */
    public MediaMetadataCompat getMetadata() {
        return mediaSession.getController().getMetadata();
    }

    /**
     * False when no player exists and also while the player is still preparing.
     */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Called by the timer task every five seconds; looks for PlayerTrackInfoService by class name
     * among the services ActivityManager reports as running.
     */
    private boolean isTrackInfoServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> servicelist = manager.getRunningServices(Integer.MAX_VALUE);
        for (int i=0;i < servicelist.size();i++){
            ActivityManager.RunningServiceInfo serviceinfo = servicelist.get(i);
            if(PlayerTrackInfoService.class.getName().equals(serviceinfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Builds the idle notification with a play icon that sends silent_mode_off. Title, text and
     * large icon are read from the current session metadata, so setMetadata must have run first,
     * as onCreate does before its first call; with the onCreate defaults the text is "SAMPLE
     * RADIO" followed by a space and the empty album.
     */
    private void showPlayNotification() {
        Intent intent = new Intent(PlayerService.this.getApplicationContext(),StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(PlayerService.this.getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent ACTION_SILENT_MODE_OFF = new Intent(PlayerService.this.getApplicationContext(), PlayerService.class);
        ACTION_SILENT_MODE_OFF.putExtra("SITE", siteUrl);
        ACTION_SILENT_MODE_OFF.putExtra("INFOTRACKSITE", infoTrackSiteUrl);
        ACTION_SILENT_MODE_OFF.setAction("silent_mode_off");
        PendingIntent pPauseIntent = PendingIntent.getService(PlayerService.this.getApplicationContext(),
                1, ACTION_SILENT_MODE_OFF, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent ACTION_EXIT = new Intent(PlayerService.this.getApplicationContext(), PlayerService.class);
        ACTION_EXIT.putExtra("SITE", siteUrl);
        ACTION_EXIT.putExtra("INFOTRACKSITE", infoTrackSiteUrl);
        ACTION_EXIT.setAction("exit");
        PendingIntent pExitIntent = PendingIntent.getService(PlayerService.this.getApplicationContext(),
                2, ACTION_EXIT, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(PlayerService.this)
                .setChannelId("on_air")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setTicker(getResources().getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(mediaController.getMetadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART))
                .setContentTitle(mediaController.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .setContentText(mediaController.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST) + " " +
                        mediaController.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                .addAction(R.drawable.ic_play_arrow_white_48dp, "PLAY/PAUSE", pPauseIntent)
                .addAction(R.drawable.ic_clear_white_48dp, "EXIT", pExitIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1));

        startForeground(999, nb.build());

    }
    /**
     * Counterpart of showPlayNotification for the playing state: same open and exit actions, but a
     * pause icon whose intent sends silent_mode_on.
     */
    private void showPauseNotification() {
        Intent intent = new Intent(PlayerService.this.getApplicationContext(),StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(PlayerService.this.getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent ACTION_SILENT_MODE_ON = new Intent(PlayerService.this.getApplicationContext(), PlayerService.class);
        ACTION_SILENT_MODE_ON.putExtra("SITE", siteUrl);
        ACTION_SILENT_MODE_ON.putExtra("INFOTRACKSITE", infoTrackSiteUrl);
        ACTION_SILENT_MODE_ON.setAction("silent_mode_on");
        PendingIntent pPauseIntent = PendingIntent.getService(PlayerService.this.getApplicationContext(),
                1, ACTION_SILENT_MODE_ON, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent ACTION_EXIT = new Intent(PlayerService.this.getApplicationContext(), PlayerService.class);
        ACTION_EXIT.putExtra("SITE", siteUrl);
        ACTION_EXIT.putExtra("INFOTRACKSITE", infoTrackSiteUrl);
        ACTION_EXIT.setAction("exit");
        PendingIntent pExitIntent = PendingIntent.getService(PlayerService.this.getApplicationContext(),
                2, ACTION_EXIT, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(PlayerService.this)
                .setChannelId("on_air")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setTicker(getResources().getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(mediaController.getMetadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART))
                .setContentTitle(mediaController.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .setContentText(mediaController.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST) + " " +
                        mediaController.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                .addAction(R.drawable.ic_pause_white_48dp, "PLAY/PAUSE", pPauseIntent)
                .addAction(R.drawable.ic_clear_white_48dp, "EXIT", pExitIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1));

        startForeground(999, nb.build());

    }
    /**
     * Works in two passes. With no player it creates one, prepares the URL asynchronously and
     * shows the play notification; onPrepared then sets prepared and calls this again. With an
     * existing, stopped player it requests audio focus and, if granted and prepared, starts it and
     * sets up everything stopPlayback later tears down. A call while already playing only restores
     * full volume at the end.
     */
    public void startPlayback() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            // Keeps the CPU awake while the player plays, so the stream continues with the screen
            // off.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // From Android N up the stream is described with usage media and content type music;
            // older releases use the legacy music stream type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mediaPlayer.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build()
                );
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            try {
                // prepared is cleared before preparing so the second pass cannot start the new
                // player early. With an empty URL no source is set and onPrepared never fires. An
                // exception is printed and swallowed and the player object is kept, so later calls
                // reach the second branch and start nothing until prepared becomes true.
                prepared = false;
                if (!TextUtils.isEmpty(siteUrl)) {
                mediaPlayer.setDataSource(siteUrl);
                mediaPlayer.prepareAsync();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // During buffering the notification shows a play button; showPauseNotification is
            // called only after the player starts, in the second pass.
            silentState = "ON";
            showPlayNotification();
        } else if (!mediaPlayer.isPlaying()) {
            // If focus is refused the prepared player stays unstarted and is kept; a later call
            // retries the request.
            if (audioManager.requestAudioFocus(PlayerService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (prepared) {
                    mediaPlayer.start();
                    PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(3L)
                            .setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());
                    mediaSession.setPlaybackState(stateBuilder.build());
                    // Records the start time on the Parse installation and clears any stopPlay
                    // value, saving in the background; stopPlayback and fullStop write stopPlay
                    // again.
                    ParseInstallation myInstallation = ParseInstallation.getCurrentInstallation();
                    myInstallation.put("startPlay", Calendar.getInstance().getTime());
                    myInstallation.remove("stopPlay");
                    myInstallation.saveInBackground();
                    // Registered on every start. stopPlayback and fullStop unregister it, both only
                    // while the player is playing, and onCompletion once it has played.
                    IntentFilter noisyfilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                    registerReceiver(noisyReceiver, noisyfilter);
                    // Opens an audio effect control session for this player's session id so
                    // equalizer apps can attach to it; stopPlayback, fullStop and onCompletion
                    // send the matching close.
                    Intent openAudioIntent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
                    openAudioIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                    openAudioIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer.getAudioSessionId());
                    sendBroadcast(openAudioIntent);
                    silentState = "OFF";
                    showPauseNotification();
                    // Every five seconds, starts the track info service if it is not already running.
                    trackInfoTimer = new Timer(true);
                    // Runs on the timer's daemon thread, not the main thread. setRunning(true) is
                    // called before startService, and an IllegalStateException, which Android
                    // throws when a background service start is not allowed, is printed and left
                    // for the next tick.
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (stopRequested != null) {
                                if (!stopRequested) {
                                    if (!isTrackInfoServiceRunning()) {
                                        Intent trackinfointent = new Intent(PlayerService.this, PlayerTrackInfoService.class);
                                        trackinfointent.putExtra("PLAYERSITE", siteUrl);
                                        trackinfointent.putExtra("INFOTRACKSITE", infoTrackSiteUrl);
                                        trackinfointent.putExtra("SESSIONTOKEN", mediaSession.getSessionToken());

                                        try {
                                            PlayerTrackInfoService.setRunning(true);
                                            PlayerService.this.startService(trackinfointent);
                                        } catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    };
                    // Zero delay, so the first check runs at once, then every 5000 milliseconds
                    // until the timer is cancelled.
                    trackInfoTimer.schedule(task, 0, 5000);
                }
            }
        }
        // Undoes the 0.1 duck volume from onAudioFocusChange; a duck followed by focus gain while
        // still playing reaches only this line.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(1.0f, 1.0f);
        }
    }

    /**
     * Writes the shared static flag, so it affects every instance and every reader of
     * stopRequested.
     */
    public void setStopRequested(Boolean isChecked) {
        stopRequested = isChecked;
    }

    /**
     * Acts only while the player is playing; a player that is preparing, or prepared but not
     * started, is left as it is, with no notification change. The finally block clears the player,
     * sets silentState to "ON" and shows the play notification even if a teardown step throws.
     * Audio focus is kept.
     */
    public void stopPlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                trackInfoTimer.cancel();
                mediaPlayer.stop();
                PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY)
                        .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());
                mediaSession.setPlaybackState(stateBuilder.build());
                ParseInstallation myInstallation = ParseInstallation.getCurrentInstallation();
                myInstallation.put("stopPlay", Calendar.getInstance().getTime());
                myInstallation.saveInBackground();
                unregisterReceiver(noisyReceiver);
                Intent closeAudioIntent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
                closeAudioIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                closeAudioIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer.getAudioSessionId());
                sendBroadcast(closeAudioIntent);
                mediaPlayer.release();
            } finally {
                mediaPlayer = null;
                silentState = "ON";
                showPlayNotification();
            }
        }
    }

    /**
     * Teardown for service shutdown: marks the track info service as not running, tears down a
     * playing player like stopPlayback but also abandons audio focus, then releases any player
     * that was not playing and the Wi-Fi lock. It neither cancels the timer nor touches the
     * notification; onDestroy cancels the timer before calling it.
     */
    public void fullStop() {
        PlayerTrackInfoService.setRunning(false);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.stop();
                PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY)
                        .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());
                mediaSession.setPlaybackState(stateBuilder.build());
                audioManager.abandonAudioFocus(this);
                ParseInstallation myInstallation = ParseInstallation.getCurrentInstallation();
                myInstallation.put("stopPlay", Calendar.getInstance().getTime());
                myInstallation.saveInBackground();
                unregisterReceiver(noisyReceiver);
                Intent closeAudioIntent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
                closeAudioIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                closeAudioIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer.getAudioSessionId());
                sendBroadcast(closeAudioIntent);
                mediaPlayer.release();
            } finally {
                mediaPlayer = null;
            }
        }
        // Reached for a player that is preparing or prepared but not started, which the block
        // above skips.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (wifiLock != null) {
            wifiLock.release();
        }
    }

    /**
     * Trace: a duck while playing sets resumeAfterFocusLoss to true and the volume to 0.1; the
     * following GAIN calls startPlayback, which finds the player still playing and only restores
     * volume 1.0. After a full or transient loss the player is released, so GAIN builds and
     * prepares a new one.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (resumeAfterFocusLoss) {
                    if (siteUrl != null && !siteUrl.equals("")) {
                        startPlayback();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                resumeAfterFocusLoss = isPlaying();
                stopPlayback();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                resumeAfterFocusLoss = isPlaying();
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    /**
     * Lets clients bound in the same process call the service's public methods directly.
     */
    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Runs when the stream ends and also after onError returns false. The player is reset and
     * released and, if a URL is known, startPlayback builds and prepares a new one, so the service
     * reconnects on its own.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            // Still "OFF" only when the player was started, which made the timer, registered the
            // receiver and opened the effect session.
            if ("OFF".equals(silentState)) {
                trackInfoTimer.cancel();
                unregisterReceiver(noisyReceiver);
                Intent closeAudioIntent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
                closeAudioIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                closeAudioIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer.getAudioSessionId());
                sendBroadcast(closeAudioIntent);
            }
            mediaPlayer.release();
        }
        mediaPlayer = null;
        silentState = "ON";
        showPlayNotification();
        if (siteUrl != null && !siteUrl.equals("")) {
            startPlayback();
        }
    }

    /**
     * Order matters: the session receives its metadata before showPlayNotification reads it
     * through the controller, and startForeground inside that call puts the service in the
     * foreground right after creation. The Wi-Fi lock is held from here until fullStop.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mediaSession = new MediaSessionCompat(this, "SampleRadioPlayerService");
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSessionCallback());
        mediaController = new MediaControllerCompat(this, mediaSession);
        MediaMetadataCompat.Builder md = new MediaMetadataCompat.Builder();
        md.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "SAMPLE RADIO");
        md.putString(MediaMetadataCompat.METADATA_KEY_TITLE, "");
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // RGB_565 stores two bytes per pixel instead of four; a decode that still runs out of
            // memory leaves the default metadata without art.
            md.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(this.getResources(), R.drawable.splash, options));
        } catch (OutOfMemoryError e) {
        }
        md.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, "http://www.sample-radio.example");
        md.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "");
        md.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "");

        mediaSession.setMetadata(md.build());
        noisyReceiver = new BecomingNoisyReceiver();
        silentState = "ON";
        showPlayNotification();
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "playlock");
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Cancels and purges the timer first, so no tick can start the track info service during
     * shutdown, then tears down the player and releases the session, after which the controller no
     * longer works.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (trackInfoTimer != null) {
            trackInfoTimer.cancel();
            trackInfoTimer.purge();
            trackInfoTimer = null;
        }
        fullStop();
        mediaSession.release();
        System.gc();
    }

    /**
     * Shows a toast only for server-died and unknown errors. Returning false in every case makes
     * MediaPlayer call onCompletion, which releases the player and starts a new one.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String msg = "";
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                msg = "MEDIA_ERROR_SERVER_DIED";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                msg = "MEDIA_ERROR_UNKNOWN";
                break;
            default:
                return false;
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Shows a toast when buffering starts or ends; returning false reports the event as not
     * handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        String msg = "";
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                msg = "MEDIA_INFO_BUFFERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                msg = "MEDIA_INFO_BUFFERING_END";
                break;
            default:
                return false;
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // When a stop was requested during preparation, the player is released instead of started
        // and prepared stays false, so a later startPlayback creates a new one.
        if (!stopRequested) {
            // Marks the player ready and makes the second startPlayback pass, which requests focus
            // and starts it.
            prepared = true;
            if (siteUrl != null && !siteUrl.equals("")) {
                startPlayback();
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Always returns START_REDELIVER_INTENT, so if the process is killed the system restarts the
     * service and delivers the last intent again. A null intent, missing extras, or a missing SITE
     * or INFOTRACKSITE stops the service; both URL fields are overwritten before that check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null ) {
            stopSelf();
            return START_REDELIVER_INTENT;
        } else {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                stopSelf();
                return START_REDELIVER_INTENT;
            } else {
                this.siteUrl = extras.getString("SITE");
                this.infoTrackSiteUrl = extras.getString("INFOTRACKSITE");
                if (siteUrl==null || infoTrackSiteUrl==null) {
                    stopSelf();
                    return START_REDELIVER_INTENT;
                } else if (!stopRequested) {
                    if (!analyticsSent) {
                        stopRequested = false;
                        initialized = false;
                        if (siteUrl != null && (!siteUrl.equals(""))) {
                            // Only creates and prepares the player here; sound begins from the
                            // second pass triggered by onPrepared.
                            startPlayback();
                        }
                        analyticsSent = true;
                        Bundle click = new Bundle();
                        click.putString(FirebaseAnalytics.Param.ITEM_ID, "ON AIR");
                        click.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "APP");
                        analytics.logEvent("select_content", click);
                    }
                    // Dispatches media-button key events to the session callback; intents of other
                    // kinds pass through unchanged.
                    MediaButtonReceiver.handleIntent(mediaSession, intent);
                    // Actions match case-insensitively, and the strings forwarded here are the
                    // same command strings MediaSessionCallback.onCustomAction compares against.
                    // update_metadata passes the whole extras bundle, URLs included.
                    String action = intent.getAction();
                    if (action != null) {
                        if (action.equalsIgnoreCase("update_metadata")) {
                            mediaController.getTransportControls().sendCustomAction("update_metadata", intent.getExtras());
                        }
                        if (action.equalsIgnoreCase("silent_mode_on")) {
                            mediaController.getTransportControls().sendCustomAction("silent_mode_on", null);
                        }
                        if (action.equalsIgnoreCase("silent_mode_off")) {
                            mediaController.getTransportControls().sendCustomAction("silent_mode_off", null);
                        }
                        if (action.equalsIgnoreCase("exit")) {
                            mediaController.getTransportControls().sendCustomAction("exit", null);
                        }
                    }
                }
            }
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * On the becoming-noisy broadcast, for example when headphones are unplugged, playback
     * continues but the system music volume is set to a tenth of its maximum with integer
     * division, so a maximum of 15 gives 1; flag 0 shows no volume UI. resumeAfterFocusLoss is
     * recorded here as well.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                resumeAfterFocusLoss = isPlaying();
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying())
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 10, 0);
                }
            }
        }
    }
}

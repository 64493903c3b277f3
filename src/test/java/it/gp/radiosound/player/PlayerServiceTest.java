/*
 * Robolectric tests of PlayerService: stream preparation and playback, the foreground notification
 * and its buttons, the media session, audio focus, the noisy-audio broadcast and the main screen's
 * stop switch. Before each test the stream URL is registered with a 1000 ms preparation delay, so
 * a freshly started service stays PREPARING until idle(1) moves the main looper clock on by a
 * second. The static stopRequested flag is reset before and after each test because every service
 * instance shares it. Each service built through service() is remembered and destroyed afterwards.
 * Helpers read state as a user sees it: the foreground notification with id 999, the action behind
 * its first button, and a MediaControllerCompat built from the session token carried in that
 * notification.
 */
package it.gp.radiosound.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.session.MediaSession;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.appcompat.widget.SwitchCompat;

import it.gp.radiosound.R;
import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.ui.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class PlayerServiceTest extends AppTest {

    private Application app;
    private AudioManager audio;
    /**
     * Collected by service() and destroyed in destroyServices; the wifi-lock test takes its
     * service out of this list so it is not destroyed twice.
     */
    private final List<ServiceController<PlayerService>> services = new ArrayList<>();

    @Before
    public void streamTakesOneSecondToPrepare() {
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
        PlayerService.stopRequested = false;
        // An Integer.MAX_VALUE duration keeps the stream from ending unless a test invokes the
        // completion listener.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)),
                new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 1000));
    }

    @After
    public void destroyServices() {
        for (ServiceController<PlayerService> service : services) service.destroy();
        PlayerService.stopRequested = false;
    }

    private Intent command(String action) {
        // With a null action this is the plain start intent; tests pass update_metadata together
        // with artist, title and album extras.
        return new Intent(app, PlayerService.class).setAction(action)
                .putExtra("SITE", app.getString(R.string.stream_url))
                .putExtra("INFOTRACKSITE", app.getString(R.string.stream_info_url));
    }

    private ServiceController<PlayerService> service() {
        // Only created, not started, so each caller chooses which command, if any, the service
        // receives.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        services.add(service);
        return service;
    }

    /** The service started as StartActivity starts it. */
    private ServiceController<PlayerService> started() {
        ServiceController<PlayerService> service = service();
        // startId 1; later commands to the same service use 2 and 3.
        service.withIntent(command(null)).startCommand(0, 1);
        return service;
    }

    /** The main screen, bound to the service, which gets the command the screen sent (binding records another). */
    private ActivityController<StartActivity> mainScreen(ServiceController<PlayerService> service) {
        // Makes the activity's bindService receive this service's own binder, so the screen talks
        // to the instance under test.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.get().onBind(null));
        ActivityController<StartActivity> activity = Robolectric.buildActivity(StartActivity.class).setup();
        // idle(0) runs tasks already due without moving the clock, so the stream is still
        // preparing when this returns.
        idle(0);
        // The screen's start command is only recorded by the shadow, so it is fetched and
        // delivered to the service by hand.
        service.withIntent(nextPlayerCommand()).startCommand(0, 1);
        // Clearing the recorded starts leaves later nextPlayerCommand and peek calls seeing only
        // new commands.
        shadowOf(app).clearStartedServices();
        return activity;
    }

    private Intent nextPlayerCommand() {
        // Consumes recorded starts in order, skipping those for other services such as
        // PlayerTrackInfoService.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (PlayerService.class.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        throw new AssertionError("no command to PlayerService");
    }

    private static void idle(long seconds) {
        // idleFor moves the looper clock and runs delayed tasks due within it; idle(1) covers the
        // 1000 ms preparation delay.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Notification notification(PlayerService service) {
        // Also asserts that the service is in the foreground with notification id 999.
        assertEquals(999, shadowOf(service).getLastForegroundNotificationId());
        return shadowOf(service).getLastForegroundNotification();
    }

    private static String buttonAction(PlayerService service, int button) {
        // Reads the action of the intent saved inside the button's PendingIntent.
        return shadowOf(notification(service).actions[button].actionIntent).getSavedIntent().getAction();
    }

    /** Taps a notification button: its PendingIntent starts the service with its command. */
    private void tap(ServiceController<PlayerService> service, int button) throws Exception {
        // Sending only records the start; the command is then taken from the record and delivered
        // with startId 2.
        notification(service.get()).actions[button].actionIntent.send();
        service.withIntent(nextPlayerCommand()).startCommand(0, 2);
        idle(0);
    }

    private static MediaControllerCompat controller(PlayerService service) {
        // The framework session token from the notification extras is converted to the compat
        // token the controller needs.
        MediaSession.Token token = notification(service).extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
        try {
            return new MediaControllerCompat(RuntimeEnvironment.getApplication(), MediaSessionCompat.Token.fromToken(token));
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private static int state(PlayerService service) {
        return controller(service).getPlaybackState().getState();
    }

    @Test
    public void streamPreparesThenPlaysAndTheNotificationShowsTheSong() throws Exception {
        PlayerService service = started().get();
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(service.mediaPlayer).getState());
        assertNull(shadowOf(audio).getLastAudioFocusRequest());
        // The first button's action follows playback: silent_mode_off while not playing,
        // silent_mode_on once playing.
        assertEquals("silent_mode_off", buttonAction(service, 0));

        idle(1);
        assertTrue(service.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
        assertEquals("silent_mode_on", buttonAction(service, 0));

        services.get(0).withIntent(command("update_metadata").putExtra("artist", "Dua Lipa")
                .putExtra("title", "Levitating").putExtra("album", "Future Nostalgia")).startCommand(0, 2);
        idle(0);
        Notification notification = notification(service);
        assertEquals("Levitating", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Artist and album are joined with one space to form the notification text.
        assertEquals("Dua Lipa Future Nostalgia", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("PLAY/PAUSE", notification.actions[0].title);
        assertEquals("EXIT", notification.actions[1].title);
        assertEquals("silent_mode_on", buttonAction(service, 0));
        assertEquals("Levitating", controller(service).getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));

        Intent trackInfo = null;
        // Real sleeps between peeks, up to 50 tries of 20 ms (about 1 s), so a start made from
        // another thread has time to be recorded.
        for (int tries = 0; trackInfo == null && tries < 50; tries++, Thread.sleep(20)) {
            trackInfo = shadowOf(app).peekNextStartedService();
        }
        assertEquals(PlayerTrackInfoService.class.getName(), trackInfo.getComponent().getClassName());
        assertEquals(app.getString(R.string.stream_url), trackInfo.getStringExtra("PLAYERSITE"));
        assertEquals(app.getString(R.string.stream_info_url), trackInfo.getStringExtra("INFOTRACKSITE"));
        assertNotNull(trackInfo.getParcelableExtra("SESSIONTOKEN"));
    }

    @Test
    public void notificationPlayPauseStopsAndRestartsTheStream() throws Exception {
        ServiceController<PlayerService> controller = started();
        PlayerService service = controller.get();
        idle(1);
        tap(controller, 0);
        // Play/pause on a playing stream releases the player entirely and reports STOPPED, not
        // paused.
        assertNull(service.mediaPlayer);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service));
        assertEquals("silent_mode_off", buttonAction(service, 0));

        // A metadata update while stopped must not switch the first button back to its playing
        // action.
        controller.withIntent(command("update_metadata").putExtra("title", "Levitating")).startCommand(0, 3);
        idle(0);
        assertEquals("silent_mode_off", buttonAction(service, 0));

        tap(controller, 0);
        idle(1);
        assertTrue(service.isPlaying());
        assertEquals("silent_mode_on", buttonAction(service, 0));
    }

    @Test
    public void exitGoesByTheMainScreensState() throws Exception {
        // Three cases: a service with no screen stops itself; a visible bound screen finishes,
        // unbinds and stops the service; a hidden screen finishes while still bound and the
        // service is stopped from outside rather than by itself.
        ServiceController<PlayerService> alone = started();
        idle(1);
        tap(alone, 1);
        assertTrue(shadowOf(alone.get()).isStoppedBySelf());

        ServiceController<PlayerService> bound = service();
        StartActivity shown = mainScreen(bound).get();
        idle(1);
        tap(bound, 1);
        assertTrue(shown.isFinishing());
        assertFalse(shown.serviceBound);
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Binds a second, fresh activity to the same service; pause and stop below hide it before
        // Exit is tapped.
        ActivityController<StartActivity> hidden = mainScreen(bound);
        hidden.pause().stop();
        tap(bound, 1);
        assertTrue(hidden.get().isFinishing());
        assertTrue(hidden.get().serviceBound);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertFalse(shadowOf(bound.get()).isStoppedBySelf());
    }

    @Test
    public void mediaSessionPlaysPausesAndStops() {
        PlayerService service = started().get();
        idle(1);
        MediaControllerCompat.TransportControls controls = controller(service).getTransportControls();
        // A session pause also reports STOPPED; play then needs the one-second preparation again.
        controls.pause();
        idle(0);
        assertFalse(service.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service));
        controls.play();
        idle(1);
        assertTrue(service.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
        controls.stop();
        idle(0);
        assertFalse(service.isPlaying());
    }

    @Test
    public void audioFocusDucksStopsAndResumesOnlyWhatWasPlaying() {
        PlayerService service = started().get();
        idle(1);
        // The listener comes from the last focus request, which exists only once the stream has
        // played.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Ducking sets the volume to 0.1, and regaining focus restores 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(service.mediaPlayer).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(service.mediaPlayer).getLeftVolume(), 0);
        assertTrue(service.isPlaying());

        // A permanent loss releases the player; the following gain restarts the stream, which
        // needs another second to prepare.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(service.mediaPlayer);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(1);
        assertTrue(service.isPlaying());

        // After a user stop, a transient loss and then a gain must not restart anything.
        service.stopPlayback();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(1);
        assertNull(service.mediaPlayer);
    }

    @Test
    public void becomingNoisyLowersTheMusicVolume() {
        started();
        idle(1);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        // Integer division: a maximum of 15, for example, gives an expected volume of 1.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void stopSwitchStopsAndStartsTheStream() {
        ServiceController<PlayerService> controller = service();
        SwitchCompat stop = mainScreen(controller).get().findViewById(R.id.stop_switch);
        PlayerService service = controller.get();
        idle(1);
        // Checking the switch stops at once; unchecking restarts only after the preparation second
        // has passed.
        stop.setChecked(true);
        assertFalse(service.isPlaying());
        stop.setChecked(false);
        idle(1);
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopRequestedWhilePreparingReleasesThePlayerSoTheSwitchRestartsIt() {
        ServiceController<PlayerService> controller = service();
        SwitchCompat stop = mainScreen(controller).get().findViewById(R.id.stop_switch);
        // Checked before any idle, so the stop arrives while the player is still preparing.
        stop.setChecked(true);
        idle(1);
        assertNull(controller.get().mediaPlayer);
        assertFalse(controller.get().prepared);
        stop.setChecked(false);
        idle(1);
        assertTrue(controller.get().isPlaying());
    }

    @Test
    public void noTimerStartsTrackInfoOnceACompletedStreamRestartsAndStops() throws Exception {
        PlayerService service = started().get();
        idle(1);
        shadowOf(service.mediaPlayer).invokeCompletionListener();
        idle(1);
        // The restarted stream is stopped, then real time passes, not looper time, so work on
        // other threads is also covered; no service start may appear within 5.2 s.
        service.stopPlayback();
        Thread.sleep(100);
        shadowOf(app).clearStartedServices();
        Thread.sleep(5200);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void completedStreamReleasesItsPlayerAndRestarts() {
        PlayerService service = started().get();
        idle(1);
        MediaPlayer ended = service.mediaPlayer;
        shadowOf(ended).invokeCompletionListener();
        idle(1);
        // The completed player ends up released (END) while a new one plays.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ended).getState());
        assertTrue(service.isPlaying());
        int noisy = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) noisy++;
        }
        // The noisy-audio receiver must be registered once, not again on every restart.
        assertEquals(1, noisy);
        assertEquals(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, shadowOf(app).getBroadcastIntents().get(1).getAction());
    }

    @Test
    public void destroyedWhilePreparingReleasesTheWifiLockAndPlaysNothing() {
        ServiceController<PlayerService> controller = started();
        PlayerService service = controller.get();
        MediaPlayer preparing = service.mediaPlayer;
        // Removed from the list so destroyServices does not destroy it a second time.
        services.clear();
        controller.destroy();
        assertFalse(service.wifiLock.isHeld());
        idle(1);
        // After the preparation delay passes, the player that was preparing has been released
        // rather than started.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preparing).getState());
    }
}

/*
 * Runs PlayerTrackInfoService much as PlayerService's timer does on a device. The service is
 * created on the calling thread, and its onHandleIntent polling loop runs on its own thread. The
 * intent carries the stream URL, the status URL and the player's media session token. start sets
 * the running flag, creates the service, shortens its poll interval and starts the loop. stop
 * clears the flag, interrupts the loop, waits for it to end and destroys the service. Calls must
 * pair start with stop so the loop thread does not outlive the test.
 */
package it.gp.radiosound.host;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

import it.gp.radiosound.R;
import it.gp.radiosound.player.PlayerService;
import it.gp.radiosound.player.PlayerTrackInfoService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * PlayerTrackInfoService run as a device runs the IntentService PlayerService's timer starts:
 * created on the main thread, its onHandleIntent (the polling loop) on a worker thread, with the
 * extras PlayerService gives it (the stream and status URLs StartActivity starts the player with,
 * the player's media session token). stop() ends the loop as PlayerService does
 * (setRunning(false)), cuts its pause short and destroys the service.
 */
public final class TrackInfoRunner {

    private final ServiceController<PlayerTrackInfoService> controller;
    private final Thread loop;

    private TrackInfoRunner(ServiceController<PlayerTrackInfoService> controller, Intent intent) {
        this.controller = controller;
        // The loop thread only calls onHandleIntent with the same intent the service was built
        // with; it is started in start, not here.
        loop = new Thread(() -> controller.get().onHandleIntent(intent), "PlayerTrackInfoService");
    }

    /** Starts the service for the player, polling every pollSeconds (the service's default is 5). */
    public static TrackInfoRunner start(PlayerService player, int pollSeconds) {
        Context app = RuntimeEnvironment.getApplication();
        // The token is taken from the player's own session, so metadata the service sets reaches
        // that player's session.
        MediaSessionCompat session = ReflectionHelpers.getField(player, "mediaSession");
        Intent intent = new Intent(app, PlayerTrackInfoService.class)
                .putExtra("PLAYERSITE", app.getString(R.string.stream_url))
                .putExtra("INFOTRACKSITE", app.getString(R.string.stream_info_url))
                .putExtra("SESSIONTOKEN", session.getSessionToken());
        // Set before the loop starts, so the loop begins with the running flag on; stop clears it
        // again.
        PlayerTrackInfoService.setRunning(true);
        TrackInfoRunner runner = new TrackInfoRunner(
                Robolectric.buildService(PlayerTrackInfoService.class, intent).create(), intent);
        // Set after create and before the loop starts, so the loop reads the interval the test
        // picked rather than the service's default.
        ReflectionHelpers.setField(runner.service(), "parseInterval", pollSeconds);
        runner.loop.start();
        return runner;
    }

    public PlayerTrackInfoService service() {
        return controller.get();
    }

    /** Ends the loop and destroys the service (on the calling thread, the main one). */
    public void stop() throws InterruptedException {
        PlayerTrackInfoService.setRunning(false);
        // The interrupt cuts the pause between polls short. The join waits up to 30 s, so the
        // service is normally destroyed only after the loop has returned.
        loop.interrupt();
        loop.join(30000);
        controller.destroy();
    }
}

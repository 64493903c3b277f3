/*
 * Robolectric tests checking that playback in PlayerService is recorded on the Parse installation
 * held by a local ParseBackEnd, and that a matching row in the Covers class reaches the player's
 * metadata. The back end is started once for the class. Each test starts the service through
 * play(), then polls with await, which idles the main looper between checks so results posted back
 * to it get to run. installation() reads the stored installation back from the back end, so
 * assertions see what was saved rather than local state. The cover test also serves a track-info
 * page and an image through StationSites and drives PlayerTrackInfoService by hand.
 */
package it.gp.radiosound.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;

import com.parse.ParseInstallation;

import it.gp.radiosound.R;
import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.host.ParseBackEnd;
import it.gp.radiosound.host.Signing;
import it.gp.radiosound.host.StationSites;
import it.gp.radiosound.scrape.model.Station;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

public class ParseJobsTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void backEnd() throws Exception {
        // Runs once before any test in the class; both tests read and write this same back end.
        ParseBackEnd.start();
    }

    /** Waits (the main looper running) until the condition holds, 20 s at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any sleep, so a condition that already holds returns at
        // once; otherwise the assertion fails when i reaches 200, after 200 sleeps of 100 ms,
        // which is the 20 s limit.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 200);
            Thread.sleep(100);
            // Idling runs whatever other threads posted to the main looper; without it, results
            // delivered through the looper would never land and the condition would not change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private JSONObject installation() {
        try {
            // Until the installation has been saved its object id is null, so an empty JSONObject
            // is returned: has() checks then fail and await keeps polling instead of querying with
            // a null id.
            String id = ParseInstallation.getCurrentInstallation().getObjectId();
            return id == null ? new JSONObject() : ParseBackEnd.get("_Installation", id);
        } catch (Exception e) {
            // Checked exceptions are wrapped so this can be called from a BooleanSupplier lambda.
            throw new AssertionError(e);
        }
    }

    /** The player service started as StartActivity starts it, its stream playing. */
    private ServiceController<PlayerService> play() {
        String stream = app.getString(R.string.stream_url);
        // Duration 600000 ms with a preparation delay of 0 ms, so preparation completes on the
        // first looper idle and the isPlaying assertion below can hold.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(600000, 0));
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class,
                new Intent().putExtra("SITE", stream).putExtra("INFOTRACKSITE", app.getString(R.string.stream_info_url)))
                .create();
        // The stop flag is cleared before the start command is delivered, so a stop request left
        // over from another test does not count.
        controller.get().setStopRequested(false);
        controller.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isPlaying());
        return controller;
    }

    @Test
    public void playbackRecordsStartAndStopOnTheInstallation() throws Exception {
        ServiceController<PlayerService> player = play();
        await(() -> installation().has("startPlay"));
        // The start time is stored as a Parse Date, whose JSON form carries __type "Date".
        assertEquals("Date", installation().getJSONObject("startPlay").getString("__type"));
        player.get().stopPlayback();
        await(() -> installation().has("stopPlay"));
        // Restarting playback must remove stopPlay from the installation; the await below waits
        // for the field to disappear.
        player.get().startPlayback();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> !installation().has("stopPlay"));
        player.destroy();
    }

    @Test
    public void coversOfThisAppGiveTheCoverOfTheTrackOnAir() throws Exception {
        StationSites.start();
        StationSites.serve(app.getString(R.string.stream_info_url) + "7.html",
                "<html><body>1,1,10,100,1,128,THE BAND - NIGHT SONG</body></html>");
        StationSites.serve("http://ftp.wavefm.example/public/power/night.png",
                Files.readAllBytes(Paths.get("../src/main/res/drawable/splash.png")));
        // Emptying the class first keeps rows from earlier runs out of the single-station count
        // asserted below.
        ParseBackEnd.purge("Covers");
        // Only this row matches the app; each decoy below differs from it in one field
        // (certificate or app identifier), so exactly one cover station is expected.
        JSONObject cover = new JSONObject().put("appIdentifier", app.getPackageName()).put("appCertificate", Signing.SHA1)
                .put("title", "Night Song").put("artist", "The Band");
        // Parsing cover.toString() makes an independent copy, so the puts on the decoys leave
        // cover unchanged for its own store at 103.
        ParseBackEnd.store("Covers", new JSONObject(cover.toString()).put("appCertificate", "00:11")
                .put("link", "http://ftp.wavefm.example/power/other-certificate.png"));
        ParseBackEnd.store("Covers", new JSONObject(cover.toString()).put("appIdentifier", "it.other.app")
                .put("link", "http://ftp.wavefm.example/power/other-app.png"));
        // The stored link lacks the /public/ path segment that the asserted icon URL and the
        // served image address have.
        ParseBackEnd.store("Covers", cover.put("link", "http://ftp.wavefm.example/power/night.png"));
        Signing.sign(app);

        ServiceController<PlayerService> player = play();
        // One-element array so the lambda passed to await can hand the found intent out.
        Intent[] started = new Intent[1];
        // getNextStartedService consumes each recorded start, so the intent is kept as soon as it
        // appears.
        await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(PlayerTrackInfoService.class.getName(), started[0].getComponent().getClassName());
        // The track-info service is built from the recorded intent, because Robolectric only
        // records service starts and does not run the service.
        PlayerTrackInfoService tracks = Robolectric.buildService(PlayerTrackInfoService.class, started[0]).create().get();
        await(() -> !tracks.loadingCovers);
        assertEquals(1, tracks.coverStations.size());
        // The cover's title becomes the station name, its artist the description and its link the
        // icon URL.
        Station station = tracks.coverStations.get(0);
        assertEquals("Night Song", station.getName());
        assertEquals("The Band", station.getDescription());
        assertEquals("http://ftp.wavefm.example/public/power/night.png", station.getIconUrl());

        // onHandleIntent keeps polling, so it runs on its own thread; it is interrupted and joined
        // at the end so it does not outlive the test.
        Thread polling = new Thread(() -> tracks.onHandleIntent(started[0]));
        polling.start();
        await(() -> "http://ftp.wavefm.example/public/power/night.png".equals(
                player.get().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)));
        assertEquals("Night Song", player.get().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        player.destroy();
        polling.interrupt();
        polling.join();
    }
}

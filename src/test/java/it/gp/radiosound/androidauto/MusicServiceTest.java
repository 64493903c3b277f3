/*
 * Drives the car media browser from end to end under Robolectric. StationSites serves the
 * catalogue JSON and the podcast pages, and a MediaBrowserCompat connects to a MusicService whose
 * binder is registered with the shadow application. Subscriptions, a media controller and a
 * PlayerService fed by hand then check what is listed and played. Loads finish on other threads,
 * so every wait goes through await(), which polls while idling the main looper.
 * MusicService.provider is static and shared by all tests, so each test starts with a new one.
 */
package it.gp.radiosound.androidauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.media.MediaBrowserServiceCompat;

import it.gp.radiosound.R;
import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.host.StationSites;
import it.gp.radiosound.player.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public class MusicServiceTest extends AppTest {

    /**
     * Base folder of the catalogue; the session test expects relative track sources to be resolved
     * under it.
     */
    private static final String CONFIG = "http://ftp.station.example/app_gpackage/android/config/";
    private static final String PODCASTS = "http://www.station.example/podcast_77c19.html";

    private Application app;
    private ServiceController<MusicService> service;

    @Before
    public void bindableService() throws Exception {
        StationSites.start();
        // Replaced before each test so that a catalogue loaded by an earlier test cannot leak into
        // the next one.
        MusicService.provider = new MusicProvider(); // the catalogue lives as long as the process
        app = RuntimeEnvironment.getApplication();
        createService();
    }

    private void createService() {
        // create() runs onCreate(). The binder from onBind() is then registered, so any
        // bindService for this component, the browser's included, reaches this instance.
        service = Robolectric.buildService(MusicService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    /**
     * Builds one catalogue JSON entry; album, artist, images and numbers are the same for all, so
     * entries differ only in title and source.
     */
    private static String track(String title, String source) {
        return "{\"title\":\"" + title + "\",\"album\":\"A\",\"artist\":\"B\",\"source\":\"" + source
                + "\",\"image\":\"i.png\",\"icon\":\"c.png\",\"trackNumber\":1,\"totalTrackCount\":2,\"duration\":215}";
    }

    private static void serveCatalogue() throws Exception {
        // Three entries: Skipped, Morning Show and Night Mix. The tests expect the first to be
        // left out of every list, so only the last two appear as genres.
        serveCatalogue("," + track("Night Mix", "http://cdn.station.example/night.mp3"));
    }

    private static void serveCatalogue(String third) throws Exception {
        // The third argument is pasted as it stands after the second entry, so it must begin with
        // a comma; an empty string leaves only two entries.
        StationSites.serve(CONFIG + "UnifiedMedia.json", "{\"music\":[" + track("Skipped", "zero.mp3") + ","
                + track("Morning Show", "morning.mp3") + third + "]}");
    }

    /**
     * A listing with two boxes. The tests expect the box headed Interviste to show as the GUESTS
     * genre and the other to show under its own heading.
     */
    private static void servePodcasts() throws Exception {
        StationSites.serve(PODCASTS, "<html><body><table><tr><td>"
                + "<div class=\"boxNews\"><h3>Rock Talk</h3><a onclick=\"open('/p/rock.html')\">Rock one</a></div>"
                + "<div class=\"boxNews\"><h3>Interviste</h3><a onclick=\"open('/p/guest.html')\">Guest Star</a></div>"
                + "</td></tr></table></body></html>");
        // Each episode page is served at the https address built from the onclick path, with one
        // audio source and a relative image.
        for (String name : new String[] {"rock", "guest"}) {
            StationSites.serve("https://www.station.example/p/" + name + ".html", "<html><body><table><tr><td>"
                    + "<audio><source src=\"https://www.station.example/a/" + name + ".mp3\"></audio>"
                    + "<img src=\"/i/" + name + ".jpg\"></td></tr></table></body></html>");
        }
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each time so that
     * posted callbacks run; it fails the test if the condition is still false at the end.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns only once the connection has completed; no root hints are passed.
     */
    private MediaBrowserCompat connect() throws InterruptedException {
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        await(browser::isConnected);
        shadowOf(app).clearStartedServices(); // Robolectric lists the bound service as started
        return browser;
    }

    /**
     * Subscribes, waits for the first onChildrenLoaded, then unsubscribes, so each later call for
     * the same parent asks the service to load again; the retry test relies on this.
     */
    private static List<MediaItem> children(MediaBrowserCompat browser, String parentId) throws InterruptedException {
        List<MediaItem> items = new ArrayList<>();
        AtomicBoolean loaded = new AtomicBoolean();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> children) {
                items.addAll(children);
                loaded.set(true);
            }
        });
        await(loaded::get);
        browser.unsubscribe(parentId);
        return items;
    }

    /**
     * Also asserts that every item carries exactly the given flags, so a genre must be browsable
     * only and a track playable only.
     */
    private static List<String> titles(List<MediaItem> items, int flag) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) {
            assertEquals(flag, item.getFlags());
            titles.add(item.getDescription().getTitle().toString());
        }
        return titles;
    }

    /**
     * The error carries the missing title, so a failure names the item that was not found.
     */
    private static MediaItem named(List<MediaItem> items, String title) {
        for (MediaItem item : items) {
            if (item.getDescription().getTitle().toString().equals(title)) return item;
        }
        throw new AssertionError(title);
    }

    /**
     * Genres are the catalogue titles in order, then the podcast headings, with Interviste shown
     * as GUESTS. The guests genre lists link texts, while Rock Talk lists its single episode under
     * the box heading.
     */
    private static void assertListsTheGenresThenTheirTracks(MediaBrowserCompat browser) throws InterruptedException {
        List<MediaItem> genres = children(browser, browser.getRoot());
        assertEquals(Arrays.asList("Morning Show", "Night Mix", "Rock Talk", "GUESTS"),
                titles(genres, MediaItem.FLAG_BROWSABLE));
        assertEquals(Arrays.asList("Guest Star"),
                titles(children(browser, named(genres, "GUESTS").getMediaId()), MediaItem.FLAG_PLAYABLE));
        assertEquals(Arrays.asList("Rock Talk"),
                titles(children(browser, named(genres, "Rock Talk").getMediaId()), MediaItem.FLAG_PLAYABLE));
    }

    @Test
    public void browserListsTheGenresThenTheirTracksOnceAServiceIsCreatedAgain() throws Exception {
        serveCatalogue();
        servePodcasts();
        MediaBrowserCompat browser = connect();
        assertListsTheGenresThenTheirTracks(browser);
        // The car disconnects; the service ends and a new one starts in the same process.
        browser.disconnect();
        service.destroy();
        // createService() registers the new binder, so the next connect() reaches the new instance
        // and not the destroyed one.
        createService();
        assertListsTheGenresThenTheirTracks(connect());
    }

    /** Hands each command started since the last call to the player, as the device does, and lets it prepare. */
    private static void deliver(PlayerService player) {
        // getNextStartedService() removes each intent it returns, so each command is delivered
        // once; starts of other services are dropped.
        for (Intent command; (command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (PlayerService.class.getName().equals(command.getComponent().getClassName())) {
                player.onStartCommand(command, 0, 1);
            }
        }
        // Idling lets the player finish preparing and start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertPlays(String source, PlayerService player) {
        // siteUrl, the shadow player's data source and the playing state must all match the
        // expected source.
        assertEquals(source, player.siteUrl);
        assertEquals(DataSource.toDataSource(source), shadowOf(player.mediaPlayer).getDataSource());
        assertTrue(player.isPlaying());
    }

    @Test
    public void sessionPlaysEachChosenItemAndSearchHitAndTogglesTheFavourite() throws Exception {
        serveCatalogue();
        servePodcasts();
        String morning = CONFIG + "morning.mp3", guest = "https://www.station.example/a/guest.mp3",
                night = "http://cdn.station.example/night.mp3";
        for (String source : new String[] {morning, guest, night}) {
            // Registers each source with the shadow media player, with the longest duration and no
            // preparation delay, so preparing succeeds at once and playback does not end during
            // the test.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        }
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class).create();
        MediaBrowserCompat browser = connect();
        List<MediaItem> genres = children(browser, browser.getRoot());
        MediaControllerCompat controller = new MediaControllerCompat(app, browser.getSessionToken());

        // The first track of the Morning Show genre; its relative source must be resolved against
        // CONFIG.
        controller.getTransportControls().playFromMediaId(
                children(browser, named(genres, "Morning Show").getMediaId()).get(0).getMediaId(), null);
        // Idling runs the session callback, which is expected to start PlayerService; deliver()
        // then hands that start to the player built above.
        shadowOf(Looper.getMainLooper()).idle();
        deliver(player.get());
        assertPlays(morning, player.get());

        controller.getTransportControls().playFromMediaId(
                children(browser, named(genres, "GUESTS").getMediaId()).get(0).getMediaId(), null);
        shadowOf(Looper.getMainLooper()).idle();
        deliver(player.get());
        assertPlays(guest, player.get());

        // The lower-case search must find Night Mix and play its absolute source unchanged.
        controller.getTransportControls().playFromSearch("night", null);
        shadowOf(Looper.getMainLooper()).idle();
        deliver(player.get());
        assertPlays(night, player.get());
        // After a catalogue item plays, the track info address must equal the app's stream info
        // string resource.
        assertEquals(app.getString(R.string.stream_info_url), player.get().infoTrackSiteUrl);

        // The first custom action of the playback state is used as the favourite toggle; sending
        // it twice must set the favourite and then clear it.
        String action = controller.getPlaybackState().getCustomActions().get(0).getAction();
        // A device hands the session a Bundle (Message.getData()) even for null args.
        controller.getTransportControls().sendCustomAction(action, new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MusicService.provider.isFavorite("Night Mix/Night Mix"));
        controller.getTransportControls().sendCustomAction(action, new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MusicService.provider.isFavorite("Night Mix/Night Mix"));
        // The player was built here rather than bound through a controller, so it is destroyed
        // here.
        player.destroy();
    }

    @Test
    public void catalogueThatCannotBeFetchedIsTriedAgainByALaterPrepare() throws Exception {
        // No catalogue is served yet, so the root is empty and the provider stays uninitialised.
        MediaBrowserCompat browser = connect();
        assertTrue(children(browser, browser.getRoot()).isEmpty());
        assertFalse(MusicService.provider.isInitialized());
        serveCatalogue(""); // Morning Show loads, then the missing third entry fails the load
        // Still empty: the failed load must leave no part of the catalogue behind.
        assertTrue(children(browser, browser.getRoot()).isEmpty());
        serveCatalogue();
        // The third subscribe fetches again and now gets two genres.
        assertEquals(2, children(browser, browser.getRoot()).size());
        assertTrue(MusicService.provider.isInitialized());
        // A genre name gives only that genre's tracks.
        assertEquals(Arrays.asList("Morning Show"), titles(MusicService.provider.getTracks("Morning Show")));
    }

    @Test
    public void parsersCalledAgainReturnOnlyThatPage() throws Exception {
        servePodcasts();
        for (int call = 0; call < 2; call++) {
            // Run twice, so a second call must not add the first call's items again.
            assertEquals(1, PodcastParser.parseEpisodes(PODCASTS).size());
            assertEquals(1, NewsParser.loadNewsItems(PODCASTS).size());
        }
    }

    private static List<String> titles(Iterable<MediaMetadataCompat> tracks) {
        List<String> titles = new ArrayList<>();
        for (MediaMetadataCompat track : tracks) {
            titles.add(track.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        }
        return titles;
    }

    @Test
    public void providerRulesAllGenreUnknownGenreAndCaseInsensitiveSearch() throws Exception {
        serveCatalogue();
        MusicProvider provider = new MusicProvider();
        AtomicBoolean ready = new AtomicBoolean();
        // prepare() reports success through a boolean callback; ready::set records it, and await()
        // needs it to be true.
        provider.prepare(ready::set);
        await(ready::get);
        // The genre all lists every track; an unknown genre gives none.
        assertEquals(Arrays.asList("Morning Show", "Night Mix"), titles(provider.getTracks("all")));
        assertTrue(titles(provider.getTracks("Jazz")).isEmpty());
        // NI matches both titles regardless of case: Morning contains ni, and Night begins with
        // it.
        assertEquals(Arrays.asList("Morning Show", "Night Mix"), titles(provider.searchByTitle("NI")));
    }
}

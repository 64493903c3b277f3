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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public class MusicServiceTest extends AppTest {

    private static final String CONFIG = "http://ftp.station.example/app_gpackage/android/config/";
    private static final String PODCASTS = "http://www.station.example/podcast_77c19.html";

    private Application app;
    private MusicService service;

    @Before
    public void bindableService() throws Exception {
        StationSites.start();
        NewsParser.items.clear();       // the parsers' lists live as long as the process
        PodcastParser.episodes.clear();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    private static String track(String title, String source) {
        return "{\"title\":\"" + title + "\",\"album\":\"A\",\"artist\":\"B\",\"source\":\"" + source
                + "\",\"image\":\"i.png\",\"icon\":\"c.png\",\"trackNumber\":1,\"totalTrackCount\":2,\"duration\":215}";
    }

    private static void serveCatalogue() throws Exception {
        StationSites.serve(CONFIG + "UnifiedMedia.json", "{\"music\":[" + track("Skipped", "zero.mp3") + ","
                + track("Morning Show", "morning.mp3") + "," + track("Night Mix", "http://cdn.station.example/night.mp3") + "]}");
    }

    private static void servePodcasts() throws Exception {
        StationSites.serve(PODCASTS, "<html><body><table><tr><td>"
                + "<div class=\"boxNews\"><h3>Rock Talk</h3><a onclick=\"open('/p/rock.html')\">Rock one</a></div>"
                + "<div class=\"boxNews\"><h3>Interviste</h3><a onclick=\"open('/p/guest.html')\">Guest Star</a></div>"
                + "</td></tr></table></body></html>");
        for (String name : new String[] {"rock", "guest"}) {
            StationSites.serve("https://www.station.example/p/" + name + ".html", "<html><body><table><tr><td>"
                    + "<audio><source src=\"https://www.station.example/a/" + name + ".mp3\"></audio>"
                    + "<img src=\"/i/" + name + ".jpg\"></td></tr></table></body></html>");
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private MediaBrowserCompat connect() throws InterruptedException {
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        await(browser::isConnected);
        shadowOf(app).clearStartedServices(); // Robolectric lists the bound service as started
        return browser;
    }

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

    private static List<String> titles(List<MediaItem> items, int flag) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) {
            assertEquals(flag, item.getFlags());
            titles.add(item.getDescription().getTitle().toString());
        }
        return titles;
    }

    private static MediaItem named(List<MediaItem> items, String title) {
        for (MediaItem item : items) {
            if (item.getDescription().getTitle().toString().equals(title)) return item;
        }
        throw new AssertionError(title);
    }

    @Test
    public void browserListsTheGenresThenTheirTracks() throws Exception {
        serveCatalogue();
        servePodcasts();
        MediaBrowserCompat browser = connect();
        List<MediaItem> genres = children(browser, browser.getRoot());
        assertEquals(Arrays.asList("Morning Show", "Night Mix", "Rock Talk", "GUESTS"),
                titles(genres, MediaItem.FLAG_BROWSABLE));
        assertEquals(Arrays.asList("Guest Star"),
                titles(children(browser, named(genres, "GUESTS").getMediaId()), MediaItem.FLAG_PLAYABLE));
        assertEquals(Arrays.asList("Rock Talk"),
                titles(children(browser, named(genres, "Rock Talk").getMediaId()), MediaItem.FLAG_PLAYABLE));
    }

    private String nextSite() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        assertEquals(app.getString(R.string.stream_info_url), started.getStringExtra("INFOTRACKSITE"));
        return started.getStringExtra("SITE");
    }

    @Test
    public void sessionPlaysAnItemAndASearchHitAndTogglesTheFavourite() throws Exception {
        serveCatalogue();
        servePodcasts();
        MediaBrowserCompat browser = connect();
        List<MediaItem> genres = children(browser, browser.getRoot());
        MediaControllerCompat controller = new MediaControllerCompat(app, browser.getSessionToken());

        MediaItem morning = children(browser, named(genres, "Morning Show").getMediaId()).get(0);
        controller.getTransportControls().playFromMediaId(morning.getMediaId(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CONFIG + "morning.mp3", nextSite());

        MediaItem guest = children(browser, named(genres, "GUESTS").getMediaId()).get(0);
        controller.getTransportControls().playFromMediaId(guest.getMediaId(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.station.example/a/guest.mp3", nextSite());

        controller.getTransportControls().playFromSearch("night", null);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals("http://cdn.station.example/night.mp3", nextSite());

        String action = controller.getPlaybackState().getCustomActions().get(0).getAction();
        // A device hands the session a Bundle (Message.getData()) even for null args.
        controller.getTransportControls().sendCustomAction(action, new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.provider.isFavorite("Night Mix/Night Mix"));
        controller.getTransportControls().sendCustomAction(action, new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.provider.isFavorite("Night Mix/Night Mix"));
    }

    @Test
    public void catalogueThatCannotBeFetchedIsTriedAgainByALaterPrepare() throws Exception {
        MediaBrowserCompat browser = connect();
        assertTrue(children(browser, browser.getRoot()).isEmpty());
        assertFalse(service.provider.isInitialized());
        serveCatalogue();
        assertEquals(2, children(browser, browser.getRoot()).size());
        assertTrue(service.provider.isInitialized());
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
        provider.prepare(ready::set);
        await(ready::get);
        assertEquals(Arrays.asList("Morning Show", "Night Mix"), titles(provider.getTracks("all")));
        assertTrue(titles(provider.getTracks("Jazz")).isEmpty());
        assertEquals(Arrays.asList("Morning Show", "Night Mix"), titles(provider.searchByTitle("NI")));
    }
}

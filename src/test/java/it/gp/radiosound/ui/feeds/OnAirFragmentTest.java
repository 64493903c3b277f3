/*
 * Drives the On Air tab end to end: StationSites and ParseBackEnd serve the station pages and the
 * Discogs data, OnAirTest's song helper sets the title on air, and TrackInfoRunner polls it into
 * PlayerService while StartActivity is bound to that service. A test must serve its pages and set
 * the first song before launch, because polling starts inside launch. The fragment field holds the
 * pager's tab at position 0. Tests then step the main looper with waitFor until the marquee, the
 * images or StartActivity's static token fields reach the expected state. The runner is stopped
 * after every test.
 */
package it.gp.radiosound.ui.feeds;

import static it.gp.radiosound.player.OnAirTest.DISCOGS;
import static it.gp.radiosound.player.OnAirTest.discogs;
import static it.gp.radiosound.player.OnAirTest.png;
import static it.gp.radiosound.player.OnAirTest.song;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import it.gp.radiosound.R;
import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.host.ParseBackEnd;
import it.gp.radiosound.host.StationSites;
import it.gp.radiosound.host.TrackInfoRunner;
import it.gp.radiosound.player.PlayerService;
import it.gp.radiosound.ui.DisPlayWebPageActivity;
import it.gp.radiosound.ui.StartActivity;
import it.gp.radiosound.ui.adapters.SectionsPagerAdapter;
import it.gp.radiosound.ui.adapters.SongsAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The On Air tab of StartActivity, fed by PlayerTrackInfoService through PlayerService. */
public class OnAirFragmentTest extends AppTest {

    /**
     * Base folder of the gallery lists and their images.
     */
    private static final String CONFIG = "http://ftp.station.example/app_gpackage/android/config/";

    private final Application app = RuntimeEnvironment.getApplication();
    private PlayerService player;
    private TrackInfoRunner runner;
    private ActivityController<StartActivity> controller;
    private OnAirFragment fragment;

    @Before
    public void sites() throws Exception {
        StationSites.start();
        ParseBackEnd.start();
        // Static fields of PlayerService and StartActivity are cleared before each test, so no
        // stop request or Discogs token carries over from another test.
        PlayerService.stopRequested = false;
        StartActivity.oAuthService = null;
        StartActivity.accessToken = StartActivity.accessTokenSecret = null;
        ShadowChoreographer.setFrameDelay(Duration.ofSeconds(1)); // fewer frames drawn: quicker
    }

    @After
    public void stop() throws Exception {
        // The runner is null when a test failed before launch ran.
        if (runner != null) runner.stop();
    }

    /** Starts the app as a device does: StartActivity bound to PlayerService, the song poller running. */
    private void launch() {
        player = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), player.onBind(null));
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        // Runs the posted work so the fragment and its view exist before polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        runner = TrackInfoRunner.start(player, 1);
        ViewPager pager = controller.get().findViewById(R.id.pager);
        // Position 0 of the pager is cast to OnAirFragment.
        fragment = (OnAirFragment) ((SectionsPagerAdapter) pager.getAdapter()).getCachedFragment(0);
    }

    /** Runs the main looper, half a second a step, until done (at most 200 steps). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 steps of 500 ms of looper time, each followed by 50 ms of real sleep so the
        // poller and loaders can run, which is about 10 s of wall time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private <T extends View> T view(int id) {
        return fragment.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static Bitmap image(View view) {
        // Returns null for a hidden view or for a drawable that is not a bitmap, so a placeholder
        // counts as no image.
        return view.getVisibility() == View.VISIBLE && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() : null;
    }

    private List<String> lastSongs() {
        SongsAdapter adapter = fragment.lastSongsAdapter;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binds every item into a fresh holder instead of reading laid-out children, so all
            // items are read even when they are off screen.
            SongsAdapter.SongsViewHolder row = adapter.onCreateViewHolder((RecyclerView) view(R.id.last_songs_recyclerview), 0);
            adapter.onBindViewHolder(row, i);
            titles.add(row.title.getText().toString());
        }
        return titles;
    }

    @Test
    public void songOnAirShowsMarqueeCoverLastSongsAndAlbumInfo() throws Exception {
        // Tab-separated lines: the artist, a release whose image is 400x400, and two of its
        // tracks.
        discogs("artist\t1\tThe Band", "release\t10\t1\tNight Songs\t1999\tCD,Album\tLabel\t400x400.png",
                "track\t10\tA1\tNight Song\t3:30", "track\t10\tA2\tDay Song\t4:10");
        song("THE BAND - NIGHT SONG");
        launch();

        waitFor(() -> image(view(R.id.foto)) != null);
        // A width of 400 shows that the cover comes from the release image.
        assertEquals(400, image(view(R.id.foto)).getWidth());
        assertEquals("ON AIR: The Band - Night Song", text(R.id.marquee));
        Notification notification = shadowOf(player).getLastForegroundNotification();
        assertEquals("Night Song", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(View.VISIBLE, view(R.id.buttonInfoAlbum).getVisibility());
        view(R.id.buttonInfoAlbum).performClick();
        // The album text starts with the release name, format and year, then the label, then one
        // tab-indented line per track with its position and duration.
        assertTrue(text(R.id.infoAlbumText).startsWith("[Night Songs, Album - 1999] - Label\n\n\tA1 - Night Song 3:30\n"));

        song("THE BAND - DAY SONG");
        waitFor(() -> text(R.id.marquee).equals("ON AIR: The Band - Day Song"));
        // Songs are listed newest first, and the "RADIO SOUND - Recent Songs" entry comes after
        // them.
        assertEquals(List.of("The Band - Day Song", "The Band - Night Song", "RADIO SOUND - Recent Songs"), lastSongs());

        MediaSessionCompat session = ReflectionHelpers.getField(player, "mediaSession");
        // Sets the metadata directly on the session, bypassing the poller, with the title changed
        // and the album removed.
        session.setMetadata(new MediaMetadataCompat.Builder(player.getMetadata()) // a track with no album
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Live").putString(MediaMetadataCompat.METADATA_KEY_ALBUM, null).build());
        waitFor(() -> text(R.id.marquee).equals("ON AIR: The Band - Live"));
    }

    @Test
    public void galleriesShowFourCamsThenFourStaffWithZoomAndLink() throws Exception {
        // Columns are the image name, caption, second caption line and link, with "-" meaning
        // none; the update notice, the short row and Cam C test which rows get dropped.
        String[] rows = {"a\tCam A\t-\thttp://www.station.example/cam.html", "n\tAGGIORNA LA TUA APP ONDA ESEMPIO!\t-\t-",
            "b\tCam B\tStudio\t-", "x\tshort row", "c\tCam C\t-\t-"};
        StringBuilder cams = new StringBuilder();
        for (String row : rows) {
            cams.append(CONFIG).append("img/").append(row).append('\n');
            // The first character of a row is both the image's name and the letter recorded in
            // shown; cams are 64x48 and the staff image is 48x64.
            StationSites.serve(CONFIG + "img/" + row.charAt(0), png(64, 48));
        }
        StationSites.serve(CONFIG + "GalleryCamV2", cams.toString());
        StationSites.serve(CONFIG + "GalleryStaffV2", CONFIG + "img/s\tAnna\tDj\t-\n");
        StationSites.serve(CONFIG + "img/s", png(48, 64));
        song("JINGLE - WAVE FM"); // the station's own cover link: galleries
        launch();

        // Each new image shown: A, B (the cams, the update notice dropped, none after the short row), S (staff).
        StringBuilder shown = new StringBuilder();
        Bitmap last = null;
        for (int second = 0; second < 300 && !shown.toString().matches(".*S+[AB]"); second++) {
            // The gallery's 20 s steps read the wall clock, which the looper's clock does not move.
            long lastStep = ReflectionHelpers.getField(fragment, "lastUpdateTime");
            // Pulling lastUpdateTime back by 1000 ms each round makes every one-second looper step
            // count as one second of wall time, so a 20 s gallery step takes 20 rounds.
            ReflectionHelpers.setField(fragment, "lastUpdateTime", lastStep - 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
            boolean cam = image(view(R.id.back_cam)) != null;
            Bitmap now = cam ? image(view(R.id.back_cam)) : image(view(R.id.foto));
            // Seeing the same bitmap again means no new image was shown.
            if (now == null || now == last) continue;
            last = now;
            // Reduces a caption to its letter, for example "Cam B\nStudio" to "B", and records the
            // staff image as S.
            shown.append(cam ? text(R.id.camText).replace("Cam ", "").replace("\nStudio", "") : "S");
            if (cam && text(R.id.camText).equals("Cam A")) {
                view(R.id.buttonLinkCam).performClick();
                assertEquals("http://www.station.example/cam.html",
                        shadowOf(controller.get()).getNextStartedActivity().getDataString());
            }
        }
        // The cams alternate A and B four or five times, never showing C, then four staff steps
        // follow, and then the gallery returns to a cam.
        assertTrue(shown.toString(), shown.toString().matches("ABABA?SSSS[AB]"));

        view(R.id.back_cam).performClick();
        assertEquals(View.VISIBLE, view(R.id.zoomfoto_layout).getVisibility());
        // Tapping the cam opens the zoom view on the same bitmap.
        assertEquals(image(view(R.id.back_cam)), image(view(R.id.zoomfoto)));
        view(R.id.buttonCloseZoomAlbum).performClick();
        // Three seconds of looper time let the work posted by the close run before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, view(R.id.zoomfoto_layout).getVisibility());
    }

    @Test
    public void discogsAuthorizationStoresTheAccessTokenUntilTheApiRefusesTheApp() throws Exception {
        // The verifier line makes Discogs expect v-42, the value the callback passes back below.
        discogs("verifier\tv-42", "artist\t1\tThe Band");
        song("THE BAND - ONE");
        launch();
        // Also waits for oAuthService, since the authorization button starts from it.
        waitFor(() -> text(R.id.marquee).equals("ON AIR: The Band - One") && StartActivity.oAuthService != null);
        assertEquals(View.VISIBLE, view(R.id.discogs).getVisibility());

        view(R.id.discogsButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] page = new Intent[1];
        // getNextStartedActivity consumes the intent, so page[0] keeps the first one it returns.
        waitFor(() -> page[0] != null || (page[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);
        assertEquals(DisPlayWebPageActivity.class.getName(), page[0].getComponent().getClassName());
        String url = page[0].getStringExtra("page_url");
        assertTrue(url, url.startsWith(app.getString(R.string.discogs_authorize_url) + "?oauth_token="));

        // The user allows the app: Discogs' page ends on the callback, which the web page hands on.
        DisPlayWebPageActivity web = Robolectric.buildActivity(DisPlayWebPageActivity.class, page[0]).setup().get();
        WebView webView = (WebView) ((FrameLayout) web.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The token is everything after the first '=', which relies on oauth_token being the only
        // query parameter.
        String token = url.substring(url.indexOf('=') + 1);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "radiosoundlive-callback://discogs?oauth_token=" + token + "&oauth_verifier=v-42");
        Intent callback = shadowOf(web).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(),
                app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        // Delivers the callback to the running activity instead of building a new one.
        controller.newIntent(callback);
        waitFor(() -> StartActivity.accessToken != null);
        assertNotNull(StartActivity.accessTokenSecret);

        song("THE BAND - TWO");
        waitFor(() -> text(R.id.marquee).equals("ON AIR: The Band - Two"));
        // Once a token is stored, the Discogs prompt turns INVISIBLE.
        assertEquals(View.INVISIBLE, view(R.id.discogs).getVisibility());

        StationSites.serve(DISCOGS + "data.txt", "artist\t1\tThe Band\n"); // the app's consumer is gone: 401
        song("THE BAND - THREE");
        waitFor(() -> StartActivity.accessToken == null);
        // The refused request clears both the token and its secret.
        assertNull(StartActivity.accessTokenSecret);
    }
}

/*
 * Each tap builds one HashMap row with the keys the adapter reads, binds it in a two-column grid,
 * clicks it and returns whatever activity was started. contentType() then parses the content type
 * of the select_content analytics event from the FirebaseAnalytics log. MP3 links open PlayerMP3,
 * or an outside audio app over http, or else a toast; .html links and post ids become VIEW
 * intents, or load into StartActivity's webView when one is set; other links do nothing. The
 * PlayerMP3 tests serve a generated PNG through StationSites and use ShadowMediaPlayer media info
 * to drive preparation, pause, resume and release.
 */
package it.gp.radiosound.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.gp.radiosound.R;
import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.host.StationSites;
import it.gp.radiosound.player.PlayerService;
import it.gp.radiosound.ui.PlayerMP3;
import it.gp.radiosound.ui.StartActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Row taps of the feed tabs' NewsAdapter inside StartActivity, and PlayerMP3 that an MP3 row opens. */
public class NewsAdapterTest extends AppTest {

    /**
     * The space is percent-encoded here; the http fallback test expects the decoded path under the
     * http scheme.
     */
    private static final String MP3 = "https://ftp.station.example/public/podcast/Intervista%20Nova.mp3";
    private static final String IMAGE = "http://www.station.example/img/nova.png";

    private Application app;
    private StartActivity activity;

    /**
     * StartActivity binds a PlayerService, so a created one is registered first; the activity is
     * the context and host for every tapped row.
     */
    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row built as the feed loaders build them, in an adapter made as the tabs make it. */
    private Intent tap(String link, String pubDate) {
        // The keys match those the feed rows use; comments and description are empty because no
        // routing case depends on them.
        HashMap<String, String> row = new HashMap<>();
        row.put("urlImage", IMAGE);
        row.put("title", "Nova live");
        row.put("link", link);
        row.put("pubDate", pubDate);
        row.put("slash:comments", "");
        row.put("description", "");
        ArrayList<HashMap<String, String>> items = new ArrayList<>(List.of(row));
        NewsAdapter adapter = new NewsAdapter(activity, items, null);
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 2));
        // View type 0 and position 0 hold the only row; the click on rowLayout runs the adapter's
        // routing.
        NewsAdapter.NewsViewHolder holder = adapter.createViewHolder(grid, 0);
        adapter.bindViewHolder(holder, 0);
        holder.rowLayout.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Takes the latest FirebaseAnalytics log entry, which must be select_content for "Nova live",
     * and returns the text after "content_type=", up to " item_id=" if that follows. For example
     * "content_type=APP Music News item_id=Nova live" gives "APP Music News".
     */
    private static String contentType() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        String event = logs.get(logs.size() - 1).msg;
        assertTrue(event, event.startsWith("event select_content") && event.contains("item_id=Nova live"));
        String type = event.substring(event.indexOf("content_type=") + "content_type=".length());
        return type.contains(" item_id=") ? type.substring(0, type.indexOf(" item_id=")) : type;
    }

    /**
     * An 8x6 RGB PNG; its width of 8 identifies it once PlayerMP3 shows it.
     */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void mp3RowPlaysInPlayerMP3WithTitleAndImagePausesResumesAndReleases() throws Exception {
        StationSites.start();
        StationSites.serve(IMAGE, png());
        // 90000 ms long with a 300 ms preparation delay, so playback starts only after the looper
        // is advanced 300 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MP3), new ShadowMediaPlayer.MediaInfo(90000, 300));
        MediaPlayer[] created = new MediaPlayer[1];
        // Captures the MediaPlayer that PlayerMP3 creates, since the screen does not expose it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);

        Intent open = tap(MP3, "");
        assertEquals("APP", contentType());
        assertEquals(PlayerMP3.class.getName(), open.getComponent().getClassName());
        ActivityController<PlayerMP3> controller = Robolectric.buildActivity(PlayerMP3.class, open).setup();
        PlayerMP3 player = controller.get();
        ShadowMediaPlayer shadow = shadowOf(created[0]);
        assertEquals(DataSource.toDataSource(MP3), shadow.getDataSource());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(created[0].isPlaying());
        assertEquals("Nova live", ((TextView) player.findViewById(R.id.mp3_title)).getText().toString());
        ImageView image = player.findViewById(R.id.mp3_image);
        // The image is fetched away from the main thread, so the loop sleeps 25 ms and advances
        // the looper 100 ms, up to 200 times, until a drawable is set.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // The one button toggles between paused ("Play" caption) and playing ("Pausa" caption).
        Button button = player.findViewById(R.id.mp3_play_pause);
        button.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());
        assertEquals("Play", button.getText().toString());
        button.performClick();
        assertTrue(created[0].isPlaying());
        assertEquals("Pausa", button.getText().toString());

        // Destroying the screen must release the player, which leaves it in END.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
    }

    @Test
    public void playerMP3WithoutLinkClosesAndOnAnUnreadableFileSaysSoWithItsButtonOff() {
        // Without a "linkmp3" extra the screen closes at once.
        assertTrue(Robolectric.buildActivity(PlayerMP3.class, new Intent(app, PlayerMP3.class)).setup().get().isFinishing());

        // The registered exception makes setting the data source throw, so the screen stays open
        // with its button off and a toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MP3), new IOException("404"));
        PlayerMP3 player = Robolectric.buildActivity(PlayerMP3.class, new Intent(app, PlayerMP3.class)
                .putExtra("linkmp3", MP3).putExtra("titlemp3", "Nova live")).setup().get();
        assertFalse(player.isFinishing());
        assertFalse(player.findViewById(R.id.mp3_play_pause).isEnabled());
        assertEquals("Impossibile riprodurre il file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void htmlRowOpensThePageOrLoadsItInTheWebViewAndFacebookRowOpensThePost() {
        String page = "http://www.station.example/news/nova-tour.html";
        // An .html link gives a VIEW intent with FLAG_ACTIVITY_CLEAR_TOP, logged as "APP Music
        // News".
        Intent view = tap(page, "12/03");
        assertEquals("APP Music News", contentType());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(page, view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // This marker link makes the adapter take the pubDate as a post id and append it to the
        // post base URL.
        Intent post = tap("FACEBOOK_POST_ID_IN_PUB_DATE", "1234_5678");
        assertEquals("APP Facebook Post", contentType());
        assertEquals(Intent.ACTION_VIEW, post.getAction());
        assertEquals("https://www.facebook.com/1234_5678", post.getDataString());

        // Once StartActivity has a webView, the same taps load into it and start no activity.
        activity.webView = new WebView(activity);
        assertNull(tap(page, "12/03"));
        assertEquals(page, shadowOf(activity.webView).getLastLoadedUrl());
        assertNull(tap("FACEBOOK_POST_ID_IN_PUB_DATE", "1234_5678"));
        assertEquals("https://www.facebook.com/1234_5678", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void linksAreRoutedByMp3ThenHtmlWithTheirQueriesAndTheLastMatchingContentType() {
        assertEquals(PlayerMP3.class.getName(), tap("http://ftp.station.example/public/podcast/a.mp3?dl=1", "")
                .getComponent().getClassName());
        assertEquals("APP", contentType());
        // A link matching both .mp3 and .html opens only PlayerMP3 (no second intent), yet the
        // logged type is the later html one, "APP Music News".
        Intent both = tap("http://www.station.example/play.mp3?from=news.html", "");
        assertEquals(PlayerMP3.class.getName(), both.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("APP Music News", contentType());
        assertEquals("http://www.station.example/news.html?id=7",
                tap("http://www.station.example/news.html?id=7", "").getDataString());
        assertEquals("https://ftp.station.example/public/power/week.html",
                tap("https://ftp.station.example/public/power/week.html", "").getDataString());
        assertEquals("APP Power 40", contentType());
        // ".mp3" that is not at the end or before a query, and .mp4 links, are not routed at all.
        assertNull(tap("http://www.station.example/clip.mp3.txt", ""));
        assertNull(tap("http://www.station.example/video.mp4", ""));
    }

    @Test
    public void withoutPlayerMP3AnMp3GoesToAnAudioAppOverHttpElseAToast() throws Exception {
        // With activity checking on and PlayerMP3 removed, nothing resolves the MP3 link, so only
        // the no-player toast appears.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, PlayerMP3.class));
        assertNull(tap(MP3, ""));
        assertEquals("Non presente sul dispositivo un lettore MP3 disponibile", ShadowToast.getTextOfLatestToast());

        // An outside activity taking VIEW with http and audio/mp3 is registered, so the fallback
        // intent must use http and the decoded path for it to match.
        ComponentName audioApp = new ComponentName("org.example.audio", "org.example.audio.Play");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(audioApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataType("audio/mp3");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(audioApp, filter);
        Intent play = tap(MP3, "");
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/mp3", play.getType());
        assertEquals("http://ftp.station.example/public/podcast/Intervista Nova.mp3", play.getDataString());
    }
}

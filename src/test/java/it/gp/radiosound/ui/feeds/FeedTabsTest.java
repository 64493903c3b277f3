/*
 * Serves fake station pages through StationSites, launches StartActivity with PlayerService bound,
 * and checks the rows that the Podcasts (position 1), Guests (2) and Music News (3) tabs build
 * from those pages. Each test first registers its pages with StationSites.serve and then calls
 * start, which blocks until every tab's loadTask has finished. Only then does the test read the
 * tab's private items list by reflection. The builders table, box, news and servePlayer produce
 * the markup the tabs parse, and png makes real image bytes for the tabs to load. Rows on screen
 * are awaited separately with waitFor, because the RecyclerView lays them out after the data has
 * loaded.
 */
package it.gp.radiosound.ui.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import it.gp.radiosound.R;
import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.host.StationSites;
import it.gp.radiosound.player.PlayerService;
import it.gp.radiosound.ui.StartActivity;
import it.gp.radiosound.ui.adapters.SectionsPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The Podcasts, Guests and Music News tabs of StartActivity, loading the pages a test serves. */
public class FeedTabsTest extends AppTest {

    /**
     * Podcasts and Guests both parse this one page, and boxes are split between the two tabs by
     * their heading.
     */
    private static final String PODCAST_PAGE = "http://www.broadcaster.example/podcast_77c19.html";
    private static final String NEWS_PAGE = "http://www.broadcaster.example/music-news_9c7.html";
    /**
     * Holds the "music" array from which the Podcasts tab takes its config rows.
     */
    private static final String CONFIG = "http://ftp.station.example/app_gpackage/android/config/UnifiedMedia.json";

    @Before
    public void sites() throws Exception {
        // Runs before every test, so the server is up before any serve call in the test body.
        StationSites.start();
    }

    /** Starts the app as StartActivityTest does and waits until the three tabs have loaded. */
    private StartActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // The service must exist and be registered with the shadow application before the activity
        // is built, so that the bind made during setup receives this binder.
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Waits for all three tabs even when a test inspects only one, so no load is still writing
        // items while the assertions read it.
        waitFor(() -> loaded(tab(activity, 1)) && loaded(tab(activity, 2)) && loaded(tab(activity, 3)));
        return activity;
    }

    private static boolean loaded(Fragment tab) {
        // Assumes the tab has already created its task; start polls this only after setup has
        // built the tabs.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(tab, "loadTask");
        return task.getStatus() == AsyncTask.Status.FINISHED;
    }

    private static void waitFor(BooleanSupplier done) {
        // At most 200 rounds, each advancing the looper clock by 50 ms and sleeping 50 ms of real
        // time so that background loads can progress. That is roughly 10 s of wall time before the
        // assertion below fails with "timed out".
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Advancing the clock lets Picasso hand on its decoded images (batched after 200 ms).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static Fragment tab(StartActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Returns the fragment the adapter has already created for that position, without making a
        // new one.
        return ((SectionsPagerAdapter) pager.getAdapter()).getCachedFragment(position);
    }

    private static List<HashMap<String, String>> rows(Fragment tab) {
        // Each row is a map read with the keys "title", "link" and "urlImage".
        return ReflectionHelpers.getField(tab, "items");
    }

    private static List<String> column(Fragment tab, String key) {
        List<String> values = new ArrayList<>();
        // A row lacking the key contributes null, so list equality still catches it.
        for (HashMap<String, String> row : rows(tab)) values.add(row.get(key));
        return values;
    }

    /**
     * Every served page wraps its content in a single table cell.
     */
    private static String table(String content) {
        return "<html><body><table><tr><td>" + content + "</td></tr></table></body></html>";
    }

    /** A box of the podcast page: its heading, a plain link, then one link per name opening /ospiti/<name>.html. */
    private static String box(String heading, String... names) {
        // Every box starts with the plain Archivio link, and the expected lists never contain it,
        // so only the onclick links are shown to become rows.
        StringBuilder box = new StringBuilder("<div class=\"boxNews\"><h3>" + heading
                + "</h3><a href=\"/archivio.html\">Archivio</a>");
        for (String name : names) {
            box.append("<a href=\"#\" onclick=\"apri('/ospiti/").append(name).append(".html')\">").append(name).append("</a>");
        }
        return box.append("</div>").toString();
    }

    /** The page a box links to on the given site: the audio <name>.mp3 and the image /img/<name>.png. */
    private static void servePlayer(String site, String name) throws Exception {
        StationSites.serve(site + "/ospiti/" + name + ".html", table("<audio controls><source src=\""
                + "http://ftp.station.example/public/podcast/" + name + ".mp3\" type=\"audio/mpeg\"/></audio>"
                + "<img src=\"/img/" + name + ".png\"/>"));
    }

    private static String news(int i) {
        return "<div class=\"boxNews\"><div class=\"imgNews\"><a href=\"/news/" + i + ".html\"><img src=\"/img/n" + i
                + ".png\"/></a></div><div class=\"descNews\"><h3><a href=\"/news/" + i + ".html\">Notizia " + i
                + "</a></h3><div><span>12/03</span> Nuovo singolo</div></div></div>";
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PNG is all black, and only its width-to-height ratio matters to wide().
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void podcastsTabShowsTheConfigTrackAndThePodcastBoxes() throws Exception {
        StringBuilder music = new StringBuilder("{\"music\":[");
        for (int i = 0; i < 4; i++) {
            // Builds four entries, Brano 0 to Brano 3, with a comma before every entry except the
            // first.
            music.append(i == 0 ? "" : ",").append("{\"title\":\"Brano ").append(i).append("\",\"album\":\"Album\",")
                    .append("\"artist\":\"Artista\",\"image\":\"http://www.station.example/img/wide.png\",")
                    .append("\"source\":\"http://ftp.station.example/public/podcast/brano").append(i).append(".mp3\"}");
        }
        StationSites.serve(CONFIG, music.append("]}").toString());
        StationSites.serve(PODCAST_PAGE, table(box("Weekend Show", "weekend")));
        servePlayer("https://www.station.example", "weekend");
        // Both images are 40x10, a 4:1 ratio that wide() can tell apart from the placeholder.
        StationSites.serve("http://www.station.example/img/wide.png", png(40, 10));
        StationSites.serve("http://www.station.example/img/weekend.png", png(40, 10));

        Fragment podcasts = tab(start(), 1);

        // The config's third entry (its window is from 2, one entry), then the box titled by its heading.
        assertEquals(List.of("Brano 2", "Weekend Show"), column(podcasts, "title"));
        assertEquals(List.of("http://ftp.station.example/public/podcast/brano2.mp3",
                "http://ftp.station.example/public/podcast/weekend.mp3"), column(podcasts, "link"));
        assertEquals(List.of("http://www.station.example/img/wide.png", "http://www.station.example/img/weekend.png"),
                column(podcasts, "urlImage"));
        RecyclerView grid = podcasts.getView().findViewById(R.id.recyclerView);
        // The rows show the served 4:1 images (the placeholder is 4:3) and the titles.
        waitFor(() -> grid.getChildCount() == 2 && wide(grid.getChildAt(0)) && wide(grid.getChildAt(1)));
        assertEquals("Weekend Show", title(grid, 1));
    }

    private static boolean wide(View row) {
        Drawable image = ((ImageView) row.findViewById(R.id.foto)).getDrawable();
        // A served 40x10 image passes because 40 > 30, while a 4:3 placeholder fails because 4 > 9
        // is false.
        return image != null && image.getIntrinsicWidth() > 3 * image.getIntrinsicHeight();
    }

    private static String title(RecyclerView grid, int row) {
        // Takes the child index as the row position, which holds once all rows are laid out.
        return ((TextView) grid.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void guestsTabShowsTheInterviewBox() throws Exception {
        // A box headed "Interviste" is routed to Guests, so here the Podcasts tab gets only config
        // rows.
        StationSites.serve(PODCAST_PAGE, table(box("Interviste", "Marco", "Giulia")));
        servePlayer("https://www.broadcaster.example", "Marco");
        servePlayer("https://www.broadcaster.example", "Giulia");

        Fragment guests = tab(start(), 2);

        // One row per link of the box, titled by the link.
        assertEquals(List.of("Marco", "Giulia"), column(guests, "title"));
        assertEquals(List.of("http://ftp.station.example/public/podcast/Marco.mp3",
                "http://ftp.station.example/public/podcast/Giulia.mp3"), column(guests, "link"));
        assertEquals(List.of("https://www.broadcaster.example/img/Marco.png",
                "https://www.broadcaster.example/img/Giulia.png"), column(guests, "urlImage"));
        RecyclerView grid = guests.getView().findViewById(R.id.recyclerView);
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals("Giulia", title(grid, 1));
    }

    @Test
    public void musicNewsTabShowsTheNewsAndAdvancesTheProgress() throws Exception {
        StationSites.serve(NEWS_PAGE, table(news(1) + news(2) + news(3)));

        Fragment musicNews = tab(start(), 3);

        assertEquals(List.of("Notizia 1", "Notizia 2", "Notizia 3"), column(musicNews, "title"));
        assertEquals("http://www.station.example/news/2.html", column(musicNews, "link").get(1));
        assertEquals("http://www.station.example/img/n2.png", column(musicNews, "urlImage").get(1));
        // The bar reads 100 once the load has finished.
        assertEquals(100, ((ProgressBar) musicNews.getView().findViewById(R.id.progress_bar)).getProgress());
        RecyclerView grid = musicNews.getView().findViewById(R.id.recyclerView);
        waitFor(() -> grid.getChildCount() == 3);
        assertEquals("Notizia 3", title(grid, 2));
    }

    @Test
    public void musicNewsKeepsOnlyTheFirstRows() throws Exception {
        StringBuilder page = new StringBuilder();
        // Thirty news boxes are served so the tab has more than it keeps.
        for (int i = 1; i <= 30; i++) page.append(news(i));
        StationSites.serve(NEWS_PAGE, table(page.toString()));

        List<String> titles = column(tab(start(), 3), "title");

        // The first 25 boxes are kept in page order, so the last title kept is Notizia 25.
        assertEquals(25, titles.size());
        assertEquals("Notizia 25", titles.get(24));
    }

    @Test
    public void interviewBoxesGoToGuestsAndTheOtherBoxesToPodcasts() throws Exception {
        // Four headings that differ only in case or wording test which ones route to Guests.
        StationSites.serve(PODCAST_PAGE, table(box("Interviste", "Marco") + box("Podcast Weekend", "weekend")
                + box("INTERVISTE", "Giulia") + box("interviste", "estate")));

        StartActivity activity = start();

        // Exactly the two spellings go to Guests; the linked pages are missing (404): rows come all the same.
        assertEquals(List.of("Marco", "Giulia"), column(tab(activity, 2), "title"));
        assertEquals(List.of("Podcast Weekend", "interviste"), column(tab(activity, 1), "title"));
    }

    @Test
    public void emptyViewShowsWhileATabHasNoRows() throws Exception {
        StationSites.serve(PODCAST_PAGE, table(box("Interviste", "Marco")));
        // A boxNews div with no content yields no rows at all.
        StationSites.serve(NEWS_PAGE, table("<div class=\"boxNews\"></div>"));

        StartActivity activity = start();

        View guests = tab(activity, 2).getView();
        // Guests has one row, so its empty layout is hidden; Music News has none, so its empty
        // layout shows and the list is hidden.
        assertEquals(View.GONE, guests.findViewById(R.id.squared_image_layout_empty).getVisibility());
        assertEquals(View.VISIBLE, guests.findViewById(R.id.recyclerView).getVisibility());
        View news = tab(activity, 3).getView();
        assertEquals(View.VISIBLE, news.findViewById(R.id.squared_image_layout_empty).getVisibility());
        assertEquals(View.GONE, news.findViewById(R.id.recyclerView).getVisibility());
    }
}

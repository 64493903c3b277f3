/*
 * Feeds each page parser a page served by StationSites and compares every field returned. Each
 * page holds one small mistake: a missing link, an onclick without quotes, a source without src,
 * or a news link without an image. Loaders that need the running app get a StartActivity whose
 * PlayerService binding is served by a service built here; the others get a plain activity or the
 * application. assertStation compares fields as whole lists, so one mismatch shows them all.
 */
package it.gp.radiosound.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.host.StationSites;
import it.gp.radiosound.player.PlayerService;
import it.gp.radiosound.scrape.model.Station;
import it.gp.radiosound.ui.StartActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The public parser calls, and how each parser takes a page with a harmless mistake. */
public class ParsersTest extends AppTest {

    private Application app;

    @Before
    public void sites() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StationSites.start();
    }

    /** The main screen, as the feed loaders expect it to be running. */
    private StartActivity startActivity() {
        // onBind(null) gives the binder that the activity's bindService call receives through the
        // shadow application.
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Idling runs the connection callbacks, so the activity is bound before a loader uses it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void assertStation(Station station, String logo, String name, String icon, String description,
            String position) {
        // The order is logo, name, icon, description, extra, position; extra is expected to be
        // empty on every page here.
        assertEquals(Arrays.asList(logo, name, icon, description, "", position), Arrays.asList(station.getLogoUrl(),
                station.getName(), station.getIconUrl(), station.getDescription(), station.getExtra(),
                station.getPosition()));
    }

    private static String page(String content) {
        // Each page wraps its content in a Classifiche paragraph and a single table row; content
        // adds its own row breaks with </tr><tr>.
        return "<html><body><p>Classifiche</p><table><tr>" + content + "</tr></table></body></html>";
    }

    @Test
    public void livecamScheduleGivesOneMapPerProgrammaWithItsDay() throws Exception {
        String url = "http://www.station.example/livecam/palinsesto.xml";
        // The schedule includes a tag with child markup (regia), an empty <a/>, a day whose code
        // and name follow its first programma, and a tag whose name holds digits.
        StationSites.serve(url, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<livecam><versione>3</versione>"
                + "<giorno><codice_giorno>1</codice_giorno><nome_giorno>Lunedi</nome_giorno>"
                + "<programma><descrizione>Morning Show</descrizione><da>07:00</da><a>10:00</a>"
                + "<webcam_url>http://cam.station.example/studio.jpg</webcam_url><regia><b>x</b></regia></programma>"
                + "<programma><descrizione>Drive</descrizione><da>17:00</da><a/></programma></giorno>"
                + "<giorno><programma><descrizione>Early</descrizione></programma>"
                + "<codice_giorno>2</codice_giorno><nome_giorno>Martedi</nome_giorno>"
                + "<programma><descrizione>Night</descrizione><webcam_frame_numero_25_153>12</webcam_frame_numero_25_153>"
                + "</programma></giorno></livecam>");

        // A plain activity and null arguments are enough for the schedule.
        List<HashMap<String, String>> items = new GuestsLoader(null, null)
                .load(Robolectric.buildActivity(Activity.class).setup().get(), url);

        // One map per programma over both days: 2 + 2 = 4.
        assertEquals(4, items.size());
        HashMap<String, String> morning = items.get(0);
        assertEquals(Arrays.asList("1", "Lunedi", "Morning Show", "07:00", "10:00", "http://cam.station.example/studio.jpg"),
                Arrays.asList(morning.get("codice_giorno"), morning.get("nome_giorno"), morning.get("descrizione"),
                        morning.get("da"), morning.get("a"), morning.get("webcam_url")));
        // A key exists only for a tag that is present, so a missing tag gives null, not an empty
        // string.
        assertNull(morning.get("webcam_descrizione"));
        // An empty <a/> gives an empty string, unlike a missing tag.
        assertEquals("", items.get(1).get("a"));
        // Day fields read before a programma are copied into each later programma of that day.
        assertEquals("Lunedi", items.get(1).get("nome_giorno"));
        // Early comes before its day's codice_giorno and gets none, and Monday's code is not
        // carried into the next day.
        assertNull(items.get(2).get("codice_giorno"));
        assertEquals("Early", items.get(2).get("descrizione"));
        // The digit-named tag is stored under its full name.
        assertEquals(Arrays.asList("2", "Martedi", "Night", "12"), Arrays.asList(items.get(3).get("codice_giorno"),
                items.get(3).get("nome_giorno"), items.get(3).get("descrizione"),
                items.get(3).get("webcam_frame_numero_25_153")));
    }

    @Test
    public void stationParserReadsEntriesUntilOneLacksItsTitleLink() throws Exception {
        String url = "http://www.wavefm.example/le-nostre-classifiche/power-compilation_32c13.html";
        // Row 2 has no title cell and is kept with empty fields. Row 3's title cell has no link,
        // so reading stops there and row 4 is never reached.
        StationSites.serve(url, page(
                "<td class=\"position\" width=\"40\"><img src=\"/img/up.png?v=1&amp;s=2\"></td><td class=\"position\">1</td>"
                + "<td class=\"text02\"><img src=\"http://ftp.station.example/power/nova.jpg\"></td>"
                + "<td class=\"text02\"><span>Dj Nova &amp; Co</span><a href=\"/s/1\">Blue Sky</a></td></tr><tr>"
                + "<td class=\"position\" width=\"40\"><img src=\"/img/down.png\"></td><td class=\"position\">2</td>"
                + "<td class=\"text02\"><img alt=\"\"></td><td class=\"cover\">-</td></tr><tr>"
                + "<td class=\"position\" width=\"40\"><img src=\"/img/new.png\"></td><td class=\"position\">3</td>"
                + "<td class=\"text02\"><img src=\"/c.jpg\"></td><td class=\"text02\"><span>Lost</span></td></tr><tr>"
                + "<td class=\"position\" width=\"40\"><img src=\"/img/up.png\"></td><td class=\"position\">4</td>"
                + "<td class=\"text02\"><img src=\"/d.jpg\"></td><td class=\"text02\"><span>Late</span><a>Never</a></td>"));
        StationSites.serve("http://www.wavefm.example/empty.html", "<html><body><p>Nessuna classifica</p></body></html>");

        List<Station> stations = new StationParser().loadStations(app, url, "");

        assertEquals(2, stations.size());
        // The relative logo resolves against a fixed station site rather than the page's host, and
        // &amp; is decoded in both the logo query and the description.
        assertStation(stations.get(0), "http://www.station.example/img/up.png?v=1&s=2", "Blue Sky",
                "http://ftp.station.example/power/nova.jpg", "Dj Nova & Co", "1");
        assertStation(stations.get(1), "http://www.station.example/img/down.png", "", "", "", "2");
        // A page without the chart table gives an empty list, not an error.
        assertTrue(new StationParser().loadStations(app, "http://www.wavefm.example/empty.html", "").isEmpty());
    }

    @Test
    public void chartParserReadsPositionsAndPreloadsTheFirstCoverFound() throws Exception {
        String url = "http://www.wavefm.example/top-of-the-year/classifica-del-2015_377c18.html";
        // Row 1 has the artist in a span and the title as the text after it, with a second text02
        // cell that must be ignored; row 2 has only a position.
        StationSites.serve(url, page("<td class=\"position\" width=\"120\">1</td>"
                + "<td class=\"text02\"><span>Dj Nova</span>Blue (Remix)</td><td class=\"text02\">ignored</td></tr><tr>"
                + "<td class=\"position\" width=\"120\">2</td><td class=\"new\">-</td>"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Only this cover name is served, so the first name tried must get 404.
        StationSites.serve("http://ftp.station.example/power/dj_blue.jpg", png.toByteArray());
        String log = System.getProperty("sites.folder") + ".log";
        // The request log is read from its current size on, so only requests made by this load are
        // checked.
        long logged = Files.size(Paths.get(log));

        // Picasso loads covers synchronously, which it refuses on the main thread: the chart is a
        // background job of the track info service.
        List<Station> chart = Executors.newSingleThreadExecutor()
                .submit(() -> new ChartParser().loadChart(app, url, "")).get();

        assertEquals(2, chart.size());
        assertStation(chart.get(0), "", "Blue (Remix)", "", "Dj Nova", "1");
        assertStation(chart.get(1), "", "", "", "", "2");
        List<String> covers = new ArrayList<>();
        byte[] requests = Files.readAllBytes(Paths.get(log));
        for (String line : new String(requests, (int) logged, requests.length - (int) logged).split("\n")) {
            // Each cover request line is reduced to its name and status.
            if (line.contains("/power/")) covers.add(line.replaceAll(".*/power/(\\S+) -> (\\d+).*", "$1 $2"));
        }
        // Two cover names are tried in turn, the first failing, yet both rows keep an empty logo
        // and icon: the preload does not fill these fields.
        assertEquals(Arrays.asList("djblue.jpg 404", "dj_blue.jpg 200"), covers);
        StationSites.serve("http://www.wavefm.example/empty.html", "<html><body>Nessuna classifica</body></html>");
        assertTrue(new ChartParser().loadChart(app, "http://www.wavefm.example/empty.html", "").isEmpty());
    }

    /**
     * One news box: a heading, then a link whose onclick carries the detail path.
     */
    private static final String BOX = "<div class=\"boxNews\"><h3>%s</h3><a href=\"#\" onclick=\"%s\">%s</a></div>";

    private static String detail(String source) {
        // A detail page with a relative cover image and an audio element holding the given source
        // markup.
        return "<html><body><table><tr><td><img src=\"/img/cover.jpg\"><audio controls>" + source
                + "</audio></td></tr></table></body></html>";
    }

    @Test
    public void interviewParserPassesOverAnOnclickWithoutQuoteAndKeepsEmptyAudioWithoutSource() throws Exception {
        StartActivity activity = startActivity();
        String url = "http://www.broadcaster.example/test/podcast.html";
        // Episode 3's onclick has no quotes, so it is skipped; episode 4's detail page is never
        // served.
        StationSites.serve(url, page("<td>" + String.format(BOX, "Nova Weekend", "apri('/p/1')", "Ep 1")
                + String.format(BOX, "Rock Night", "apri('/p/2')", "Ep 2")
                + String.format(BOX, "Jazz", "apri(/p/3)", "Ep 3")
                + String.format(BOX, "Late Show", "apri('/p/4')", "Ep 4") + "</td>"));
        // Detail paths resolve to a fixed https station site, whatever host the listing came from.
        StationSites.serve("https://www.station.example/p/1", detail("<source src=\"https://ftp.station.example/public/podcast/w.mp3\">"));
        StationSites.serve("https://www.station.example/p/2", detail("<source type=\"audio/mpeg\">"));

        List<Station> rows = new InterviewParser(activity, null).parseInterviews(activity, url, "", null);

        assertEquals(3, rows.size());
        // The cover resolves over http although the detail page was https, and the audio source
        // fills the icon field.
        assertStation(rows.get(0), "http://www.station.example/img/cover.jpg", "Nova Weekend",
                "https://ftp.station.example/public/podcast/w.mp3", "", "");
        // A source without src keeps the row and its cover, with an empty audio address.
        assertStation(rows.get(1), "http://www.station.example/img/cover.jpg", "Rock Night", "", "", "");
        // A detail page that cannot be fetched still gives the row, with empty fields.
        assertStation(rows.get(2), "", "Late Show", "", "", "");
    }

    @Test
    public void guestsLoaderPassesOverAnOnclickWithoutQuoteWithEmptyFieldsForAMissingPage() throws Exception {
        StartActivity activity = startActivity();
        String url = "http://www.broadcaster.example/test/guests.html";
        // Five links in one Interviste box: the fourth has an unquoted path and is skipped, and
        // the fifth's page is not served.
        StationSites.serve(url, page("<td><div class=\"boxNews\"><h3>Interviste</h3>"
                + "<a onclick=\"apri('/int/1')\">Ospite Uno</a><a onclick=\"apri('/int/2')\">Ospite Due</a>"
                + "<a onclick=\"apri('/int/3')\">Ospite Tre</a><a onclick=\"apri(/int/4)\">Ospite Quattro</a>"
                + "<a onclick=\"apri('/int/5')\">Ospite Cinque</a></div></td>"));
        // Here detail paths resolve over https on the listing's own host.
        StationSites.serve("https://www.broadcaster.example/int/1", detail("<source src=\"http://ftp.station.example/i/1.mp3\">"));
        StationSites.serve("https://www.broadcaster.example/int/2", detail("<source>"));

        List<Station> guests = new GuestsLoader(activity, null).load(activity, url, "");

        assertEquals(4, guests.size());
        // The cover resolves on the same https host as its detail page.
        assertStation(guests.get(0), "https://www.broadcaster.example/img/cover.jpg", "Ospite Uno",
                "http://ftp.station.example/i/1.mp3", "", "");
        assertStation(guests.get(1), "https://www.broadcaster.example/img/cover.jpg", "Ospite Due", "", "", "");
        assertStation(guests.get(2), "", "Ospite Tre", "", "", "");
        // Ospite Quattro is left out entirely, while an unreachable page still gives a row with an
        // empty logo and icon.
        assertStation(guests.get(3), "", "Ospite Cinque", "", "", "");
    }

    @Test
    public void newsListParserKeepsNewsBeforeAnImageLinkWithoutImageAndNoneWithoutTable() throws Exception {
        StartActivity activity = startActivity();
        String url = "http://www.broadcaster.example/test/news.html";
        // %1$s numbers the item and %2$s fills the image link; the date span is prefixed with 1,
        // so item 1 shows 11/03.
        String news = "<div class=\"imgNews\"><a href=\"/n/%1$s.html\">%2$s</a></div><div class=\"descNews\">"
                + "<div><span>1%1$s/03</span> Notizia &amp; foto</div><h3><a href=\"/n/%1$s.html\">News %1$s</a></h3></div>";
        // Item 3's image link holds text instead of an img. The list stops there, so item 4 is
        // dropped although it has an image.
        StationSites.serve(url, page("<td><div class=\"boxNews\">" + String.format(news, "1", "<img src=\"/i/1.jpg\">")
                + String.format(news, "2", "<img src=\"/i/2.jpg\">") + String.format(news, "3", "senza immagine")
                + String.format(news, "4", "<img src=\"/i/4.jpg\">") + "</div></td>"));
        // A boxNews with no table around it must give an empty list.
        StationSites.serve("http://www.broadcaster.example/test/none.html", "<html><body><div class=\"boxNews\"></div></body></html>");

        List<Station> rows = new NewsListParser(activity, null).loadNews(activity, url, "");

        assertEquals(2, rows.size());
        // Logo and link resolve against a fixed http station site; the description is the span
        // text followed by the rest of its div, with &amp; decoded.
        assertStation(rows.get(0), "http://www.station.example/i/1.jpg", "News 1", "http://www.station.example/n/1.html",
                "11/03 Notizia & foto", "");
        assertEquals("News 2", rows.get(1).getName());
        assertTrue(new NewsListParser(activity, null).loadNews(activity, "http://www.broadcaster.example/test/none.html", "").isEmpty());
    }
}

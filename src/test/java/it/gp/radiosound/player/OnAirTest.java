package it.gp.radiosound.player;

import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseInstallation;

import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.host.ParseBackEnd;
import it.gp.radiosound.host.Signing;
import it.gp.radiosound.host.StationSites;
import it.gp.radiosound.host.TrackInfoRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** PlayerTrackInfoService: the song on air from the stream's status page, and a cover for it. */
public class OnAirTest extends AppTest {

    /**
     * The stream's status site, where the song is read from 7.html and, failing that, from
     * status.xsl.
     */
    public static final String STATUS = "http://stream.station.example:8000/";
    public static final String DISCOGS = "https://api.discogs.com/";
    static final String CHART = "http://www.wavefm.example/le-nostre-classifiche/power-compilation_32c13.html";
    /**
     * The album-art URI the metadata carries when no cover has been found, as the jingle test
     * asserts.
     */
    static final String NO_COVER = "http://www.wavefm.example";

    private PlayerService player;
    private TrackInfoRunner runner;

    @Before
    public void sites() throws Exception {
        StationSites.start();
        ParseBackEnd.start();
        ParseBackEnd.purge("Covers");
        PlayerService.stopRequested = false;
        // A real PlayerService is created so TrackInfoRunner can take its media session and the
        // tests can read its metadata.
        player = Robolectric.buildService(PlayerService.class).create().get();
    }

    @After
    public void stop() throws Exception {
        if (runner != null) runner.stop();
    }

    /** The stream's SHOUTcast status page (7.html) showing the song. */
    public static void song(String song) throws Exception {
        // The song goes after the six comma-separated fields placed before it, with commas inside
        // the song left as they are.
        StationSites.serve(STATUS + "7.html", "<html><body>1,1,5,100,3,128," + song + "</body></html>");
    }

    /** The Discogs stand-in's data, letting the app's consumer in, and the "<w>x<h>.png" images named. */
    public static void discogs(String... lines) throws Exception {
        StringBuilder data = new StringBuilder("consumer\tradiosound-key\tradiosound-secret\n");
        for (String line : lines) {
            data.append(line).append('\n');
            for (String field : line.split("\t")) {
                // A field such as 600x600.png also gets a blank PNG of that size served under
                // DISCOGS images/, so the image URLs in the data resolve.
                Matcher size = Pattern.compile("(\\d+)x(\\d+)\\.png").matcher(field);
                if (size.matches()) {
                    StationSites.serve(DISCOGS + "images/" + field,
                            png(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2))));
                }
            }
        }
        StationSites.serve(DISCOGS + "data.txt", data.toString());
    }

    public static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Runs the main looper, as a device does, until done (at most 20 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 400 rounds with a 50 ms sleep give the 20 s limit. Each round idles the main looper, so
        // calls posted to the session's handler, such as metadata updates, actually run.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private String meta(String key) {
        return player.getMetadata().getString(key);
    }

    /** Waits for the song's metadata with a cover; returns the cover's URL. */
    private String coverOf(String title) throws InterruptedException {
        // The title alone is not enough, because metadata can show the new title with NO_COVER
        // before a cover is found, so the wait also requires a real cover.
        waitFor(() -> title.equals(meta(METADATA_KEY_TITLE)) && !NO_COVER.equals(meta(METADATA_KEY_ALBUM_ART_URI)));
        return meta(METADATA_KEY_ALBUM_ART_URI);
    }

    /** A row of the chart page (StationParser's), its cover served. */
    private static String chartEntry(String artist, String title, String cover) throws Exception {
        StationSites.serve(cover, png(300, 300));
        return "<tr><td class=\"position\" width=\"40\"><img src=\"/up.png\"/></td><td class=\"position\">1</td>"
                + "<td class=\"text02\"><img src=\"" + cover + "\"/></td><td class=\"text02\"><a href=\"#\">" + title
                + "</a><span>" + artist + "</span></td></tr>";
    }

    private static void chart(String... entries) throws Exception {
        StationSites.serve(CHART, "<html><body><table>" + String.join("", entries) + "</table></body></html>");
    }

    @Test
    public void coverComesFromTheChartThenTheParseCoversThenDiscogs() throws Exception {
        // "One" is both on the chart and in Parse Covers, "Two" only in Parse, and "Three" only in
        // Discogs. Each song then shows which source wins.
        chart(chartEntry("The Band", "One", "http://www.wavefm.example/c/one.png"));
        for (String title : new String[] {"One", "Two"}) {
            ParseBackEnd.store("Covers", new JSONObject().put("title", title).put("artist", "The Band")
                    .put("link", "http://ftp.wavefm.example/power/" + title + ".png")
                    .put("appIdentifier", "it.gp.radiosound").put("appCertificate", Signing.SHA1));
        }
        // The stored link has /power/Two.png, but the file is served, and expected, under
        // /public/power/Two.png.
        StationSites.serve("http://ftp.wavefm.example/public/power/Two.png", png(300, 300));
        discogs("artist\t1\tThe Band", "release\t10\t1\tSongs\t1999\tCD,Album\tLabel\t600x600.png",
                "track\t10\t1\tOne\t3:00", "track\t10\t2\tTwo\t3:00", "track\t10\t3\tThree\t3:00");
        song("JINGLE - WAVE FM");
        // The wait lasts until the Parse installation carries the app identifier. Only then is the
        // service started, so its Covers query runs with that installation set up.
        waitFor(() -> ParseInstallation.getCurrentInstallation().get("appIdentifier") != null);
        runner = TrackInfoRunner.start(player, 1);
        // The wait lasts until the chart and Covers lists have loaded, so the first song is looked
        // up with both available.
        waitFor(() -> !runner.service().loadingChart && !runner.service().loadingCovers);

        song("THE BAND - ONE");
        assertEquals("http://www.wavefm.example/c/one.png", coverOf("One"));
        song("THE BAND - TWO");
        assertEquals("http://ftp.wavefm.example/public/power/Two.png", coverOf("Two"));
        // The SHOUTcast page no longer parses: the IceCast one is read.
        StationSites.serve(STATUS + "7.html", "<html><body>off air</body></html>");
        StationSites.serve(STATUS + "status.xsl", "<h3>Mount Point /live</h3><table><tr><td>Current Song:</td>"
                + "<td class=\"streamdata\">THE BAND - THREE</td></tr></table>");
        // Once 7.html no longer parses, the service reads the title from status.xsl, and the cover
        // comes from Discogs.
        assertEquals(DISCOGS + "images/600x600.png", coverOf("Three"));
        assertEquals("The Band", meta(METADATA_KEY_ARTIST));
        // The album is built from the release's fields: title Songs, format CD,Album and year 1999
        // give [Songs, Album - 1999].
        assertEquals("[Songs, Album - 1999]", meta(METADATA_KEY_ALBUM));
    }

    @Test
    public void jinglesAndUnreadableStatusPagesShowTheStationName() throws Exception {
        song("JINGLE - SPOT 12");
        runner = TrackInfoRunner.start(player, 1);
        // For a JINGLE line the title is the rest of the line in title case, and the artist is the
        // station name.
        waitFor(() -> "Spot 12".equals(meta(METADATA_KEY_TITLE)));
        assertEquals("WAVE FM", meta(METADATA_KEY_ARTIST));
        assertEquals(NO_COVER, meta(METADATA_KEY_ALBUM_ART_URI));

        StationSites.serve(STATUS + "7.html", "<html><body>no stream here</body></html>"); // and no status.xsl
        // When neither status page parses, the title becomes empty while the artist stays the
        // station name.
        waitFor(() -> "".equals(meta(METADATA_KEY_TITLE)));
        assertEquals("WAVE FM", meta(METADATA_KEY_ARTIST));
    }

    @Test
    public void onlyAChangedArtistOrTitleIsLookedUpAgain() throws Exception {
        chart(chartEntry("The Band", "Two", "http://www.wavefm.example/c/two.png"),
                chartEntry("Other", "Two", "http://www.wavefm.example/c/other.png"));
        discogs("artist\t1\tThe Band", "release\t10\t1\tSongs\t1999\tCD,Album\tLabel\t600x600.png",
                "track\t10\t1\tOne\t3:00");
        song("THE BAND - ONE");
        runner = TrackInfoRunner.start(player, 1);
        assertEquals(DISCOGS + "images/600x600.png", coverOf("One"));

        // Re-serving the Discogs data with no release lines means a new lookup of One would fail.
        // Waiting 2.5 s with one-second polling lets at least two polls pass, and the unchanged
        // cover shows the same song was not looked up again.
        discogs(); // the same song looked up again would now find no cover
        long until = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(DISCOGS + "images/600x600.png", meta(METADATA_KEY_ALBUM_ART_URI));

        song("THE BAND - TWO");
        assertEquals("http://www.wavefm.example/c/two.png", coverOf("Two"));
        // The title is unchanged but the artist changes, which must trigger a new lookup that
        // picks Other's chart entry rather than The Band's.
        song("OTHER - TWO");
        waitFor(() -> "Other".equals(meta(METADATA_KEY_ARTIST)));
        assertEquals("http://www.wavefm.example/c/other.png", coverOf("Two"));
    }

    @Test
    public void songsAreStillLookedUpAfterTheChartWasNotLoaded() throws Exception {
        song("JINGLE - WAVE FM");
        // With stopRequested set while the service starts, the chart does not load. The flag is
        // cleared once loadingChart is false, and later songs must still be looked up.
        PlayerService.stopRequested = true;
        runner = TrackInfoRunner.start(player, 1);
        waitFor(() -> !runner.service().loadingChart);
        PlayerService.stopRequested = false;
        song("THE BAND - ONE");
        waitFor(() -> "One".equals(meta(METADATA_KEY_TITLE)));
        song("THE BAND - TWO");
        waitFor(() -> "Two".equals(meta(METADATA_KEY_TITLE)));
    }

    @Test
    public void discogsTakesANearlySquareCoverOf550PxElseOf400Px() throws Exception {
        // Big offers 661x600, 450x450 and 540x600, and 540x600 is expected. Small offers 661x600,
        // 380x380 and 440x400, and 440x400 is expected. The wide 661x600 is never taken.
        discogs("artist\t1\tThe Band",
                "release\t10\t1\tBig\t2001\tCD,Album\tLabel\t661x600.png\t450x450.png\t540x600.png",
                "track\t10\t1\tOne\t3:00",
                "release\t11\t1\tSmall\t2002\tCD,Album\tLabel\t661x600.png\t380x380.png\t440x400.png",
                "track\t11\t1\tTwo\t3:00");
        song("THE BAND - ONE");
        runner = TrackInfoRunner.start(player, 1);
        assertEquals(DISCOGS + "images/540x600.png", coverOf("One"));
        song("THE BAND - TWO");
        assertEquals(DISCOGS + "images/440x400.png", coverOf("Two"));
    }

    @Test
    public void aFeaturedArtistInTheTitleIsSearchedAgainWithTheArtist() throws Exception {
        // The release credits artists 1 and 2, and its track title names Other as featured. The
        // lookup is expected to match it with the artist and give that release's cover and album.
        discogs("artist\t1\tThe Band", "artist\t2\tOther",
                "release\t12\t1,2\tDuets\t2003\tSingle\tLabel\t500x500.png", "track\t12\t1\tSong (f. Other)\t3:00");
        song("THE BAND - SONG (F. OTHER)");
        runner = TrackInfoRunner.start(player, 1);
        assertEquals(DISCOGS + "images/500x500.png", coverOf("Song (f. Other)"));
        assertEquals("[Duets, Single - 2003]", meta(METADATA_KEY_ALBUM));
    }
}

package it.gp.radiosound.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;

import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.host.ParseBackEnd;
import it.gp.radiosound.host.Signing;
import it.gp.radiosound.host.StationSites;
import it.gp.radiosound.host.TrackInfoRunner;
import it.gp.radiosound.ui.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

public class OnAirTest extends AppTest {
    private PlayerService player;
    private TrackInfoRunner runner;

    @Before
    public void sites() throws Exception {
        StationSites.start();
        ParseBackEnd.start();
        Application app = RuntimeEnvironment.getApplication();
        Signing.sign(app);
        PlayerService.stopRequested = false;
        player = Robolectric.buildService(PlayerService.class).create().get();
    }

    @After
    public void stop() throws Exception {
        if (runner != null) runner.stop();
    }

    static void song(String text) throws Exception {
        StationSites.serve("http://stream.station.example:8000/7.html", "<html><body>1,1,5,100,3,128," + text + "</body></html>");
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private String meta(String key) {
        return player.getMetadata().getString(key);
    }

    @Test
    public void explore() throws Exception {
        long t0 = System.currentTimeMillis(), n0 = System.nanoTime();
        Thread.sleep(200);
        System.out.println("DBG clock " + (System.currentTimeMillis() - t0) + " nano " + (System.nanoTime() - n0) / 1000000);
        StationSites.serve("https://api.discogs.com/data.txt", "consumer\tradiosound-key\tradiosound-secret\n"
                + "artist\t1\tThe Band\nrelease\t10\t1\tNight Songs\t1999\tCD,Album\tLabel\ta.png\n"
                + "track\t10\tA1\tSong\t3:30\n");
        StationSites.serve("https://api.discogs.com/images/a.png", png(600, 600));
        song("THE BAND - SONG");
        long start = System.nanoTime();
        runner = TrackInfoRunner.start(player, 1);
        waitFor(() -> "Song".equals(meta(MediaMetadataCompat.METADATA_KEY_TITLE)));
        System.out.println("DBG title after " + (System.nanoTime() - start) / 1000000);
        waitFor(() -> meta(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).contains("a.png"));
        System.out.println("DBG cover after " + (System.nanoTime() - start) / 1000000 + " " + meta(MediaMetadataCompat.METADATA_KEY_ALBUM) + " | " + meta(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION)
            + " " + player.getMetadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).getWidth());
    }
}

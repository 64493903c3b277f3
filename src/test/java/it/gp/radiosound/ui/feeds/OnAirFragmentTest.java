package it.gp.radiosound.ui.feeds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import it.gp.radiosound.R;
import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.host.ParseBackEnd;
import it.gp.radiosound.host.Signing;
import it.gp.radiosound.host.StationSites;
import it.gp.radiosound.host.TrackInfoRunner;
import it.gp.radiosound.player.PlayerService;
import it.gp.radiosound.ui.StartActivity;
import it.gp.radiosound.ui.adapters.SectionsPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@org.robolectric.annotation.Config(instrumentedPackages = "it.gp.radiosound.ui.feeds")
public class OnAirFragmentTest extends AppTest {
    private static final String CONFIG = "http://ftp.station.example/app_gpackage/android/config/";
    private PlayerService player;
    private TrackInfoRunner runner;
    private StartActivity activity;
    private View view;

    @Before
    public void start() throws Exception {
        StationSites.start();
        ParseBackEnd.start();
        Application app = RuntimeEnvironment.getApplication();
        Signing.sign(app);
        PlayerService.stopRequested = false;
    }

    private void launch() {
        Application app = RuntimeEnvironment.getApplication();
        player = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), player.onBind(null));
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        runner = TrackInfoRunner.start(player, 1);
        ViewPager pager = activity.findViewById(R.id.pager);
        view = ((SectionsPagerAdapter) pager.getAdapter()).getCachedFragment(0).getView();
    }

    @After
    public void stop() throws Exception {
        if (runner != null) runner.stop();
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private String text(int id) {
        TextView t = view.findViewById(id);
        return ((t.getVisibility() == View.VISIBLE ? "" : "(hidden)") + t.getText()).replace('\n', '/');
    }

    @Test
    public void explore() throws Exception {
        StationSites.serve("http://stream.station.example:8000/7.html", "<html><body>1,1,5,100,3,128,JINGLE - WAVE FM</body></html>");
        StationSites.serve(CONFIG + "GalleryCamV2", "http://ftp.station.example/cam/a.png\tCam A\t-\thttp://www.station.example/a.html\n"
            + "http://ftp.station.example/cam/b.png\tCam B\tsecond\t-\n");
        StationSites.serve(CONFIG + "GalleryStaffV2", "http://ftp.station.example/staff/s.png\tAnna\tDj\t-\n");
        StationSites.serve("http://ftp.station.example/cam/a.png", png(100, 80));
        StationSites.serve("http://ftp.station.example/cam/b.png", png(100, 80));
        StationSites.serve("http://ftp.station.example/staff/s.png", png(80, 100));
        long t0 = System.nanoTime();
        launch();
        waitFor(() -> text(R.id.marquee).contains("WAVE"));
        System.out.println("DBG marquee " + text(R.id.marquee) + " after " + (System.nanoTime() - t0) / 1000000);
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            for (int j = 0; j < 10; j++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); }
            System.out.println("DBG step " + i + " cam=" + text(R.id.camText) + " staff=" + text(R.id.staffText1) + " t=" + (System.nanoTime() - t0) / 1000000);
        }
    }
}

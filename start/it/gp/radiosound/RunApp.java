/*
 * Asserts nothing: it runs the app against local back ends, advances the main looper in step with
 * real time, and reports only through standard output and a PNG. Order matters: the Parse back end
 * starts before the class runs, the sites server and the bindable PlayerService come before
 * StartActivity, and the track info runner starts once the activity exists. After the push
 * broadcast, it calls JobWork.run before reading the posted notifications.
 */
package it.gp.radiosound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.host.JobWork;
import it.gp.radiosound.host.ParseBackEnd;
import it.gp.radiosound.host.StationSites;
import it.gp.radiosound.host.TrackInfoRunner;
import it.gp.radiosound.player.PlayerService;
import it.gp.radiosound.ui.StartActivity;
import it.gp.radiosound.ui.adapters.SectionsPagerAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: serves the sample station sites of stubs/sites and the Parse objects of
 * stubs/parse/data.json, launches StartActivity under Robolectric as a device would (the player
 * service bindable, its track info service polling the stream's status page), lets the tabs load
 * and the song on air show with its cover, prints what the screen shows, writes
 * target/screen.png, then turns notifications on from the drawer and posts a push.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = JobWork.class)
public class RunApp extends AppTest {

    /** Before the app saves its installation. */
    @BeforeClass
    public static void backEnd() throws Exception {
        // Resolved against the working directory, so the run must start from a folder one level
        // below the one holding the data file.
        ParseBackEnd.start(new File("../stubs/parse/data.json").getCanonicalPath());
    }

    @Test
    public void start() throws Exception {
        StationSites.start(new File("../stubs/sites").getCanonicalPath());
        Application app = RuntimeEnvironment.getApplication();
        // Registered as the bind target, so StartActivity's bind to PlayerService receives this
        // instance's binder.
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TrackInfoRunner onAir = TrackInfoRunner.start(service, 5);
        // About 10 s (40 × 250 ms) of both looper time and wall time: idleFor advances the paused
        // main looper, while the sleep gives background threads real time.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(250);
        }
        ViewPager pager = activity.findViewById(R.id.pager);
        SectionsPagerAdapter adapter = (SectionsPagerAdapter) pager.getAdapter();
        // Assumes tab 0's fragment is cached and has a view; otherwise this line throws.
        ImageView cover = adapter.getCachedFragment(0).getView().findViewById(R.id.foto);
        // Up to 60 s more (240 × 250 ms) until the first tab's cover is visible and holds a
        // bitmap; after that the run continues whether or not it loaded.
        for (int i = 0; i < 240 && !(cover.getVisibility() == View.VISIBLE && cover.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(250);
        }
        ListView drawer = activity.findViewById(R.id.drawer_list);
        StringBuilder out = new StringBuilder("Drawer:\n");
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with no view to reuse, so the printed texts
            // come from the adapter's data.
            out.append("  ").append(texts(drawer.getAdapter().getView(i, null, drawer))).append('\n');
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            out.append("Tab ").append(adapter.getPageTitle(i)).append(":\n");
            Fragment fragment = adapter.getCachedFragment(i);
            // Tabs that were never created have no cached fragment or view, so only their title is
            // printed.
            if (fragment != null && fragment.getView() != null) {
                out.append("  ").append(texts(fragment.getView())).append('\n');
            }
        }
        System.out.print(out);

        View screen = activity.getWindow().getDecorView();
        // Sized to the decor view's laid-out size; real pixels depend on the NATIVE graphics mode
        // set on the class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // try-with-resources closes the file even if compress throws; the path is relative to the
        // working directory.
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen: target/screen.png");

        drawer.performItemClick(null, 2, 2);
        // Shaped like a Parse push: the RECEIVE action, limited to this package, with its JSON
        // payload under com.parse.Data; the idle that follows delivers it.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"title\":\"Radio Sound\",\"alert\":\"Stasera la Power 40 in diretta\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        JobWork.run();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        onAir.stop();
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            return text.isEmpty() ? "" : "[" + text + "] ";
        }
        StringBuilder found = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found.toString();
    }
}

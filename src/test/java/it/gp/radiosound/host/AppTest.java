package it.gp.radiosound.host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.parse.Parse;

import it.gp.radiosound.player.PlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * A test of the app on the host as a device runs it: with its media session service, the package
 * signed, and a new process for each test (its statics and Parse, initialized by the application,
 * start again; its timers end).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionService.Session.class, MediaSessionService.Controller.class,
        MediaSessionService.Transport.class})
public abstract class AppTest {

    @Before
    public void newProcess() throws Exception {
        PlayerService.stopRequested = false;
        Signing.sign(RuntimeEnvironment.getApplication());
        // The device creates the manifest's providers before the app's code runs (Picasso's sets up
        // Picasso.get()); Robolectric does not.
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
    }

    @After
    public void endProcess() throws ClassNotFoundException {
        // The process's timer threads end with it (what Timer.cancel does).
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("java.util.TimerThread")) {
                Object queue = ReflectionHelpers.getField(thread, "queue");
                synchronized (queue) {
                    ReflectionHelpers.setField(thread, "newTasksMayBeScheduled", false);
                    ReflectionHelpers.callInstanceMethod(queue, "clear");
                    queue.notify();
                }
            }
        }
        ReflectionHelpers.setStaticField(Parse.class, "eventuallyQueue", null);
        ReflectionHelpers.callStaticMethod(Class.forName("com.parse.ParsePlugins"), "reset");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(
                Class.forName("com.parse.ParseCorePlugins"), "getInstance"), "reset");
    }
}

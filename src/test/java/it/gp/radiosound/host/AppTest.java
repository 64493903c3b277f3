/*
 * Base class for the app's Robolectric tests that makes each test start like a fresh process on a
 * device. Before each test it clears PlayerService's stop flag, signs the package and creates the
 * Picasso content provider. After each test it stops the JDK timer threads still running and
 * clears Parse's static state. Subclasses inherit the media session shadows from the class's
 * @Config, so their sessions and controllers talk to each other.
 */
package it.gp.radiosound.host;

import android.app.Application;
import android.content.ComponentName;

import com.parse.Parse;
import com.squareup.picasso.PicassoProvider;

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
        // The flag is static and outlives a test, so a value set by an earlier test would
        // otherwise carry over.
        PlayerService.stopRequested = false;
        Signing.sign(RuntimeEnvironment.getApplication());
        // The device creates the manifest's providers before the app's code runs; Robolectric does
        // not. Picasso's sets up Picasso.get().
        Application app = RuntimeEnvironment.getApplication();
        // The provider info comes from the app's manifest through the package manager, so the
        // provider is created with the same authority a device would give it.
        Robolectric.buildContentProvider(PicassoProvider.class).create(app.getPackageManager()
                .getProviderInfo(new ComponentName(app, PicassoProvider.class), 0));
    }

    @After
    public void endProcess() throws ClassNotFoundException {
        // The process's timer threads end with it (what Timer.cancel does).
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Timer's thread class is package-private in the JDK, so it is matched by name and its
            // fields are reached through reflection.
            if (thread.getClass().getName().equals("java.util.TimerThread")) {
                Object queue = ReflectionHelpers.getField(thread, "queue");
                // The queue is the lock the timer thread waits on. Setting the flag, clearing the
                // queue and notifying under that lock wakes the thread, which then finds no tasks
                // and no more to come and returns.
                synchronized (queue) {
                    ReflectionHelpers.setField(thread, "newTasksMayBeScheduled", false);
                    ReflectionHelpers.callInstanceMethod(queue, "clear");
                    queue.notify();
                }
            }
        }
        // Parse keeps its queue and plugins in statics. Clearing them lets the next test's
        // application initialize Parse anew rather than reuse this test's instances.
        ReflectionHelpers.setStaticField(Parse.class, "eventuallyQueue", null);
        ReflectionHelpers.callStaticMethod(Class.forName("com.parse.ParsePlugins"), "reset");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(
                Class.forName("com.parse.ParseCorePlugins"), "getInstance"), "reset");
    }
}

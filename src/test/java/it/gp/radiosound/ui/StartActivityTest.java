/*
 * Tests of StartActivity, the main screen. They cover the five tabs and four drawer rows, starting
 * PlayerService with the stream URLs and binding to it, and the local "it.gp.radiosound.exit"
 * broadcast with its PARAMETER values. They also cover the connection error dialog shown when
 * there is no active network, the app state tracked by ApplicationWithParse's lifecycle callbacks,
 * and the drawer rows that flip preferences or open AudioRecordClip. Before each test a created
 * PlayerService is registered for bindService, and start() sets the activity up and idles the main
 * looper so the service connection is delivered before any check.
 */
package it.gp.radiosound.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import it.gp.radiosound.ApplicationWithParse;
import it.gp.radiosound.R;
import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.player.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class StartActivityTest extends AppTest {

    private Application app;
    private PlayerService service;

    /**
     * Runs before every test, so each StartActivity binds to a fresh service instance.
     */
    @Before
    public void bindableService() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
    }

    /**
     * Idling after setup delivers the posted service connection, so serviceBound and playerService
     * are set before the caller checks them.
     */
    private ActivityController<StartActivity> start() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void startShowsTabsAndDrawerAndStartsAndBindsThePlayer() {
        StartActivity activity = start().get();

        ViewPager pager = activity.findViewById(R.id.pager);
        String[] titles = {"ON AIR", "PODCASTS", "GUESTS", "MUSIC NEWS", "POWER 40"};
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        }
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // The drawer has four rows, with "Sound Up" at position 0; rows 1 to 3 are exercised in
        // the tests that follow.
        assertEquals(4, drawer.getAdapter().getCount());
        assertEquals("Sound Up", ((TextView) drawer.getAdapter().getView(0, null, drawer)
                .findViewById(R.id.title)).getText().toString());

        // The started service intent carries the stream and track-info URLs from string resources
        // in the SITE and INFOTRACKSITE extras.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        assertEquals(app.getString(R.string.stream_url), started.getStringExtra("SITE"));
        assertEquals(app.getString(R.string.stream_info_url), started.getStringExtra("INFOTRACKSITE"));
        assertTrue(activity.serviceBound);
        assertSame(service, activity.playerService);
        assertFalse(activity.isDestroyed);
    }

    /**
     * Sends the exit request through LocalBroadcastManager, which delivers it by posting to the
     * main looper, hence the idle.
     */
    private static void exit(StartActivity activity, String parameter) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("it.gp.radiosound.exit").putExtra("PARAMETER", parameter));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exitBroadcastUnbindsOrOnlyStopsTheService() {
        StartActivity activity = start().get();
        // "unbind_stopservice_finish" unbinds, stops the service and finishes;
        // "stopservice_finish" stops and finishes but stays bound; any other value is ignored.
        exit(activity, "unbind_stopservice_finish");
        assertTrue(activity.isFinishing());
        assertFalse(activity.serviceBound);
        assertEquals(PlayerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        StartActivity second = start().get();
        exit(second, "stopservice_finish");
        assertTrue(second.isFinishing());
        assertTrue(second.serviceBound);
        assertNotNull(shadowOf(app).getNextStoppedService());

        StartActivity third = start().get();
        exit(third, "something_else");
        assertFalse(third.isFinishing());
    }

    /** Taps a button of the connection error dialog shown now. */
    private static void tapErrorDialog(StartActivity activity, int button) {
        // The dialog is found by its fragment tag "connection_error", and the idle lets the
        // click's effects, such as a retry, run.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("connection_error");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutNetworkTheErrorDialogRetriesOrCloses() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored when the test lets the retry succeed.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StartActivity activity = start().get();
        assertNull(shadowOf(app).getNextStartedService());

        // Retrying while still offline starts nothing; the second retry finds the tagged dialog
        // again, and once the network is back it starts and binds the service.
        tapErrorDialog(activity, DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        tapErrorDialog(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.serviceBound);

        shadowOf(connectivity).setActiveNetworkInfo(null);
        StartActivity offline = start().get();
        // The negative button closes the screen.
        tapErrorDialog(offline, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(offline.isFinishing());
    }

    @Test
    public void appStateFollowsTheMainScreen() {
        // Robolectric creates a new application for each test, so the state starts at NOTSTARTED
        // and then follows setup, pause plus stop, and destroy.
        ApplicationWithParse.LifecycleCallbacks callbacks = ApplicationWithParse.getInstance().getLifecycleCallbacks();
        assertEquals(ApplicationWithParse.AppState.NOTSTARTED, callbacks.getState());
        ActivityController<StartActivity> controller = start();
        assertEquals(ApplicationWithParse.AppState.STARTED, callbacks.getState());
        controller.pause().stop();
        assertEquals(ApplicationWithParse.AppState.STOPPED, callbacks.getState());
        controller.destroy();
        assertEquals(ApplicationWithParse.AppState.DESTROYED, callbacks.getState());
        assertTrue(controller.get().isDestroyed);
    }

    @Test
    public void drawerRowsToggleTheNotificationAndCookieSettings() {
        StartActivity activity = start().get();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // The rows are clicked with a null view; both preferences read false by default, so one
        // click each turning them true shows that the rows flip them.
        drawer.performItemClick(null, 2, 2);
        drawer.performItemClick(null, 3, 3);
        assertTrue(app.getSharedPreferences("notificationsPreferences", 0).getBoolean("acceptNotifications", false));
        assertTrue(app.getSharedPreferences("cookiesPreferences", 0).getBoolean("acceptCookies", false));
        // Row 1 opens the audio recording screen.
        drawer.performItemClick(null, 1, 1);
        assertEquals(AudioRecordClip.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Drives the wake-up alarm feature end to end under Robolectric: through the preference screen
 * opened from the drawer, through the boot broadcast, through a fired alarm and the service it
 * starts, and through the scheduling call directly. The fields bind every test to the shadowed
 * alarm and notification managers, the audio manager, the "wakeupPreferences" file and the boot
 * receiver's component, which the tests read after each step. at and next compute exact expected
 * trigger times, and assertArmed checks the single armed alarm against its notification 111. fire
 * and assertWokeUp follow the alarm into the service's worker thread and check notification 222,
 * the volume and the analytics log line. activate writes the state the screen leaves behind, so
 * the boot and firing tests start armed without going through the UI.
 */
package it.gp.radiosound.wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import it.gp.radiosound.R;
import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.player.PlayerService;
import it.gp.radiosound.ui.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

public class SoundUpTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    /**
     * Mode 0 is MODE_PRIVATE, and this is the same file the wake-up code is expected to write;
     * every pref_key_wakeup_* assertion reads it here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("wakeupPreferences", 0);
    /**
     * The enabled state of this receiver is checked as a switch: it is enabled while an alarm is
     * on and disabled after deactivation, and boot() reaches it only while it is enabled.
     */
    private final ComponentName bootReceiver = new ComponentName(app, WakeUpSetCancelAlarmReceiver.class);

    /**
     * The main looper is paused, so broadcasts, dialog clicks and posted work take effect only
     * when this drains the queue before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** BOOT_COMPLETED as the system delivers it: to the receivers the package manager resolves, the enabled ones. */
    private void boot() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(boot, 0)) {
            // Each resolved receiver gets its own copy of the intent, addressed by class name, so
            // delivery follows exactly the list the package manager returned.
            app.sendBroadcast(new Intent(boot).setClassName(app, receiver.activityInfo.name));
        }
        // Without idling, the queued broadcasts would not yet have run when the caller asserts.
        idle();
    }

    /**
     * Today plus the given days, at hour:minute with seconds and millis zeroed, in the default
     * time zone; for example at(1, 7, 5) is tomorrow at 07:05:00.000. The zeroing matters because
     * assertArmed compares trigger times to the millisecond.
     */
    private static long at(int days, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_YEAR, days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at.getTimeInMillis();
    }

    /** The time of day's next occurrence. */
    private static long next(int hour, int minute) {
        // At 08:00, next(7, 0) gives tomorrow's 07:00, and at 06:59 it gives today's; because the
        // comparison is strict, a time equal to now counts as today.
        return at(0, hour, minute) < System.currentTimeMillis() ? at(1, hour, minute) : at(0, hour, minute);
    }

    /** The one exact alarm armed, at the given time, and its "SOUND UP" notification. */
    private void assertArmed(long time) {
        // Exactly one alarm, so re-arming after a change of time must replace the earlier alarm,
        // not add a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // RTC_WAKEUP together with allowWhileIdle means wall-clock time that wakes the device even
        // in Doze.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        Notification shown = shadowOf(notifications).getNotification(111);
        assertEquals("SOUND UP", shown.extras.getString(Notification.EXTRA_TITLE));
        // The text is the alarm's actual trigger time in this pattern and the default locale, so
        // the notification must agree with what was scheduled and not just with what was
        // requested.
        assertEquals(new SimpleDateFormat("EEE, d MMM yyyy ' - ' h:mm a").format(alarm.triggerAtTime),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Imposta", shown.actions[0].title);
        assertEquals(WakeUpPreferencesActivity.class.getName(),
                shadowOf(shown.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        // Millisecond equality, so the code under test must zero seconds and millis just as at()
        // does.
        assertEquals(time, alarm.triggerAtTime);
    }

    /**
     * A linear scan with no bounds check: if the key is absent, the call ends in an exception
     * instead of returning a sentinel.
     */
    private static int row(ListView list, String key) {
        int i = 0;
        while (!key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) i++;
        return i;
    }

    private static void click(ListView list, String key) {
        // The row index serves as both position and id; idling afterwards lets the preference's
        // click handling and any posted work finish.
        list.performItemClick(null, row(list, key), row(list, key));
        idle();
    }

    /**
     * Depth-first search that returns the first SeekBar in the view tree, or null when the tree
     * has none.
     */
    private static SeekBar seekBar(View view) {
        if (view instanceof SeekBar) return (SeekBar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SeekBar found = seekBar(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void soundUpScreenFromTheDrawerArmsReschedulesAndCancelsTheAlarm() {
        // The service is created directly and registered as the bind target, so StartActivity's
        // bind to PlayerService receives this instance's binder.
        PlayerService player = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), player.onBind(null));
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        ((ListView) start.findViewById(R.id.drawer_list)).performItemClick(null, 0, 0);
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(WakeUpPreferencesActivity.class.getName(), opened.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(WakeUpPreferencesActivity.class, opened).setup().get().getListView();
        idle();
        Preference time = (Preference) list.getAdapter().getItem(row(list, "pref_key_wakeup_time"));
        // State before any tap: the summary ends in 07:00 and the volume row is disabled while the
        // alarm is off.
        assertTrue(time.getSummary().toString().endsWith(": 07:00"));
        assertFalse(((Preference) list.getAdapter().getItem(row(list, "pref_key_wakeup_volume"))).isEnabled());
        // Called only so that it can fail: it throws if the repeat row is missing.
        row(list, "pref_key_wakeup_repeat");

        click(list, "pref_key_wakeup_activated");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(bootReceiver));
        assertArmed(next(7, 0));

        click(list, "pref_key_wakeup_time");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's content view is expected to be a 24-hour TimePicker on the stored hour;
        // changing only the minute to 5 and confirming must save "07:05", update the summary and
        // leave a single alarm at the next 07:05.
        TimePicker picker = (TimePicker) shadowOf(dialog).getView();
        assertTrue(picker.is24HourView());
        assertEquals(7, (int) picker.getCurrentHour());
        picker.setCurrentMinute(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("07:05", prefs.getString("pref_key_wakeup_time", null));
        assertTrue(time.getSummary().toString().endsWith(": 07:05"));
        assertArmed(next(7, 5));

        // The volume row's view is built through the adapter, as the list would build it, to reach
        // its SeekBar, which starts at 5.
        SeekBar volume = seekBar(list.getAdapter().getView(row(list, "pref_key_wakeup_volume"), null, list));
        assertEquals(5, volume.getProgress());
        // A single right-key press moves the progress from 5 to 6, and the change must both be
        // stored and set the music stream volume.
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(6, prefs.getInt("pref_key_wakeup_volume", -1));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Turning the switch off again must remove the alarm and notification 111 and disable the
        // boot receiver.
        click(list, "pref_key_wakeup_activated");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notifications).getNotification(111));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(bootReceiver));
    }

    /** As the screen leaves it once activated at 07:05, volume 9. */
    private void activate(boolean repeat) {
        // commit writes synchronously, so the values are stored before the receiver reads them;
        // repeat selects between the one-shot test and the repeating test.
        prefs.edit().putBoolean("pref_key_wakeup_activated", true).putBoolean("pref_key_wakeup_repeat", repeat)
                .putString("pref_key_wakeup_time", "07:05").putInt("pref_key_wakeup_volume", 9).commit();
        // Enables the receiver directly, as the activation switch would, so that boot() reaches
        // it.
        app.getPackageManager().setComponentEnabledSetting(bootReceiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Test
    public void bootRearmsTheAlarmOnlyWhileTheReceiverIsEnabled() {
        boot();
        // A boot before activation must arm nothing.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        activate(false);
        boot();
        assertArmed(next(7, 5));
    }

    /** Fires the armed alarm and starts the service its receiver asked for; returns the service's worker. */
    private Thread fire() {
        // Firing sends the alarm's PendingIntent; its receiver must start the service while
        // holding a wake lock, and Robolectric only records that start, so the service is then
        // built from that same intent.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Intent wakeful = shadowOf(app).getNextStartedService();
        assertEquals(WakeUpCheckDayOfWeekAndLaunchActivityService.class.getName(), wakeful.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        WakeUpCheckDayOfWeekAndLaunchActivityService service = Robolectric.buildService(
                WakeUpCheckDayOfWeekAndLaunchActivityService.class, wakeful).create().startCommand(0, 1).get();
        // Reads the private mServiceLooper field by reflection to get the thread the work runs on;
        // renaming or restructuring that field breaks this helper with a reflection error.
        return ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread();
    }

    /** The service woke the listener up and released its wake lock. */
    private void assertWokeUp(String contentType) throws InterruptedException {
        idle();
        // The work runs on the service's own thread, so after idling this polls up to 100 × 50 ms
        // (5 s) for the wake lock to be released before requiring that it is.
        for (int i = 0; i < 100 && ShadowPowerManager.getLatestWakeLock().isHeld(); i++) Thread.sleep(50);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // 9 is the volume written by activate(), so this checks that the stored volume reaches the
        // music stream at wake-up.
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Notification wake = shadowOf(notifications).getNotification(222);
        assertEquals("SOUND UP - Radio Sound", wake.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(StartActivity.class.getName(),
                shadowOf(wake.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // Analytics is observed through its log line, which must list content_type before item_id;
        // contentType shows which path woke the listener.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.equals(
                "event select_content content_type=" + contentType + " item_id=07:05")));
    }

    @Test
    public void oneShotAlarmFiredWithANetworkDeactivatesAndWakesUp() throws InterruptedException {
        activate(false);
        boot();
        fire();
        assertWokeUp("Sound Up");
        // A one-shot alarm that has fired must clear activation, disable the boot receiver, and
        // remove the alarm and notification 111.
        assertFalse(prefs.getBoolean("pref_key_wakeup_activated", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(bootReceiver));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notifications).getNotification(111));
    }

    @Test
    public void repeatingAlarmRearmsForTomorrowAndWithoutANetworkWaitsForOne() throws InterruptedException {
        activate(true);
        boot();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // With no active network, the service is expected to wait instead of waking the listener.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Thread worker = fire();
        // Polls up to 5 s until the worker's stack shows it inside CountDownLatch, that is,
        // blocked; the checks that follow therefore require the re-arm to have happened before
        // that wait.
        for (int i = 0; i < 100 && Arrays.stream(worker.getStackTrace())
                .noneMatch(frame -> frame.getClassName().equals(CountDownLatch.class.getName())); i++) {
            Thread.sleep(50);
        }
        // A repeating alarm re-arms for tomorrow at 07:05 exactly, keeps activation on and does
        // not yet post notification 222.
        assertArmed(at(1, 7, 5));
        assertTrue(prefs.getBoolean("pref_key_wakeup_activated", false));
        assertNull(shadowOf(notifications).getNotification(222));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // This broadcast is not idled here; assertWokeUp idles first, which delivers it and must
        // release the wait, and the distinct content type marks the network-change path.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertWokeUp("Sound Up NetworkChangeReceiver");
    }

    @Test
    public void alarmIsArmedTodayUnlessTheTimeHasPassed() {
        // Times 2 minutes ahead of now and 2 minutes behind, written as HH:mm, so their seconds
        // are dropped.
        for (int minutes : new int[] {2, -2}) {
            Calendar time = Calendar.getInstance();
            time.add(Calendar.MINUTE, minutes);
            prefs.edit().putString("pref_key_wakeup_time", new SimpleDateFormat("HH:mm").format(time.getTime())).commit();
            // On the second pass, peekNextScheduledAlarm would still return the earlier alarm, 2
            // minutes ahead, unless scheduling replaces it.
            WakeUpSetCancelAlarmReceiver.scheduleAlarm(app);
            long ahead = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
            // Worked bounds: now+2 min truncated to the minute lies 60 to 120 s ahead, inside (0,
            // 180 s); now−2 min has passed today, so tomorrow's lies 23 h 57 m to 23 h 58 m ahead,
            // inside (23 h, 24 h).
            assertTrue(ahead + " ms ahead", minutes > 0 ? ahead > 0 && ahead < 180_000
                    : ahead > 23 * 3600_000L && ahead < 24 * 3600_000L);
        }
    }
}

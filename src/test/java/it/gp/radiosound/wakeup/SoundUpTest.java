package it.gp.radiosound.wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import it.gp.radiosound.R;
import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.player.PlayerService;
import it.gp.radiosound.ui.StartActivity;

import org.junit.Before;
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

    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;
    private AudioManager audio;
    private SharedPreferences prefs;
    private final ComponentName bootReceiver = new ComponentName("it.gp.radiosound", WakeUpSetCancelAlarmReceiver.class.getName());

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        notifications = app.getSystemService(NotificationManager.class);
        audio = app.getSystemService(AudioManager.class);
        prefs = app.getSharedPreferences("wakeupPreferences", 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** BOOT_COMPLETED as the system delivers it: to the receivers the package manager resolves, the enabled ones. */
    private void boot() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(boot, 0)) {
            app.sendBroadcast(new Intent(boot).setClassName(app, receiver.activityInfo.name));
        }
        idle();
    }

    /** The time of day's next occurrence after now. */
    private static long next(int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() < System.currentTimeMillis()) {
            at.add(Calendar.DAY_OF_YEAR, 1);
        }
        return at.getTimeInMillis();
    }

    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        return alarm;
    }

    private void assertScheduleNotification(long at) {
        Notification shown = shadowOf(notifications).getNotification(111);
        assertEquals("SOUND UP", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(new SimpleDateFormat("EEE, d MMM yyyy ' - ' h:mm a").format(at),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Imposta", shown.actions[0].title);
        assertEquals(WakeUpPreferencesActivity.class.getName(),
                shadowOf(shown.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
    }

    private static int row(ListView list, String key) {
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                return i;
            }
        }
        throw new AssertionError(key);
    }

    private static void click(ListView list, String key) {
        int position = row(list, key);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void soundUpScreenFromTheDrawerArmsReschedulesAndCancelsTheAlarm() {
        PlayerService player = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), player.onBind(null));
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        ((ListView) start.findViewById(R.id.drawer_list)).performItemClick(null, 0, 0);
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(WakeUpPreferencesActivity.class.getName(), opened.getComponent().getClassName());
        WakeUpPreferencesActivity screen = Robolectric.buildActivity(WakeUpPreferencesActivity.class, opened).setup().get();
        idle();
        ListView list = screen.getListView();
        Preference time = (Preference) list.getAdapter().getItem(row(list, "pref_key_wakeup_time"));
        assertTrue(time.getSummary().toString().endsWith(": 07:00"));
        assertFalse(((Preference) list.getAdapter().getItem(row(list, "pref_key_wakeup_volume"))).isEnabled());
        row(list, "pref_key_wakeup_repeat");

        click(list, "pref_key_wakeup_activated");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(bootReceiver));
        assertEquals(next(7, 0), onlyAlarm().triggerAtTime);
        assertScheduleNotification(next(7, 0));

        click(list, "pref_key_wakeup_time");
        TimePicker picker = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), TimePicker.class);
        assertTrue(picker.is24HourView());
        assertEquals(7, (int) picker.getCurrentHour());
        picker.setCurrentMinute(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("07:05", prefs.getString("pref_key_wakeup_time", null));
        assertTrue(time.getSummary().toString().endsWith(": 07:05"));
        assertEquals(next(7, 5), onlyAlarm().triggerAtTime);
        assertScheduleNotification(next(7, 5));

        int volumeRow = row(list, "pref_key_wakeup_volume");
        SeekBar volume = find(list.getAdapter().getView(volumeRow, null, list), SeekBar.class);
        assertEquals(5, volume.getProgress());
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(volume.getProgress(), prefs.getInt("pref_key_wakeup_volume", -1));
        assertEquals(volume.getProgress(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        click(list, "pref_key_wakeup_activated");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notifications).getNotification(111));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(bootReceiver));
    }

    private void activate(boolean repeat) {
        prefs.edit().putBoolean("pref_key_wakeup_activated", true).putBoolean("pref_key_wakeup_repeat", repeat)
                .putString("pref_key_wakeup_time", "07:05").putInt("pref_key_wakeup_volume", 9).commit();
        app.getPackageManager().setComponentEnabledSetting(bootReceiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Test
    public void bootRearmsTheAlarmOnlyWhileTheReceiverIsEnabled() {
        boot();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        activate(false);
        boot();
        assertEquals(next(7, 5), onlyAlarm().triggerAtTime);
        assertScheduleNotification(next(7, 5));
    }

    /** Fires the armed alarm and runs the service the receiver started, with its wake lock held; returns its worker. */
    private Thread fire() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Intent wakeful = shadowOf(app).getNextStartedService();
        assertEquals(WakeUpCheckDayOfWeekAndLaunchActivityService.class.getName(), wakeful.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        WakeUpCheckDayOfWeekAndLaunchActivityService service = Robolectric.buildService(
                WakeUpCheckDayOfWeekAndLaunchActivityService.class, wakeful).create().startCommand(0, 1).get();
        return ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread();
    }

    private static void finish(Thread worker) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && ShadowPowerManager.getLatestWakeLock().isHeld(); i++) {
            Thread.sleep(50);
        }
        assertFalse("wake lock released when done", ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private void assertWokeUp(String contentType) {
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Notification wake = shadowOf(notifications).getNotification(222);
        assertEquals("SOUND UP - Radio Sound", wake.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(StartActivity.class.getName(),
                shadowOf(wake.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        String id = "item_id=07:05", type = "content_type=" + contentType;
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.equals(
                "event select_content " + id + " " + type) || log.msg.equals("event select_content " + type + " " + id)));
    }

    @Test
    public void oneShotAlarmFiredWithANetworkDeactivatesAndWakesUp() throws InterruptedException {
        activate(false);
        boot();
        finish(fire());
        assertFalse(prefs.getBoolean("pref_key_wakeup_activated", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(bootReceiver));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notifications).getNotification(111));
        assertWokeUp("Sound Up");
    }

    @Test
    public void repeatingAlarmRearmsForTomorrowAndWithoutANetworkWaitsForOne() throws InterruptedException {
        activate(true);
        boot();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Thread worker = fire();
        for (int i = 0; i < 100 && Arrays.stream(worker.getStackTrace()).noneMatch(frame -> frame.getClassName()
                .equals(CountDownLatch.class.getName())); i++) {
            Thread.sleep(50);
        }
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 7);
        tomorrow.set(Calendar.MINUTE, 5);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        assertEquals(tomorrow.getTimeInMillis(), onlyAlarm().triggerAtTime);
        assertScheduleNotification(tomorrow.getTimeInMillis());
        assertTrue(prefs.getBoolean("pref_key_wakeup_activated", false));
        assertNull(shadowOf(notifications).getNotification(222));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        finish(worker);
        assertWokeUp("Sound Up NetworkChangeReceiver");
    }

    @Test
    public void alarmIsArmedTodayUnlessTheTimeHasPassed() {
        for (int minutes : new int[] {2, -2}) {
            Calendar at = Calendar.getInstance();
            at.add(Calendar.MINUTE, minutes);
            prefs.edit().putString("pref_key_wakeup_time", new SimpleDateFormat("HH:mm").format(at.getTime())).commit();
            WakeUpSetCancelAlarmReceiver.scheduleAlarm(app);
            long ahead = onlyAlarm().triggerAtTime - System.currentTimeMillis();
            long hour = 3600_000L;
            assertTrue(ahead + " ms ahead", minutes > 0 ? ahead > 0 && ahead < 180_000 : ahead > 23 * hour && ahead < 24 * hour);
        }
    }
}

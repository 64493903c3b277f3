/*
 * Runs when the wake-up alarm fires: on its worker thread it first reschedules or ends the alarm,
 * then opens the player. With repeat on, the next alarm is set for the same time tomorrow and the
 * status notification refreshed; otherwise the stored activated flag is cleared, the rescheduling
 * receiver disabled and that notification removed. If a network is connected it sets the music
 * volume, posts a full-screen notification that launches StartActivity and logs an analytics
 * event. If not, it registers NetworkChangeReceiver and blocks on a static latch until that
 * receiver does the same launch and releases it, then completes the wakeful intent.
 */
package it.gp.radiosound.wakeup;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.gp.radiosound.R;
import it.gp.radiosound.ui.StartActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

public class WakeUpCheckDayOfWeekAndLaunchActivityService extends IntentService {
	/**
	 * Created fresh for each wait and registered only while onHandleIntent is blocked.
	 */
	private BroadcastReceiver networkReceiver;
	/**
	 * Static so releaseLatch can reach it; holds one count per wait.
	 */
	private static CountDownLatch latch;
	private FirebaseAnalytics analytics;

	public WakeUpCheckDayOfWeekAndLaunchActivityService() {
		super("WakeUpCheckDayOfWeekAndLaunchActivityService");
	}

	/**
	 * Same receiver and request code 0 as WakeUpSetCancelAlarmReceiver uses, so the alarm set here
	 * replaces, and can be cancelled as, that one.
	 */
	private static PendingIntent buildReceiverIntent(Context context) {
		return PendingIntent.getBroadcast(context, 0,new Intent(context, WakeUpCheckDayOfWeekAndLaunchActivityReceiver.class), 0);
	}

	static void releaseLatch() {
		latch.countDown();
	}

	private void showNotification(Context context, Intent intent) {
		// A random request code keeps each notification's PendingIntent separate from earlier
		// ones.
		PendingIntent pi = PendingIntent.getActivity(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context);
		notBuilder.setChannelId("sound_up")
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setContentTitle("SOUND UP - Radio Sound")
				.setSmallIcon(R.drawable.ic_notification)
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setFullScreenIntent(pi, true)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_alarm_on_white_48dp_background));
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 222 keeps this apart from the scheduled-alarm notification, id 111.
		notificationManager.notify(222, notBuilder.build());
	}

	private synchronized void registerNetworkReceiver() {
		final IntentFilter networkIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		networkIntentFilter.addAction("android.net.wifi.STATE_CHANGE");
		registerReceiver(networkReceiver, networkIntentFilter);
	}

	/**
	 * Called from the finally block so the receiver is removed however the wait ends.
	 */
	private synchronized void unregisterNetworkReceiver() {
		unregisterReceiver(networkReceiver);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		analytics = FirebaseAnalytics.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Reset the alarm
		SharedPreferences wakeupsharedsettings = getSharedPreferences("wakeupPreferences", MODE_PRIVATE);
		boolean pref_key_wakeup_repeat = wakeupsharedsettings.getBoolean("pref_key_wakeup_repeat", false);
		// With repeat on, each run schedules the next one itself.
		if (pref_key_wakeup_repeat) {
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Calendar calendar = Calendar.getInstance();
			String time = wakeupsharedsettings.getString("pref_key_wakeup_time", "07:00");
			calendar.set(Calendar.HOUR_OF_DAY, WakeUpTimeDialog.parseHour(time));
			calendar.set(Calendar.MINUTE, WakeUpTimeDialog.parseMinute(time));
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// The alarm is firing now, so the next one is a day later: with "07:00" at 07:00
			// Monday it becomes 07:00 Tuesday.
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			// From API 23 setExactAndAllowWhileIdle still fires in Doze; from 19 setExact is
			// needed for exact timing; before that set is already exact.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), buildReceiverIntent(this));
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), buildReceiverIntent(this));
			} else {
				am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), buildReceiverIntent(this));
			}
			String timeInfo = new SimpleDateFormat("EEE, d MMM yyyy ' - ' h:mm a").format(calendar.getTime());
			WakeUpSetCancelAlarmReceiver.showWakeUpNotification(this, timeInfo);
		} else {
			// One-shot alarm: mark the feature off and disable the receiver that reschedules it.
			SharedPreferences.Editor editor = wakeupsharedsettings.edit();
			editor.putBoolean("pref_key_wakeup_activated", false);
			// commit writes synchronously, which is acceptable on this worker thread.
			editor.commit();
			ComponentName name = new ComponentName(this, WakeUpSetCancelAlarmReceiver.class);
			getPackageManager().setComponentEnabledSetting(name,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			WakeUpSetCancelAlarmReceiver.cancelNotification(this);
		}

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Requires an established connection here, while the receiver also accepts one still
		// connecting.
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

		if (isConnected) {
			Log.i("WakeUpNetwork", "ACTIVITY LAUNCHED");
			// Launch the activity
			AudioManager myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Uses the stored volume, default 5, with no UI flags.
			myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC , wakeupsharedsettings.getInt("pref_key_wakeup_volume", 5), 0);

			Intent activityIntent = new Intent(this, StartActivity.class);
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			showNotification(this, activityIntent);
			Bundle params = new Bundle();
			params.putString("item_id", wakeupsharedsettings.getString("pref_key_wakeup_time", "07:00"));
			params.putString("content_type", "Sound Up");
			analytics.logEvent("select_content", params);
		} else {
			// The receiver's onReceive runs on the main thread, so blocking this worker thread
			// does not stop it from releasing the latch.
			try {
				networkReceiver = new NetworkChangeReceiver();
				// The latch must exist before registering, since a connectivity broadcast may
				// arrive right after registration.
				latch = new CountDownLatch(1);
				registerNetworkReceiver();
				Log.i("WakeUpNetwork", "AWAIT");
				latch.await();
			} catch (InterruptedException e) {
			} finally {
				unregisterNetworkReceiver();
			}
		}

		// Finish the intent
		Log.i("WakeUpService", "Completed service @ " + SystemClock.elapsedRealtime());
		// Releases the wake lock taken by startWakefulService; it comes after the wait so the
		// device stays awake until the player is launched or the wait ends.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Inner, not static, so it uses the service's system services, notification helper and
	 * analytics.
	 */
	public class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Only connectivity changes are handled; the Wi-Fi state action also registered is
			// ignored here.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
				if (isConnected) {
					Log.i("WakeUpNetwork", "CONNECTED AFTER AWAIT");
					// Launch the activity
					Log.i("WakeUpNetwork", "ACTIVITY LAUNCHED AFTER AWAIT");
					SharedPreferences wakeupsharedsettings = getSharedPreferences("wakeupPreferences", MODE_PRIVATE);
					AudioManager myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, wakeupsharedsettings.getInt("pref_key_wakeup_volume", 5), 0);
					Intent activityIntent = new Intent(context, StartActivity.class);
					activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					showNotification(WakeUpCheckDayOfWeekAndLaunchActivityService.this, activityIntent);
					Bundle params = new Bundle();
					params.putString("item_id", wakeupsharedsettings.getString("pref_key_wakeup_time", "07:00"));
					params.putString("content_type", "Sound Up NetworkChangeReceiver");
					analytics.logEvent("select_content", params);
					// Releasing last lets onHandleIntent finish only after the launch is done.
					releaseLatch();
				}
			}
		}
	}
}

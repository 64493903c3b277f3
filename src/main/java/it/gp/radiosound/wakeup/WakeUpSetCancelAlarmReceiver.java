/*
 * Schedules, cancels and announces the single wake-up alarm. scheduleAlarm reads the stored time,
 * picks its next occurrence, sets an exact wake-up alarm aimed at
 * WakeUpCheckDayOfWeekAndLaunchActivityReceiver and returns the time as text, which
 * showWakeUpNotification puts in an ongoing notification. The receiver itself reschedules on any
 * broadcast it gets; the preferences activity enables it only while the feature is on.
 */
package it.gp.radiosound.wakeup;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import it.gp.radiosound.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WakeUpSetCancelAlarmReceiver extends BroadcastReceiver {

	public WakeUpSetCancelAlarmReceiver() {
	}
	
	/**
	 * Builds an equal PendingIntent, which AlarmManager matches to remove the pending alarm.
	 */
	public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarmIntent = createAlarmIntent(context);
		alarmManager.cancel(alarmIntent);
    }
	
	public static void cancelNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 111 is the ongoing notification posted by showWakeUpNotification.
		notificationManager.cancel(111);
    }
    
    private static PendingIntent createAlarmIntent(Context context) {
    	Intent intent = new Intent(context, WakeUpCheckDayOfWeekAndLaunchActivityReceiver.class);
		// Request code 0 and flags 0 match the service's own PendingIntent, so every caller
		// addresses one alarm.
		return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
    
	public static String scheduleAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		SharedPreferences wakeupSharedPreferences = context.getSharedPreferences("wakeupPreferences", Context.MODE_PRIVATE);
		String time = wakeupSharedPreferences.getString("pref_key_wakeup_time", "07:00");
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, WakeUpTimeDialog.parseHour(time));
		calendar.set(Calendar.MINUTE, WakeUpTimeDialog.parseMinute(time));
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		// Moves to tomorrow only if today's time has passed: with "07:00" at 08:15 the alarm is
		// tomorrow 07:00, at 06:30 it is today 07:00.
		if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}

		// Same API split as the service: allowed while idle from 23, exact from 19, plain set
		// before.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), createAlarmIntent(context));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), createAlarmIntent(context));
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), createAlarmIntent(context));
		}

		// The returned text becomes the notification body: weekday, date and 12-hour time.
		return new SimpleDateFormat("EEE, d MMM yyyy ' - ' h:mm a").format(calendar.getTime());
	}

	public static void showWakeUpNotification(Context context, String timeInfo) {
		// Notification settings data
		Intent notificationIntent = new Intent(context, WakeUpPreferencesActivity.class);
		NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context);
		notBuilder.setChannelId("sound_up")
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0))
				.setTicker("SOUND UP")
				.setSmallIcon(R.drawable.ic_alarm_on_white_24dp)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_alarm_on_white_48dp_background))
				.setContentTitle("SOUND UP")
				.setContentText(timeInfo)
				.addAction(R.drawable.ic_menu_preferences, "Imposta", PendingIntent.getActivity(context, 0, notificationIntent, 0));

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(111, notBuilder.build());

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String timeInfo = WakeUpSetCancelAlarmReceiver.scheduleAlarm(context);
		WakeUpSetCancelAlarmReceiver.showWakeUpNotification(context, timeInfo);
	}
}

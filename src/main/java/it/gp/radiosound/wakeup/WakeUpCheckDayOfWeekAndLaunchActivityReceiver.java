/*
 * Starts the wake-up service under a wake lock when the alarm broadcast arrives; the service
 * releases the lock when it finishes.
 */
package it.gp.radiosound.wakeup;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class WakeUpCheckDayOfWeekAndLaunchActivityReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Start the service.
		WakefulBroadcastReceiver.startWakefulService(context, new Intent(context, WakeUpCheckDayOfWeekAndLaunchActivityService.class));
	}
}

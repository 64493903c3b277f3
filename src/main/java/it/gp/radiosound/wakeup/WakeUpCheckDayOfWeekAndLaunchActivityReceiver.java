package it.gp.radiosound.wakeup;

import android.content.Context;
import android.content.Intent;

import b.p.a.a;

/**
 * Fired by the wake-up alarm. It only hands off to WakeUpCheckDayOfWeekAndLaunchActivityService.
 */
public class WakeUpCheckDayOfWeekAndLaunchActivityReceiver extends a {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Start the service.
		a.c(context, new Intent(context, WakeUpCheckDayOfWeekAndLaunchActivityService.class));
	}
}

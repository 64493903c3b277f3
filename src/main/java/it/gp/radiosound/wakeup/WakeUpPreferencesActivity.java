/*
 * Shows the wake-up settings stored in the "wakeupPreferences" file that the alarm service and
 * receivers also read, and turns each stored change into alarm actions. Widget listeners only
 * adjust the screen: the switch enables the volume slider and the time summary is refreshed. The
 * shared-preference listener, active between onResume and onPause, enables or disables the
 * rescheduling receiver, cancels or sets the alarm and its notification, and applies the volume.
 */
package it.gp.radiosound.wakeup;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.cgollner.unclouded.preferences.SwitchPreferenceCompat;
import com.pavelsikun.seekbarpreference.SeekBarPreference;

import it.gp.radiosound.R;

public class WakeUpPreferencesActivity extends PreferenceActivity {
	SharedPreferences prefs = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceManager prefman = getPreferenceManager();
		// Name and mode must be set before getSharedPreferences and before inflating, so both use
		// the same file as the alarm code.
		prefman.setSharedPreferencesName("wakeupPreferences");
		prefman.setSharedPreferencesMode(Context.MODE_PRIVATE);
    	prefs = prefman.getSharedPreferences();
		PreferenceManager.setDefaultValues(this, R.xml.wakeup_settings, false);
		addPreferencesFromResource(R.xml.wakeup_settings);
		
		SwitchPreferenceCompat pref = (SwitchPreferenceCompat) findPreference("pref_key_wakeup_activated");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SeekBarPreference pref_volume = (SeekBarPreference) findPreference("pref_key_wakeup_volume");
				// newValue is the switch's new state, so the slider follows it before it is
				// stored.
				pref_volume.setEnabled((Boolean) newValue);
				return true;
			}
		});

		final WakeUpTimeDialog wt = (WakeUpTimeDialog) findPreference("pref_key_wakeup_time");
		wt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the "HH:mm" string WakeUpTimeDialog passes; returning true lets it
				// be persisted.
				preference.setSummary("Imposta l'orario \nImpostazione attuale: " + newValue);
				return true;
			}
		});

		SeekBarPreference pref_volume = (SeekBarPreference) findPreference("pref_key_wakeup_volume");
		pref_volume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;
			}
		});
	}
	
	SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
			// The receiver component is enabled only while the feature is on; turning it off
			// cancels the alarm and notification and stops here.
			if ("pref_key_wakeup_activated".equals(key)) {
				boolean activated = pref.getBoolean(key, false);
				int status = activated ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
				ComponentName receiver = new ComponentName(WakeUpPreferencesActivity.this, WakeUpSetCancelAlarmReceiver.class);
				WakeUpPreferencesActivity.this.getPackageManager().setComponentEnabledSetting(receiver, status, PackageManager.DONT_KILL_APP);
				if (activated == false) {
					WakeUpSetCancelAlarmReceiver.cancelAlarm(WakeUpPreferencesActivity.this);
					WakeUpSetCancelAlarmReceiver.cancelNotification(WakeUpPreferencesActivity.this);
					return;
				}
			} else if ("pref_key_wakeup_time".equals(key)) {
				// The old alarm is cancelled, then the shared tail schedules one at the new time.
				WakeUpSetCancelAlarmReceiver.cancelAlarm(WakeUpPreferencesActivity.this);
				WakeUpSetCancelAlarmReceiver.cancelNotification(WakeUpPreferencesActivity.this);
			} else if ("pref_key_wakeup_volume".equals(key)) {
				int volume = pref.getInt(key, 5);
				AudioManager myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Applied immediately; volume changes do not reschedule the alarm.
				myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC , volume, 0);
				return;
			} else {
				return;
			}
			// Reached when the feature is turned on or the time changes; schedules the next alarm
			// and shows its time in the notification.
			String timeInfo = WakeUpSetCancelAlarmReceiver.scheduleAlarm(WakeUpPreferencesActivity.this);
			WakeUpSetCancelAlarmReceiver.showWakeUpNotification(WakeUpPreferencesActivity.this, timeInfo);
		}
	};

	@Override
	public void onPause() {
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while visible, so changes made while paused are not handled here.
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}
}

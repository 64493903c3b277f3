/*
 * A preference that edits an "HH:mm" time string through a 24-hour TimePicker dialog. The hour and
 * minute fields are filled from the stored or default value and copied into the picker each time
 * the dialog opens; on confirm the picked time is formatted, offered to the change listener and,
 * if accepted, stored. The alarm code also uses the static parsers.
 */
package it.gp.radiosound.wakeup;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class WakeUpTimeDialog extends DialogPreference {
	private TimePicker picker = null;
	private int hour = 0;
	private int minute = 0;

	/**
	 * Expects "H:mm" or "HH:mm": "07:30" gives 7; a non-number before the colon throws
	 * NumberFormatException.
	 */
	public static int parseHour(String timeString){
		String[] timeParts = timeString.split(":");
		return Integer.parseInt(timeParts[0]);
	}
	public static int parseMinute(String timeString){
		String[] timeParts = timeString.split(":");
		return Integer.parseInt(timeParts[1]);
	}
	
	public WakeUpTimeDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText("Imposta");
  	  	setNegativeButtonText("Annulla");
	}
	
	@Override
	public CharSequence getSummary() {
		// The summary text serves as a format pattern filled with the stored time, default
		// "07:00".
		return String.format((String) super.getSummary(), getPersistedString("07:00"));
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// hour and minute come from onSetInitialValue or from the last accepted dialog.
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		return(picker);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// Zero-padded so the parsers read it back: 7 and 5 become "07:05".
			String time = String.format("%02d", picker.getCurrentHour()) + ":" + String.format("%02d", picker.getCurrentMinute());

			// The time is kept and persisted only if the change listener accepts it.
			if (callChangeListener(time)) {
				hour = picker.getCurrentHour();
				minute = picker.getCurrentMinute();
				persistString(time);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String time=null;

		// Restores the stored time, falling back to the default or "07:00"; otherwise uses the
		// default directly.
		if (restoreValue) {
			if (defaultValue == null) {
				time = getPersistedString("07:00");
			} else {
				time = getPersistedString(defaultValue.toString());
			}
		} else {
			time = defaultValue.toString();
		}
			
		hour = parseHour(time);
		minute = parseMinute(time);
	}
}

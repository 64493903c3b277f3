// Stand-in for the MaterialSeekBarPreference library (com.pavelsikun.seekbarpreference), which is
// not served: a preference holding an int that is set with a SeekBar (android:max, default 100).
package com.pavelsikun.seekbarpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String SEEKBAR_TAG = "seekbar";
    private static final String VALUE_TAG = "seekbar_value";

    private int max = 100;
    private int value;

    public SeekBarPreference(Context context) {
        super(context);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        max = attrs.getAttributeIntValue(ANDROID_NS, "max", max);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        max = attrs.getAttributeIntValue(ANDROID_NS, "max", max);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            value = getPersistedInt(value);
        } else {
            value = defaultValue instanceof Integer ? (Integer) defaultValue : 0;
            persistInt(value);
        }
    }

    /** The standard title/summary row with a SeekBar and its value beneath. */
    @Override
    protected View onCreateView(ViewGroup parent) {
        Context context = getContext();
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(super.onCreateView(parent));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        SeekBar seekBar = new SeekBar(context);
        seekBar.setTag(SEEKBAR_TAG);
        row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView valueText = new TextView(context);
        valueText.setTag(VALUE_TAG);
        row.addView(valueText);
        column.addView(row);
        return column;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewWithTag(SEEKBAR_TAG);
        final TextView valueText = (TextView) view.findViewWithTag(VALUE_TAG);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(max);
        seekBar.setProgress(value);
        valueText.setText(String.valueOf(value));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser || progress == value) {
                    return;
                }
                if (callChangeListener(progress)) {
                    value = progress;
                    persistInt(progress);
                } else {
                    bar.setProgress(value);
                }
                valueText.setText(String.valueOf(value));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }
}

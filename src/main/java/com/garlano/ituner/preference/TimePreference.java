/*
 * Keeps a 24-hour time as "HH:mm" text in mTime. The value is set from the stored or default value
 * at start and loaded into a 24-hour TimePicker when the dialog binds. It is written back and
 * persisted on OK if the change listener agrees. The static getHour and getMinute parse the same
 * text for other callers.
 */
package com.garlano.ituner.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * Dialog preference that picks a time of day and stores it as "HH:mm".
 */
public class TimePreference extends DialogPreference {
    private static final String DEFAULT_TIME = "00:00";

    private String mTime = DEFAULT_TIME;
    private TimePicker mPicker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The hour of an "HH:mm" text, or -1 when it does not parse.
     */
    public static int getHour(String time) {
        return getPart(time, 0);
    }

    /**
     * The minute of an "HH:mm" text, or -1 when it does not parse.
     */
    public static int getMinute(String time) {
        return getPart(time, 1);
    }

    private static int getPart(String time, int index) {
        try {
            String[] pieces = time.split(":");
            // Only text with exactly one colon parses. For example, "7:05" gives 7 and 5, while
            // "7", "12:" and "1:2:3" give -1. A non-number or a null time throws, and the catch
            // turns that into -1.
            return pieces.length == 2 ? Integer.parseInt(pieces[index]) : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    @Override
    protected View onCreateDialogView() {
        mPicker = new TimePicker(getContext());
        mPicker.setIs24HourView(true);
        return mPicker;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // Unparseable text falls back to 0 instead of passing -1 to the picker.
        mPicker.setCurrentHour(Math.max(getHour(mTime), 0));
        mPicker.setCurrentMinute(Math.max(getMinute(mTime), 0));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            mPicker.clearFocus();
            // Locale.US keeps ASCII digits, and %02d pads each part, so 9 and 5 become "09:05".
            String time = String.format(Locale.US, "%02d:%02d", mPicker.getCurrentHour(), mPicker.getCurrentMinute());
            if (callChangeListener(time)) {
                // mTime changes only when the listener accepts, so a rejected pick leaves the next
                // dialog showing the old time.
                mTime = time;
                persistString(time);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            mTime = getPersistedString(DEFAULT_TIME);
        } else {
            // A missing XML default falls back to "00:00". The value is persisted right away so
            // that later reads of the preference find it.
            mTime = defaultValue != null ? defaultValue.toString() : DEFAULT_TIME;
            persistString(mTime);
        }
    }
}

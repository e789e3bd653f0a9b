/*
 * Shows a NumberPicker from 0 to 120 in the preference dialog, starting at the value held in
 * mValue. On OK it stores the picked number as an int if the change listener accepts it. Every
 * setValue updates mValue and persists the value at once.
 */
package com.garlano.ituner.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Dialog preference that picks a whole number of minutes (0 is off) and stores it as an int.
 */
public class NumberPickerPreference extends DialogPreference {
    private static final int MAX_VALUE = 120;

    private int mValue;
    private NumberPicker mPicker;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        mPicker = new NumberPicker(getContext());
        mPicker.setMinValue(0);
        mPicker.setMaxValue(MAX_VALUE);
        mPicker.setValue(mValue);
        return mPicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus commits a number typed into the picker's text field before the value
            // is read.
            mPicker.clearFocus();
            int value = mPicker.getValue();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Falls back to 0 when the XML default cannot be read as an int.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // On restore, the stored int is read, falling back to mValue (0 before any set); otherwise
        // the default from onGetDefaultValue is unboxed and stored.
        setValue(restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue);
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
        persistInt(value);
    }
}

/*
 * Stand-in for the colour preference of the colorpickerview library
 * (com.github.danielnilsson9.colorpickerview.preference.ColorPreference), which is not served on
 * Maven Central. Only what the app calls: a click hands the title and the stored colour to the
 * listener, which shows the picker; saveValue stores the picked colour under the preference's key.
 */
package com.github.danielnilsson9.colorpickerview.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

public class ColorPreference extends Preference {

    public interface OnShowDialogListener {
        void onShowColorPickerDialog(String title, int currentColor);
    }

    private OnShowDialogListener listener;
    private int color;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnShowDialogListener(OnShowDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onClick() {
        if (listener != null)
            listener.onShowColorPickerDialog(String.valueOf(getTitle()), color);
    }

    public void saveValue(int color) {
        this.color = color;
        persistInt(color);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        saveValue(restorePersistedValue ? getPersistedInt(color) : (Integer) defaultValue);
    }
}

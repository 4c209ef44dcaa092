package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;

/*
 * Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which is not served on Maven
 * Central: turns the value of an entry into the text drawn beside it.
 */
public interface IValueFormatter {
    String getFormattedValue(float value, Entry entry);
}

package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;

import java.text.DecimalFormat;

/*
 * Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which is not served on Maven
 * Central: a percentage with one decimal and the percent sign.
 */
public class PercentFormatter implements IValueFormatter {
    /**
     * There is no digit grouping here, unlike MPAndroidChart's formatter, which groups thousands.
     */
    private final DecimalFormat format = new DecimalFormat("0.0");

    @Override
    public String getFormattedValue(float value, Entry entry) {
        return format.format(value) + " %";
    }
}

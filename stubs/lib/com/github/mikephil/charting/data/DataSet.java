package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.Collections;
import java.util.List;

/*
 * Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which is not served on Maven
 * Central: the entries of one series, its label, colours and value texts.
 */
public abstract class DataSet<E extends Entry> {
    private final List<E> entries;
    private final String label;
    private List<Integer> colors = Collections.singletonList(Color.GRAY);
    private int valueTextColor = Color.DKGRAY;
    private float valueTextSize = 10f;
    private IValueFormatter valueFormatter;

    public DataSet(List<E> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<E> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        colors = Collections.singletonList(color);
    }

    /** Entry i takes colour i, from the start again past the end of the list. */
    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public void setValueTextColor(int valueTextColor) {
        this.valueTextColor = valueTextColor;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    /** In dp. */
    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueFormatter(IValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /** The text drawn for a value of an entry, through the formatter when one is set. */
    public String formatValue(float value, Entry entry) {
        // With no formatter set this gives Java's float text, such as 3.0 for 3, while
        // MPAndroidChart falls back to a default formatter with a fixed number of decimals.
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, entry) : String.valueOf(value);
    }

    /** Every set is scaled on the left axis, the only dependency there is. */
    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }
}

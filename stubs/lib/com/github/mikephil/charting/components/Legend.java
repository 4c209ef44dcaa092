package com.github.mikephil.charting.components;

/*
 * Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which is not served on Maven
 * Central: the legend's layout: one row, or rows wrapped at the chart's width.
 */
public class Legend {
    private boolean wordWrapEnabled;

    public void setWordWrapEnabled(boolean wordWrapEnabled) {
        this.wordWrapEnabled = wordWrapEnabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrapEnabled;
    }
}

package com.github.mikephil.charting.data;

/*
 * Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which is not served on Maven
 * Central: the line series of a chart.
 */
public class LineData extends ChartData<LineDataSet> {
}

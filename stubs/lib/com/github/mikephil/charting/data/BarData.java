package com.github.mikephil.charting.data;

/*
 * Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which is not served on Maven
 * Central: the bar series of a chart.
 */
public class BarData extends ChartData<BarDataSet> {
}

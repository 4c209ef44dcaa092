package com.github.mikephil.charting.components;

/*
 * Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which is not served on Maven
 * Central: a value axis, with room left above the highest value.
 */
public class YAxis extends AxisBase {
    /** Every data set is scaled on the left axis. */
    public enum AxisDependency { LEFT }

    private float spaceTop = 10f;

    /** The room above the highest value, in percent of it. */
    public void setSpaceTop(float spaceTop) {
        this.spaceTop = spaceTop;
    }

    public float getSpaceTop() {
        return spaceTop;
    }
}

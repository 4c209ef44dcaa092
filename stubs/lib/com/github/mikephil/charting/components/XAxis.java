package com.github.mikephil.charting.components;

/*
 * Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which is not served on Maven
 * Central: the x axis, drawn along the top of the chart unless set to the bottom.
 */
public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}

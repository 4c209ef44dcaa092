package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which is not served on Maven
 * Central: the data sets that one chart draws.
 */
public abstract class ChartData<S extends DataSet<? extends Entry>> {
    private final List<S> dataSets = new ArrayList<>();

    public void addDataSet(S dataSet) {
        dataSets.add(dataSet);
    }

    public List<S> getDataSets() {
        return dataSets;
    }

    /** Gives every data set the formatter. */
    public void setValueFormatter(IValueFormatter valueFormatter) {
        for (S dataSet : dataSets)
            dataSet.setValueFormatter(valueFormatter);
    }
}

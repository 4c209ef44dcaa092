/*
 * Rounds chart values and axis labels with Math.round, where halves go up: 2.5 shows as "3", 2.4
 * as "2" and -2.5 as "-2". Both interface methods give the same text for the same value.
 */
package unnamed;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;

/**
 * A count as a whole number, for chart values and axis labels.
 */
public class CountValueFormatter implements IValueFormatter, IAxisValueFormatter {
    @Override
    public String getFormattedValue(float value, Entry entry) {
        return String.valueOf(Math.round(value));
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return String.valueOf(Math.round(value));
    }
}

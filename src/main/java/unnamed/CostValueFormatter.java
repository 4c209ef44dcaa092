/*
 * One DecimalFormat serves both the chart value labels and direct calls to format.
 */
package unnamed;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.text.DecimalFormat;

/**
 * A price in euros with two decimals, for chart values and texts.
 */
public class CostValueFormatter implements IValueFormatter {
    /**
     * Separators follow the default locale; e.g. 1234.5 gives "1,234.50 €" in an English locale.
     */
    private final DecimalFormat format = new DecimalFormat("#,##0.00 €");

    public String format(float value) {
        return format.format(value);
    }

    @Override
    public String getFormattedValue(float value, Entry entry) {
        return format(value);
    }
}

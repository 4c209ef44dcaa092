/*
 * Draws the first data set as a pie in the space left above the legend that drawLegend reserves.
 * Slices run clockwise from the top (270°), each sweeping its share of the total. Each slice's
 * value, and optionally its label, is drawn at three quarters of the radius. A white hole of half
 * the radius is then drawn, with the centre text's lines centred vertically in it.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which is not served on Maven
 * Central: a pie of the entries of one data set, with a hole holding the centre text and a legend
 * of the entry labels.
 */
public class PieChart extends Chart<PieData> {
    private boolean usePercentValues;
    private boolean drawEntryLabels = true;
    private String centerText;
    private float centerTextSize = 12f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Values are drawn as the slice's percentage of the whole. */
    public void setUsePercentValues(boolean usePercentValues) {
        this.usePercentValues = usePercentValues;
    }

    /** Entry labels are drawn under the values on the slices. */
    public void setDrawEntryLabels(boolean drawEntryLabels) {
        this.drawEntryLabels = drawEntryLabels;
    }

    /** Touch is not handled here, so the pie never turns. */
    public void setRotationEnabled(boolean enabled) {
    }

    public void setCenterText(String centerText) {
        this.centerText = centerText;
    }

    public String getCenterText() {
        return centerText;
    }

    public void setCenterTextSize(float centerTextSize) {
        this.centerTextSize = centerTextSize;
    }

    @Override
    protected void drawData(Canvas canvas, PieData data) {
        PieDataSet set = data.getDataSets().get(0);
        List<PieEntry> entries = set.getEntries();
        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        float total = 0;
        for (int i = 0; i < entries.size(); i++) {
            colors.add(set.getColor(i));
            labels.add(entries.get(i).getLabel());
            total += entries.get(i).getY();
        }
        float height = getHeight() - drawLegend(canvas, colors, labels);
        float radius = Math.min(getWidth(), height) / 2f - dp(2), cx = getWidth() / 2f, cy = height / 2f;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float angle = 270f;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            float sweep = total > 0 ? entry.getY() / total * 360f : 0;
            paint.setColor(colors.get(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            // The slice space is a white gap along the slice's first edge.
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(dp(set.getSliceSpace()));
            double edge = Math.toRadians(angle), middle = Math.toRadians(angle + sweep / 2);
            canvas.drawLine(cx, cy, cx + radius * (float) Math.cos(edge), cy + radius * (float) Math.sin(edge), paint);
            float x = cx + radius * 0.75f * (float) Math.cos(middle), y = cy + radius * 0.75f * (float) Math.sin(middle);
            paint.setColor(set.getValueTextColor());
            paint.setTextSize(dp(set.getValueTextSize()));
            canvas.drawText(set.formatValue(usePercentValues ? entry.getY() / total * 100f : entry.getY(), entry), x, y, paint);
            if (drawEntryLabels)
                canvas.drawText(entry.getLabel(), x, y + paint.getFontSpacing(), paint);
            angle += sweep;
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius / 2f, paint);
        if (centerText != null) {
            String[] lines = centerText.split("\n");
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(dp(centerTextSize));
            float y = cy - (lines.length - 1) * paint.getFontSpacing() / 2f + paint.getTextSize() / 3f;
            for (String line : lines) {
                canvas.drawText(line, cx, y, paint);
                y += paint.getFontSpacing();
            }
        }
    }
}

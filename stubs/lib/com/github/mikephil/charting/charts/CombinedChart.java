package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which is not served on Maven
 * Central: bars and lines over one x axis, scaled from 0 on the left axis, with a legend of the
 * data set labels. Touch is not handled.
 */
public class CombinedChart extends Chart<CombinedData> {
    public enum DrawOrder { BAR, LINE }

    private static final float BAR_WIDTH = 0.85f;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private DrawOrder[] drawOrder = DrawOrder.values();

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Touch is not handled here, so there is no zoom to switch off. */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /** Touch is not handled here, so there is no scaling to switch off. */
    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawOrder(DrawOrder[] drawOrder) {
        this.drawOrder = drawOrder;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    @Override
    protected void drawData(Canvas canvas, CombinedData data) {
        List<DataSet<? extends Entry>> sets = new ArrayList<>();
        if (data.getBarData() != null)
            sets.addAll(data.getBarData().getDataSets());
        if (data.getLineData() != null)
            sets.addAll(data.getLineData().getDataSets());
        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        float top = 0, lastX = 0;
        for (DataSet<? extends Entry> set : sets) {
            colors.add(set.getColor(0));
            labels.add(set.getLabel());
            for (Entry entry : set.getEntries()) {
                top = Math.max(top, entry.getY());
                lastX = Math.max(lastX, entry.getX());
            }
        }
        float bottom = getHeight() - drawLegend(canvas, colors, labels);

        // The value range runs from 0 to the highest value plus the left axis's space on top, in
        // about five steps that are multiples of its granularity.
        top = top > 0 ? top * (1 + axisLeft.getSpaceTop() / 100f) : 1;
        // The left axis's own minimum and maximum are never read and the range always starts at 0,
        // so negative values fall below the plot; MPAndroidChart takes the y range from the data's
        // lowest and highest values or from limits set on the axis.
        float step = top / 5;
        if (axisLeft.getGranularity() > 0)
            step = Math.max(1, (float) Math.ceil(step / axisLeft.getGranularity())) * axisLeft.getGranularity();
        int steps = (int) Math.ceil(top / step);
        top = steps * step;
        float xMin = Float.isNaN(xAxis.getAxisMinimum()) ? -0.5f : xAxis.getAxisMinimum();
        float xMax = Float.isNaN(xAxis.getAxisMaximum()) ? lastX + 0.5f : xAxis.getAxisMaximum();
        float xStep = xAxis.getGranularity() > 0 ? xAxis.getGranularity() : 1;

        paint.setTextSize(dp(10));
        float textHeight = paint.getFontSpacing();
        float left = axisLeft.isDrawLabels() ? paint.measureText(axisLeft.getFormattedLabel(top)) + dp(4) : 0;
        float right = getWidth() - (axisRight.isDrawLabels() ? paint.measureText(axisRight.getFormattedLabel(top)) + dp(4) : 0);
        boolean xAtBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float plotTop = textHeight + (xAtBottom ? 0 : textHeight), plotBottom = bottom - (xAtBottom ? textHeight : 0);
        float xScale = (right - left) / (xMax - xMin), yScale = (plotBottom - plotTop) / top;

        paint.setStrokeWidth(dp(1));
        for (int i = 0; i <= steps; i++) {
            float y = plotBottom - i * step * yScale;
            if (axisLeft.isDrawGridLines() || axisRight.isDrawGridLines()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.RIGHT);
            if (axisLeft.isDrawLabels())
                canvas.drawText(axisLeft.getFormattedLabel(i * step), left - dp(2), y, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            if (axisRight.isDrawLabels())
                canvas.drawText(axisRight.getFormattedLabel(i * step), right + dp(2), y, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = (int) Math.ceil(xMin / xStep); i * xStep <= xMax; i++) {
            float x = left + (i * xStep - xMin) * xScale;
            if (xAxis.isDrawGridLines()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x, plotTop, x, plotBottom, paint);
            }
            paint.setColor(Color.DKGRAY);
            if (xAxis.isDrawLabels())
                canvas.drawText(xAxis.getFormattedLabel(i * xStep), x, (xAtBottom ? plotBottom + textHeight : plotTop) - paint.descent(), paint);
        }
        paint.setColor(Color.DKGRAY);
        if (xAxis.isDrawAxisLine())
            canvas.drawLine(left, xAtBottom ? plotBottom : plotTop, right, xAtBottom ? plotBottom : plotTop, paint);
        if (axisLeft.isDrawAxisLine())
            canvas.drawLine(left, plotTop, left, plotBottom, paint);
        if (axisRight.isDrawAxisLine())
            canvas.drawLine(right, plotTop, right, plotBottom, paint);

        for (DrawOrder order : drawOrder) {
            for (DataSet<? extends Entry> set : sets) {
                boolean line = set instanceof LineDataSet;
                if (line != (order == DrawOrder.LINE))
                    continue;
                Path path = new Path();
                float previousX = 0, previousY = 0;
                for (int i = 0; i < set.getEntries().size(); i++) {
                    Entry entry = set.getEntries().get(i);
                    float x = left + (entry.getX() - xMin) * xScale, y = plotBottom - entry.getY() * yScale;
                    if (!line) {
                        paint.setColor(set.getColor(i));
                        canvas.drawRect(x - BAR_WIDTH / 2 * xScale, y, x + BAR_WIDTH / 2 * xScale, plotBottom, paint);
                    } else if (i == 0) {
                        path.moveTo(x, y);
                    } else if (((LineDataSet) set).getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                        path.cubicTo((previousX + x) / 2, previousY, (previousX + x) / 2, y, x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                    previousX = x;
                    previousY = y;
                }
                if (line)
                    drawLine(canvas, (LineDataSet) set, path, plotBottom, left, xMin, xScale, yScale);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(dp(set.getValueTextSize()));
                for (Entry entry : set.getEntries())
                    canvas.drawText(set.formatValue(entry.getY(), entry), left + (entry.getX() - xMin) * xScale,
                            plotBottom - entry.getY() * yScale - dp(line ? 8 : 3), paint);
            }
        }
    }

    /** The area under the line in the fill colour, the line, then a circle with a hole a point. */
    private void drawLine(Canvas canvas, LineDataSet set, Path path, float plotBottom, float left, float xMin, float xScale, float yScale) {
        List<Entry> entries = set.getEntries();
        if (entries.isEmpty())
            return;
        Path area = new Path(path);
        area.lineTo(left + (entries.get(entries.size() - 1).getX() - xMin) * xScale, plotBottom);
        area.lineTo(left + (entries.get(0).getX() - xMin) * xScale, plotBottom);
        area.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(set.getFillColor());
        paint.setAlpha(60);
        canvas.drawPath(area, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor(0));
        paint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        for (Entry entry : entries) {
            float x = left + (entry.getX() - xMin) * xScale, y = plotBottom - entry.getY() * yScale;
            paint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, dp(set.getCircleRadius()), paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, dp(set.getCircleHoleRadius()), paint);
        }
    }
}

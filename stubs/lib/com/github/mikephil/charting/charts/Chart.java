package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;

import java.util.List;

/*
 * Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which is not served on Maven
 * Central: the base of the chart views. It keeps the data and texts it is given and draws them
 * plainly, or the "no data" text while it has no data. Touch is not handled.
 */
public abstract class Chart<T> extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private T data;
    private String description;
    /**
     * The no-data text is empty here unless set, so a chart without data draws nothing, while
     * MPAndroidChart shows its own default message until one is set.
     */
    private String noDataText = "";

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /** The text drawn in the top right corner; null draws none. */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
    }

    public String getNoDataText() {
        return noDataText;
    }

    public Legend getLegend() {
        return legend;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(dp(12));
        if (data == null) {
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        if (description != null) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth(), paint.getTextSize(), paint);
        }
        drawData(canvas, data);
    }

    protected abstract void drawData(Canvas canvas, T data);

    /**
     * Draws the legend along the bottom, a colour square and a label an item, in rows when word
     * wrap is on, and returns its height.
     */
    protected float drawLegend(Canvas canvas, List<Integer> colors, List<String> labels) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(11));
        paint.setTextAlign(Paint.Align.LEFT);
        float box = paint.getTextSize(), rowHeight = paint.getFontSpacing(), x = 0;
        float[] xs = new float[labels.size()];
        int[] rows = new int[labels.size()];
        int row = 0;
        for (int i = 0; i < labels.size(); i++) {
            float width = box * 2 + paint.measureText(String.valueOf(labels.get(i)));
            if (legend.isWordWrapEnabled() && x > 0 && x + width > getWidth()) {
                row++;
                x = 0;
            }
            xs[i] = x;
            rows[i] = row;
            x += width;
        }
        float top = getHeight() - (row + 1) * rowHeight;
        for (int i = 0; i < labels.size(); i++) {
            float baseline = top + (rows[i] + 1) * rowHeight - paint.descent();
            paint.setColor(colors.get(i));
            canvas.drawRect(xs[i], baseline - box, xs[i] + box, baseline, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(String.valueOf(labels.get(i)), xs[i] + box * 1.5f, baseline, paint);
        }
        return (row + 1) * rowHeight + dp(4);
    }
}

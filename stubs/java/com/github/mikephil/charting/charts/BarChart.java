// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project; not the library's code.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

/** One bar per entry, its height proportional to the entry's y, its value above and its x label below. */
public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    // Kept only: a plain chart has no shadows, grid, zoom or fitting.
    private boolean drawBarShadow;
    private boolean drawGridBackground;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private boolean fitBars;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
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

    public void setDrawBarShadow(boolean drawBarShadow) {
        this.drawBarShadow = drawBarShadow;
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void setPinchZoom(boolean pinchZoom) {
        this.pinchZoom = pinchZoom;
    }

    public void setFitBars(boolean fitBars) {
        this.fitBars = fitBars;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BarData data = getData();
        if (data == null || data.getDataSet().getEntries().isEmpty()) return;
        BarDataSet set = data.getDataSet();
        List<BarEntry> entries = set.getEntries();

        // The x range is the axis range if set, else the entries' x with half a slot on each side.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 1f;
        for (BarEntry e : entries) {
            minX = Math.min(minX, e.getX());
            maxX = Math.max(maxX, e.getX());
            maxY = Math.max(maxY, e.getY());
        }
        if (!Float.isNaN(xAxis.getAxisMinValue())) minX = xAxis.getAxisMinValue(); else minX -= 0.5f;
        if (!Float.isNaN(xAxis.getAxisMaxValue())) maxX = xAxis.getAxisMaxValue(); else maxX += 0.5f;
        if (maxX <= minX) return;

        float left = getPaddingLeft();
        float slot = (getWidth() - getPaddingRight() - left) / (maxX - minX);
        float bottom = getHeight() - getPaddingBottom() - (xAxis.isEnabled() ? xAxis.getTextSize() * 1.5f : 0f);
        float top = getPaddingTop() + set.getValueTextSize() * 1.5f;

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.GRAY);
        canvas.drawLine(left, bottom, getWidth() - getPaddingRight(), bottom, paint);
        for (int i = 0; i < entries.size(); i++) {
            BarEntry e = entries.get(i);
            float cx = left + (e.getX() - minX) * slot;
            // Bars here start at zero and a negative y gets an empty bar, unlike MPAndroidChart,
            // which draws negative bars below the zero line.
            float barTop = bottom - (bottom - top) * Math.max(0f, e.getY()) / maxY;
            boolean lit = set.isHighlightEnabled() && isHighlighted(e.getX());
            // A highlighted bar is painted wholly in the highlight colour here, whereas
            // MPAndroidChart draws the highlight colour over the bar at the data set's highlight
            // alpha.
            paint.setColor(lit ? set.getHighLightColor() : set.getColor(i));
            canvas.drawRect(cx - slot * 0.4f, barTop, cx + slot * 0.4f, bottom, paint);

            paint.setColor(Color.BLACK);
            paint.setTextSize(set.getValueTextSize());
            canvas.drawText(set.getValueFormatter().getFormattedValue(e.getY()), cx, barTop - set.getValueTextSize() * 0.3f, paint);
            if (xAxis.isEnabled()) {
                ValueFormatter f = xAxis.getValueFormatter();
                String label = f != null ? f.getAxisLabel(e.getX(), xAxis) : String.valueOf(e.getData());
                paint.setTextSize(xAxis.getTextSize());
                canvas.drawText(label, cx, bottom + xAxis.getTextSize() * 1.2f, paint);
            }
        }
    }
}

// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project; not the library's code.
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

import java.util.List;

/**
 * One slice per entry, its angle proportional to the entry's value, with its value and label on it.
 * A highlighted slice (highlight x = entry index) is pushed out by the data set's selection shift.
 */
public class PieChart extends Chart<PieData> {
    private final RectF oval = new RectF();
    // Kept only: a plain pie has no center text.
    private int centerTextColor = Color.BLACK;
    private float centerTextSize = 30f;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 30f;
    private boolean drawSliceText = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    public void setCenterTextSize(float size) {
        centerTextSize = size;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    public void setDrawSliceText(boolean enabled) {
        drawSliceText = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PieData data = getData();
        if (data == null) return;
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float total = 0f;
        for (PieEntry e : entries) total += e.getValue();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float r = Math.min(width, height) / 2f - set.getSelectionShift();
        if (total <= 0f || r <= 0f) return;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        paint.setTextAlign(Paint.Align.CENTER);
        float start = -90f;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float sweep = 360f * e.getValue() / total;
            double mid = Math.toRadians(start + sweep / 2f);
            float cos = (float) Math.cos(mid), sin = (float) Math.sin(mid);
            float shift = set.isHighlightEnabled() && isHighlighted(i) ? set.getSelectionShift() : 0f;
            float ox = cx + cos * shift, oy = cy + sin * shift;
            oval.set(ox - r, oy - r, ox + r, oy + r);
            paint.setColor(set.getColor(i));
            // Each slice is a full wedge from the centre, unlike MPAndroidChart, whose pie by
            // default has a hole in the middle.
            canvas.drawArc(oval, start, sweep, true, paint);
            // Slice space is drawn here as a white stroke over the wedge, while MPAndroidChart
            // leaves a gap between slices by shortening their angles.
            if (set.getSliceSpace() > 0f) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(set.getSliceSpace());
                paint.setColor(Color.WHITE);
                canvas.drawArc(oval, start, sweep, true, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            start += sweep;
            if (e.getValue() <= 0f) continue;

            float tx = ox + cos * r * 0.6f, ty = oy + sin * r * 0.6f;
            paint.setColor(Color.BLACK);
            paint.setTextSize(set.getValueTextSize());
            canvas.drawText(set.getValueFormatter().getFormattedValue(e.getValue()), tx, ty, paint);
            if (drawSliceText && e.getLabel() != null) {
                paint.setColor(entryLabelColor);
                paint.setTextSize(entryLabelTextSize);
                canvas.drawText(e.getLabel(), tx, ty + entryLabelTextSize * 1.2f, paint);
            }
        }
    }
}

// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project; not the library's code.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.highlight.Highlight;

/** A plain chart view: keeps its data, settings and highlights; subclasses draw in onDraw. */
public abstract class Chart<T> extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private T data;
    private Highlight[] highlighted;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public Highlight[] getHighlighted() {
        return highlighted;
    }

    public void highlightValues(Highlight[] highs) {
        highlighted = highs;
        invalidate();
    }

    /** A negative dataSetIndex clears all highlights. There are no listeners to call. */
    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        highlightValues(dataSetIndex < 0 ? null : new Highlight[] {new Highlight(x, dataSetIndex, 0)});
    }

    /** Drawn at once, without animation. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    /** Whether x of the (only) data set 0 is highlighted. */
    protected boolean isHighlighted(float x) {
        if (highlighted == null) return false;
        for (Highlight h : highlighted) {
            if (h.getDataSetIndex() == 0 && h.getX() == x) return true;
        }
        return false;
    }
}

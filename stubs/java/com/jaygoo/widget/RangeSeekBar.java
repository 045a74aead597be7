// Stand-in for RangeSeekBar (com.jaygoo.widget), written for this project; not the library's code.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A track with one thumb; dragging along it picks a value from min to max (1 to 8, 4 at first). */
public class RangeSeekBar extends View {
    /** The thumb, holding the chosen value. */
    public static class SeekBar {
        private float progress;

        SeekBar(float progress) {
            this.progress = progress;
        }

        public float getProgress() {
            return progress;
        }
    }

    /**
     * The range is fixed at 1 to 8 here, whereas the library's bar takes its range from setRange
     * or layout attributes.
     */
    private final float min = 1f;
    private final float max = 8f;
    private final SeekBar leftSeekBar = new SeekBar(4f);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context) {
        super(context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBar getLeftSeekBar() {
        return leftSeekBar;
    }

    private float thumbRadius() {
        return Math.max(1f, Math.min(getHeight() / 2f, 12f * getResources().getDisplayMetrics().density));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return super.onTouchEvent(event);
        }
        float r = thumbRadius();
        float span = getWidth() - 2 * r;
        if (span <= 0) return false;
        float fraction = Math.max(0f, Math.min(1f, (event.getX() - r) / span));
        // Sets the progress without telling any listener, whereas the library reports changes
        // through OnRangeChangedListener.
        leftSeekBar.progress = min + fraction * (max - min);
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = thumbRadius();
        float cy = getHeight() / 2f;
        float thumbX = r + (getWidth() - 2 * r) * (leftSeekBar.progress - min) / (max - min);
        paint.setStrokeWidth(r / 2f);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(r, cy, getWidth() - r, cy, paint);
        paint.setColor(0xFF3F7FBF);
        canvas.drawLine(r, cy, thumbX, cy, paint);
        canvas.drawCircle(thumbX, cy, r, paint);
    }
}

// Stand-in for Android Image Cropper (com.theartofdev.edmodo.cropper), written for this project; not the library's code.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap with a crop rectangle over it. A touch near an edge or corner drags that edge or
 * corner; a touch elsewhere inside drags the whole rectangle. The rectangle is kept in bitmap
 * coordinates and mapped through the image matrix the view draws the bitmap with.
 */
public class CropImageView extends ImageView {
    public interface OnSetCropOverlayMovedListener {
        void onCropOverlayMoved(Rect rect);
    }

    public interface OnSetCropOverlayReleasedListener {
        void onCropOverlayReleased(Rect rect);
    }

    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 15;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix toView = new Matrix();
    private final Matrix toBitmap = new Matrix();
    private final RectF crop = new RectF();
    private final RectF shown = new RectF();
    private final float[] point = new float[2];
    private Bitmap bitmap;
    private int grabbed;
    private float lastX, lastY;
    private OnSetCropOverlayMovedListener movedListener;
    private OnSetCropOverlayReleasedListener releasedListener;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSetCropOverlayMovedListener(OnSetCropOverlayMovedListener listener) {
        movedListener = listener;
    }

    public void setOnSetCropOverlayReleasedListener(OnSetCropOverlayReleasedListener listener) {
        releasedListener = listener;
    }

    /** Shows the bitmap with the crop rectangle on the whole image inset by 10% on each side. */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        if (bm != null) crop.set(bm.getWidth() * 0.1f, bm.getHeight() * 0.1f, bm.getWidth() * 0.9f, bm.getHeight() * 0.9f);
    }

    public void clearImage() {
        setImageBitmap(null);
    }

    /** The crop rectangle in bitmap pixels, or null without a bitmap. */
    public Rect getCropRect() {
        if (bitmap == null) return null;
        Rect rect = new Rect();
        crop.round(rect);
        return rect;
    }

    public Bitmap getCroppedImage() {
        Rect rect = getCropRect();
        if (rect == null) return null;
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    /** Bitmap pixels to view pixels, as ImageView draws: padding, then image matrix, then drawable size. */
    private void updateMatrices() {
        Drawable d = getDrawable();
        toView.setScale(d.getIntrinsicWidth() / (float) bitmap.getWidth(), d.getIntrinsicHeight() / (float) bitmap.getHeight());
        toView.postConcat(getImageMatrix());
        toView.postTranslate(getPaddingLeft(), getPaddingTop());
        toView.invert(toBitmap);
        toView.mapRect(shown, crop);
    }

    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    /** The edges within reach of a touch at view point (x, y), MOVE inside, 0 when outside. */
    private int grab(float x, float y) {
        float reach = 24f * getResources().getDisplayMetrics().density;
        RectF r = shown;
        if (x < r.left - reach || x > r.right + reach || y < r.top - reach || y > r.bottom + reach) return 0;
        int edges = 0;
        float toLeft = Math.abs(x - r.left), toRight = Math.abs(x - r.right);
        float toTop = Math.abs(y - r.top), toBottom = Math.abs(y - r.bottom);
        if (Math.min(toLeft, toRight) < reach) edges |= toLeft <= toRight ? LEFT : RIGHT;
        if (Math.min(toTop, toBottom) < reach) edges |= toTop <= toBottom ? TOP : BOTTOM;
        return edges != 0 ? edges : r.contains(x, y) ? MOVE : 0;
    }

    /** Moves the grabbed edges by (dx, dy) bitmap pixels, keeping the rectangle on the bitmap. */
    private void drag(float dx, float dy) {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        if (grabbed == MOVE) {
            crop.offset(clamp(dx, -crop.left, w - crop.right), clamp(dy, -crop.top, h - crop.bottom));
            return;
        }
        if ((grabbed & LEFT) != 0) crop.left = clamp(crop.left + dx, 0f, crop.right - 1f);
        if ((grabbed & RIGHT) != 0) crop.right = clamp(crop.right + dx, crop.left + 1f, w);
        if ((grabbed & TOP) != 0) crop.top = clamp(crop.top + dy, 0f, crop.bottom - 1f);
        if ((grabbed & BOTTOM) != 0) crop.bottom = clamp(crop.bottom + dy, crop.top + 1f, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        updateMatrices();
        point[0] = event.getX();
        point[1] = event.getY();
        toBitmap.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                grabbed = grab(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (grabbed == 0) return false;
                drag(point[0] - lastX, point[1] - lastY);
                invalidate();
                if (movedListener != null) movedListener.onCropOverlayMoved(getCropRect());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (grabbed == 0) return false;
                grabbed = 0;
                if (releasedListener != null) releasedListener.onCropOverlayReleased(getCropRect());
                return true;
            default:
                break;
        }
        lastX = point[0];
        lastY = point[1];
        return grabbed != 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        updateMatrices();
        RectF r = shown;
        float w = getWidth(), h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x88000000);
        canvas.drawRect(0f, 0f, w, r.top, paint);
        canvas.drawRect(0f, r.bottom, w, h, paint);
        canvas.drawRect(0f, r.top, r.left, r.bottom, paint);
        canvas.drawRect(r.right, r.top, w, r.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
        canvas.drawRect(r, paint);
    }
}

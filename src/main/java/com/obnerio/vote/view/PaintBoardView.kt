/*
 * A finger-drawing board that keeps four layer bitmaps from VoteManager and stacks them in onDraw:
 * background, finished strokes, the stroke in progress, and an eraser ring. While isDrawing is
 * set, each touch builds a Path, previews it on the editing layer as the finger moves, and commits
 * it to the drawing layer on lift. While isErasing is set, a ring of radius 30 follows the finger
 * and the drawing layer is cleared inside it. getBitmap flattens the background and drawing layers
 * into a new bitmap sized by SettingManager.
 */
package com.obnerio.vote.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.lifecycle.MutableLiveData

import com.obnerio.vote.utilities.SettingManager
import com.obnerio.vote.utilities.VoteManager

class PaintBoardView : View {

    /**
     * Holds one finished stroke's points and the paint color at the moment the finger lifted.
     */
    private inner class LineData(pointArray: Array<PointF>, color: Int) {
        val color: Int
        val pointArray: Array<PointF>

        init {
            this.pointArray = pointArray
            this.color = color
        }
    }

    /**
     * If neither flag is set, touches are consumed and ignored. If both are set, a single gesture
     * both draws and erases.
     */
    internal var isErasing = false
    internal var isDrawing = false
    private val pointList: ArrayList<LineData> = ArrayList()
    /**
     * Null outside a stroke. It is created on ACTION_DOWN only while drawing.
     */
    private var newPointList: ArrayList<PointF>? = null
    private var newPath: Path? = null
    private var drawingCanvas: Canvas? = null
    private var backgroundCanvas: Canvas? = null
    private var infoCanvas: Canvas? = null
    private lateinit var  paint: Paint
    private lateinit var bitmapPaint: Paint
    private var infoPaint: Paint? = null
    private var editingCanvas: Canvas? = null
    private var drawingBitmap: Bitmap? = null
    private var infoBitmap: Bitmap? = null
    private var backgroundBitmap: Bitmap? = null
    private var editingBitmap: Bitmap? = null

    /**
     * Set to true on ACTION_DOWN and to false on ACTION_UP, so observers can tell when a gesture
     * is under way.
     */
    internal var isPainting = MutableLiveData<Boolean>()
    private var startX: Float = 0.0f
    private var startY: Float = 0.0f

    /**
     * The last composite returned by getBitmap. The next call recycles it, so a caller must finish
     * with one result before asking for another.
     */
    private var lastBitmap: Bitmap? = null

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)
    /**
     * The layer bitmaps are taken from VoteManager here, and the !! in each init throws if one is
     * null.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initCanvas()
        initInfoCanvas()
        initBackgroundCanvas()
        initEditCanvas()
        paint = Paint()
        paint.color = Color.BLACK
        paint.strokeWidth = 8f
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.isDither = true
        // Rounds the joints between successive line segments with a radius of 20.
        paint.pathEffect = CornerPathEffect(20f)
        paint.isAntiAlias = true

        bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        bitmapPaint.isFilterBitmap = true
        bitmapPaint.isDither = true

        infoPaint = Paint()
        infoPaint?.strokeWidth = 2f
        infoPaint?.style = Paint.Style.STROKE
        infoPaint?.color = Color.WHITE
        infoPaint?.strokeJoin = Paint.Join.ROUND
        infoPaint?.strokeCap = Paint.Cap.ROUND
        infoPaint?.isDither = true
        infoPaint?.pathEffect = CornerPathEffect(20f)
        infoPaint?.isAntiAlias = true
    }

    /**
     * After this call, onDraw skips the null layers. The eraser's drawingCanvas!! would throw if
     * erasing resumed.
     */
    fun release() {
        infoBitmap = null
        backgroundBitmap = null
        drawingBitmap = null
        editingBitmap = null

        infoCanvas = null
        backgroundCanvas = null
        drawingCanvas = null
        editingCanvas = null

        System.gc()
    }

    private fun initCanvas() {
        drawingBitmap = VoteManager.getDrawingBitmap()
        drawingCanvas = Canvas(drawingBitmap!!)
        // Clears the shared bitmap so each new board starts with an empty drawing layer.
        drawingCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }

    private fun initInfoCanvas() {
        infoBitmap = VoteManager.getInfoBitmap()
        infoCanvas = Canvas(infoBitmap!!)
        infoCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }

    private fun initEditCanvas() {
        editingBitmap = VoteManager.getEditingBitmap()
        editingCanvas = Canvas(editingBitmap!!)
        editingCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }

    /**
     * Paints over the background at the top-left without clearing it first, so repeated calls
     * stack.
     */
    internal fun init(bitmap: Bitmap) {
        backgroundCanvas?.drawBitmap(bitmap, 0f, 0f, bitmapPaint)
        invalidate()
    }

    /**
     * Unlike the other layers, the background is not cleared, so whatever it already holds stays
     * visible.
     */
    private fun initBackgroundCanvas() {
        backgroundBitmap = VoteManager.getBackgroundBitmap()
        backgroundCanvas = Canvas(backgroundBitmap!!)
    }

    private fun getCanvasBackground(): Bitmap {
        // Both branches create an ARGB_8888 bitmap of resolutionWidth by resolutionHeight.
        val bitmap = if (SettingManager.resolutionWidth < SettingManager.resolutionHeight) Bitmap.createBitmap(SettingManager.resolutionWidth, SettingManager.resolutionHeight, Bitmap.Config.ARGB_8888) else Bitmap.createBitmap(SettingManager.resolutionWidth, SettingManager.resolutionHeight, Bitmap.Config.ARGB_8888)
        // Frees the previous composite before handing out a new one.
        lastBitmap?.recycle()
        lastBitmap = bitmap
        System.gc()
        return bitmap
    }

    internal fun changeColor(color: Int) {
        paint.color = color
    }

    internal fun getBitmap(): Bitmap {
        val bgBitmap = getCanvasBackground()
        val combineCanvas = Canvas(bgBitmap)
        combineCanvas.drawColor(Color.TRANSPARENT)
        // Order matters: strokes must land on top of the background.
        drawImage(backgroundBitmap, combineCanvas)
        drawImage(drawingBitmap, combineCanvas)
        return bgBitmap
    }

    private fun drawImage(bitmap: Bitmap?, canvas: Canvas?) {
        if (bitmap != null) {
            // Centers the bitmap against the view's own size, using integer math. For example, a
            // view 1080 wide and a bitmap 1000 wide give x = 540 - 500 = 40.
            canvas!!.drawBitmap(bitmap, (width / 2 - bitmap.width / 2).toFloat(), (height / 2 - bitmap.height / 2).toFloat(), bitmapPaint)
        }
    }

    /**
     * Wipes the strokes and their records. The background and info layers are left as they are.
     */
    internal fun clearDrawing() {
        drawingCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        pointList.clear()
        newPointList?.clear()
        newPath = null

        invalidate()
    }

    /**
     * Layer order sets what covers what: the eraser ring is drawn last, so it sits above
     * everything.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Drawing a recycled bitmap throws, so a recycled background is skipped.
        if (backgroundBitmap != null && !backgroundBitmap!!.isRecycled) {
            canvas!!.drawBitmap(backgroundBitmap!!, 0f, 0f, paint)
        }

        if (drawingBitmap != null) {
            canvas!!.drawBitmap(drawingBitmap!!, 0f, 0f, paint)
        }

        if (editingCanvas != null) {
            canvas!!.drawBitmap(editingBitmap!!, 0f, 0f, paint)
        }

        if (infoBitmap != null) {
            canvas!!.drawBitmap(infoBitmap!!, 0f, 0f, paint)
        }

    }

    /**
     * Always returning true claims the gesture, so the view keeps receiving MOVE and UP events.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isDrawing && !isErasing) {
            return true
        }

        // event.action is not masked, so secondary-pointer actions match no branch and are
        // ignored.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
                isPainting.value = true
                if (isDrawing) {
                    newPointList = ArrayList()
                    newPath = Path()
                    drawingCanvas?.drawPath(newPath!!, paint)
                }

                if (isErasing) {
                    // The ring appears at touch-down, but nothing is erased until the first move.
                    infoCanvas?.drawCircle(event.x, event.y, 30f, infoPaint)
                    invalidate()
                }

            }
            MotionEvent.ACTION_MOVE -> {
                val stopX = event.x
                val stopY = event.y

                if (isDrawing) {

                    // The preview is cleared and the whole path redrawn on each move, so the
                    // stroke shows exactly once.
                    editingCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                    val point = PointF(stopX, stopY)
                    newPointList?.add(point)
                    // The down point is never added, so a stroke starts at the first move
                    // position.
                    if (newPointList?.size == 1) {
                        newPath?.moveTo(point.x, point.y)
                    } else {
                        newPath?.lineTo(point.x, point.y)
                    }
                    editingCanvas?.drawPath(newPath!!, paint)

                }

                if (isErasing) {

                    // Clearing first leaves only the ring at the current position.
                    infoCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    infoCanvas?.drawCircle(event.x, event.y, 30f, infoPaint)

                    // Clear a circle of the drawing around the touch point
                    drawingCanvas!!.save()
                    val clipPath = Path()
                    clipPath.addCircle(stopX, stopY, 30f, Path.Direction.CW)
                    drawingCanvas!!.clipPath(clipPath)
                    drawingCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    drawingCanvas!!.restore()
                }


                startX = event.x
                startY = event.y
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                isPainting.value = false
                infoCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)


                // A stroke with no moves still adds an entry with an empty point array.
                newPointList?.let { LineData(it.toTypedArray(), paint.color) }?.let { pointList.add(it) }

                // Commits the stroke to the drawing layer so it remains after the preview layer is
                // cleared.
                newPath?.let { path ->
                    drawingCanvas?.let { canvas ->
                        canvas.drawPath(path, paint)
                    }
                }

                // Reset so that an UP arriving without a new DOWN does not commit the same path
                // again.
                newPointList = null
                newPath = null
                editingCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                invalidate()
            }
        }
        return true
    }
}

/*
 * Keeps one vote's shared state in process-wide fields: startVote stores the mode-request and end
 * listeners and raises isVoting, and resetVote clears those two and lowers it. The image and
 * snapshot listeners and screenshotBitmap are set and cleared only through their own accessors, so
 * neither call touches them. The four layer bitmaps are created lazily on first access, sized to
 * the display, and then kept for the life of the process; a later change of display size is not
 * reflected in them.
 */
package com.obnerio.vote.utilities

import android.content.res.Resources
import android.graphics.Bitmap

/**
 * Shared state of one vote: the phase listeners, the isVoting flag, the screenshot and the four
 * screen-sized layers of PaintBoardView.
 */
object VoteManager {
    @JvmField var isVoting = false
    @JvmField var requestListener: ModeRequestListener? = null
    @JvmField var endListener: EndListener? = null
    @JvmField var snapshotAcquiredListener: SnapshotAcquiredListener? = null
    /**
     * Not touched by startVote or resetVote; whoever sets it must also clear it.
     */
    @JvmField var screenshotBitmap: Bitmap? = null
    private var imageAcquiredListener: ImageAcquiredListener? = null
    private var isScreenshotStarted = false

    /**
     * Each layer is allocated on its first get; at ARGB_8888 a 1080 × 1920 display needs 1080 ×
     * 1920 × 4 = 8,294,400 bytes per layer, about 33 MB for all four.
     */
    private val backgroundLayer by lazy { createLayer() }
    private val drawingLayer by lazy { createLayer() }
    private val editingLayer by lazy { createLayer() }
    private val infoLayer by lazy { createLayer() }

    /**
     * Overwrites the listeners of any earlier vote without calling them.
     */
    fun startVote(requestListener: ModeRequestListener, endListener: EndListener) {
        this.requestListener = requestListener
        this.endListener = endListener
        isVoting = true
    }

    /**
     * Drops the phase listeners. The image and snapshot listeners stay, since FloatingService sets
     * them once.
     */
    fun resetVote() {
        requestListener = null
        endListener = null
        isVoting = false
    }

    fun getEndListener(): EndListener? = endListener

    fun getSnapshotAcquiredListener(): SnapshotAcquiredListener? = snapshotAcquiredListener

    fun setSnapshotAcquiredListener(listener: SnapshotAcquiredListener?) {
        snapshotAcquiredListener = listener
    }

    fun getImageAcquiredListener(): ImageAcquiredListener? = imageAcquiredListener

    fun setImageAcquiredListener(listener: ImageAcquiredListener?) {
        imageAcquiredListener = listener
    }

    fun setScreenshotStarted(isStarted: Boolean) {
        isScreenshotStarted = isStarted
    }

    fun getBackgroundBitmap(): Bitmap = backgroundLayer

    fun getDrawingBitmap(): Bitmap = drawingLayer

    fun getEditingBitmap(): Bitmap = editingLayer

    fun getInfoBitmap(): Bitmap = infoLayer

    /**
     * Screen-sized, like the capture that SnapshotUtil takes.
     */
    private fun createLayer(): Bitmap {
        // Reads the metrics from Resources.getSystem(), so no Context is needed; the size is read
        // again for each layer as it is first created.
        val metrics = Resources.getSystem().displayMetrics
        return Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
    }

    interface ModeRequestListener {
        fun onModeRequested(mode: Int)
    }

    interface EndListener {
        fun onEnded()
    }

    interface ImageAcquiredListener {
        fun onImageAcquired(bitmap: Bitmap)
        fun onCancelled()
    }

    interface SnapshotAcquiredListener {
        fun onSnapshotAcquired()
        fun onScreenshotDestroyed()
        fun onCancelled()
    }
}

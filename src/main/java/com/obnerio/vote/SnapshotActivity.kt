/*
 * Captures the screen, lets the user draw on the capture, then crop it, and hands the crop to
 * VoteManager's image-acquired listener. onCreate either starts capture at once or first asks for
 * media-projection permission and resumes in onActivityResult; both paths deliver the result to
 * SnapshotFinishListener. A delivered bitmap loads the paint board, turns on the red pen and
 * registers mode and end listeners with VoteManager, whose modes 0 to 3 pick red pen, black pen,
 * eraser or the crop step. Confirming a crop finishes the task, while cancelling returns to
 * drawing with the tool saved in lastMode.
 */
package com.obnerio.vote

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout

import com.obnerio.vote.utilities.LogManager
import com.obnerio.vote.utilities.VoteManager
import com.obnerio.vote.view.PaintBoardView
import com.obnerio.vote.viewmodel.REQUEST_MEDIA_PROJECTION
import com.obnerio.vote.viewmodel.SnapshotUtil
import com.theartofdev.edmodo.cropper.CropImageView

class SnapshotActivity : Activity() {

    /**
     * Set in initVote and dropped in release.
     */
    private var snapshotBitmap: Bitmap? = null
    /**
     * Only modes 0 to 2 are saved here, so the default 3 means no tool is restored when a crop is
     * cancelled.
     */
    private var lastMode: Int = 3
    /**
     * One instance serves both capture paths, the direct start in getScreenshot and the start
     * after permission in onActivityResult.
     */
    private val listener = SnapshotFinishListener()

    private var clearDrawingArea: LinearLayout? = null

    private var paintBoardView: PaintBoardView? = null

    private var clearDrawingButton: ImageButton? = null

    private var cropImageView: CropImageView? = null
    private var cropImageArea: FrameLayout? = null
    private var confirmCropPanel: LinearLayout? = null
    private var confirmCropButton: ImageButton? = null
    private var cancelCropButton: ImageButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_snapshot)
        LogManager.logDebug("Snapshot activity created.", this)
        Log.d("Float", "Snapshot activity created.")

        initControl()

        getScreenshot()
    }

    /**
     * Runs in onCreate and again in initScreenshot; the second run looks the views up again and
     * replaces the click handlers set by the first.
     */
    private fun initControl() {
        paintBoardView = findViewById(R.id.paintBoardView)

        clearDrawingArea = findViewById(R.id.clearDrawingArea)
        clearDrawingButton = findViewById(R.id.drawingClearButton)
        clearDrawingButton?.setOnClickListener {
            paintBoardView?.clearDrawing()
        }

        cropImageView = findViewById(R.id.cropImageView)
        // The confirm panel is hidden while the crop overlay is dragged and shown again once it is
        // released.
        cropImageView?.setOnSetCropOverlayMovedListener { confirmCropPanel?.visibility = View.GONE }
        cropImageView?.setOnSetCropOverlayReleasedListener {
            confirmCropPanel?.visibility = View.VISIBLE
        }

        cropImageArea = findViewById(R.id.cropImageArea)

        confirmCropPanel = findViewById(R.id.confirmCropPanel)
        confirmCropButton = findViewById(R.id.confirmCropButton)
        confirmCropButton?.setOnClickListener {
            val croppedBitmap = cropImageView?.getCroppedImage()
            // If no cropped image is returned, the click does nothing and the activity stays open.
            if (croppedBitmap == null) {
                return@setOnClickListener
            }
            val imageAcquiredListener = VoteManager.getImageAcquiredListener()
            imageAcquiredListener?.onImageAcquired(croppedBitmap)
            finishAndRemoveTask()
            release()
        }

        cancelCropButton = findViewById(R.id.cancelCropButton)
        // Returns from cropping to drawing. Example: with lastMode 1 the black pen is turned back
        // on, but with lastMode 3 no branch matches, so drawing stays off as startToVote left it.
        cancelCropButton?.setOnClickListener {
            cropImageArea?.visibility = View.GONE
            cropImageView?.clearImage()
            paintBoardView?.visibility = View.VISIBLE
            when (lastMode) {
                0 -> startRedPen()
                1 -> startBlackPen()
                2 -> startEraser()
            }

            val imageAcquiredListener = VoteManager.getImageAcquiredListener()
            imageAcquiredListener?.onCancelled()
        }
    }

    private fun release() {
        paintBoardView?.release()
        snapshotBitmap = null
        cropImageView?.clearImage()
    }

    /**
     * When SnapshotUtil.checkInit reports true, capture starts now and the result arrives in
     * listener; otherwise a permission request is made and capture continues in onActivityResult.
     */
    private fun getScreenshot() {
        // 得到Screenshot Bitmap
        Thread.sleep(50)
        if (SnapshotUtil.checkInit()) {
            SnapshotUtil.startScreenCapture(this, listener)
        } else {
            SnapshotUtil.requestPermission(this)
        }
    }

    /**
     * The bitmap reaches the paint board before any listener is told that a snapshot was acquired.
     */
    private fun initScreenshot(bitmap: Bitmap) {
        initControl()
        initVote(bitmap)
        LogManager.logDebug("Snapshot got!!!!!", this)
        Log.d("Float", "Snapshot got!!!!!")
        val snapshotAcquiredListener = VoteManager.getSnapshotAcquiredListener()
        snapshotAcquiredListener?.onSnapshotAcquired()
    }

    private fun initVote(screenShotBitmap: Bitmap) {
        // 配置好界面与事件回调
        snapshotBitmap = screenShotBitmap
        startPaintBoard(screenShotBitmap)
        // 设置触发工具与回调
        startRedPen()

        // From here on, VoteManager drives the tools through VoteModeRequestListener and can close
        // the activity through VoteEndListener.
        VoteManager.startVote(VoteModeRequestListener(), VoteEndListener())
    }

    private fun startPaintBoard(bitmap: Bitmap) {
        paintBoardView?.init(bitmap)
        paintBoardView?.visibility = View.VISIBLE
    }

    private fun startRedPen() {
        closeEraser()
        changePenColor(Color.RED, true)
    }

    private fun startBlackPen() {
        closeEraser()
        changePenColor(Color.BLACK, true)
    }

    private fun startEraser() {
        closePen()
        paintBoardView?.isErasing = true
        clearDrawingArea?.visibility = View.VISIBLE
    }

    private fun closeEraser() {
        paintBoardView?.isErasing = false
        clearDrawingArea?.visibility = View.GONE
    }

    private fun closePen() {
        changePenColor(Color.TRANSPARENT, false)
    }

    /**
     * Pen and eraser are switched off before the board's bitmap is taken, so the board stops
     * taking input while the crop view shows the capture with its drawing.
     */
    private fun startToVote() {
        // 提交投票
        closePen()
        closeEraser()
        val screenShotWithPaint = paintBoardView?.getBitmap()
        paintBoardView?.visibility = View.GONE
        cropImageView?.setImageBitmap(screenShotWithPaint)
        cropImageArea?.visibility = View.VISIBLE
    }

    private fun changePenColor(colorAsRGB: Int, isChecked: Boolean) {
        // When isChecked is false, the current color is kept and only drawing is turned off.
        if (isChecked) {
            paintBoardView?.changeColor(colorAsRGB)
            paintBoardView?.isDrawing = true
        } else {
            paintBoardView?.isDrawing = false
        }
    }

    /**
     * Resets VoteManager's vote state before finishing, then frees the board and crop images.
     */
    private fun exit() {
        VoteManager.resetVote()
        finishAndRemoveTask()
        release()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only REQUEST_MEDIA_PROJECTION is handled; other results only reach super.
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // On refusal, both the end listener and the snapshot listener's onCancelled are
            // notified before the task is finished.
            if (resultCode != Activity.RESULT_OK) {
                LogManager.logDebug("Screenshot confirmation failed.", this)
                Log.d("Float", "Screenshot confirmation failed.")
                val endListener = VoteManager.getEndListener()
                endListener?.onEnded()

                val snapshotAcquiredListener = VoteManager.getSnapshotAcquiredListener()
                snapshotAcquiredListener?.onCancelled()
                finishAndRemoveTask()
                return
            }

            try {
                LogManager.logDebug("Screenshot started.", this)
                Log.d("Float", "Screenshot started.")
                // A null data makes the !! throw; the catch only logs it, so the activity stays
                // open without a capture.
                SnapshotUtil.setupScreenCapture(resultCode, data!!)
                SnapshotUtil.startScreenCapture(this, listener)
            } catch (ex: Exception) {
                LogManager.log("Failed to start screen capture due to $ex.", this)
                Log.e("Float", "Failed to start screen capture due to $ex.")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        SnapshotUtil.release()
        // This runs on every destroy, including after a crop was confirmed.
        VoteManager.getSnapshotAcquiredListener()?.onCancelled()

        LogManager.logDebug("Snapshot activity destoryed.", this)
        Log.d("Float", "Snapshot activity destoryed.")
    }

    private inner class SnapshotFinishListener : SnapshotUtil.FinishListener {
        /**
         * A null bitmap ends the vote through exit, which resets VoteManager; exceptions thrown
         * while setting up a real bitmap are only logged.
         */
        override fun onFinished(bitmap: Bitmap?) {
            if (bitmap == null) {
                LogManager.log("No screenshot is got.", this@SnapshotActivity)
                Log.e("SnapshotActivity", "No screenshot is got.")

                val endListener = VoteManager.getEndListener()
                endListener?.onEnded()

                val snapshotAcquiredListener = VoteManager.getSnapshotAcquiredListener()
                snapshotAcquiredListener?.onCancelled()
                exit()
            } else {
                try {
                    initScreenshot(bitmap)
                } catch (ex: Exception) {
                    LogManager.logDebug("Failed to create Screenshot activity due to $ex.", this@SnapshotActivity)
                    Log.e("Float", "Failed to create Screenshot activity due to $ex.")
                }
            }
        }
    }

    private inner class VoteModeRequestListener : VoteManager.ModeRequestListener {

        /**
         * Mode 3 leaves lastMode unchanged, so cancelling the crop restores the last pen or
         * eraser; values outside 0 to 3 are ignored.
         */
        override fun onModeRequested(mode: Int) {
            when (mode) {
                0 -> {
                    startRedPen()
                    lastMode = 0
                }
                1 -> {
                    startBlackPen()
                    lastMode = 1
                }
                2 -> {
                    startEraser()
                    lastMode = 2
                }
                3 -> {
                    startToVote()
                }
            }
        }
    }

    /**
     * Lets VoteManager close the activity through the same exit path used when no screenshot is
     * delivered.
     */
    private inner class VoteEndListener : VoteManager.EndListener {
        override fun onEnded() {
            exit()
        }

    }
}

/*
 * Takes screenshots through MediaProjection. requestPermission opens the system consent screen,
 * and its result goes to setupScreenCapture. That call builds the projection, an RGBA ImageReader
 * served on a background handler thread, and a virtual display that mirrors the screen into the
 * reader. startScreenCapture records a request, which is served at once if a frame is ready and
 * otherwise by the reader callback. The resulting Bitmap reaches the FinishListener on the main
 * thread, and release closes the projection, reader and display.
 */
package com.obnerio.vote.viewmodel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.CountDownTimer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log

import com.obnerio.vote.utilities.LogManager

const val REQUEST_MEDIA_PROJECTION = 1

object SnapshotUtil {
    private var mResultCode: Int? = null
    private var mResultData: Intent? = null
    private var mMediaProjectionManager: MediaProjectionManager? = null
    private var mMediaProjection: MediaProjection? = null
    private var mVirtualDisplay: VirtualDisplay? = null
    private var mImageReader: ImageReader? = null

    private const val TAG = "Snapshot"

    /**
     * Display size and density come from the system resources and are read once, when the object
     * is first used; later rotation does not change them.
     */
    private val mWidth = Resources.getSystem().displayMetrics.widthPixels
    private val mHeight = Resources.getSystem().displayMetrics.heightPixels
    private val mScreenDensity = Resources.getSystem().displayMetrics.densityDpi

    private val mHandler: Handler

    private var listener: FinishListener? = null

    /**
     * Counts down from Long.MAX_VALUE in one-minute ticks and is started again by each
     * setupScreenCapture.
     */
    private val resetTimer = object : CountDownTimer(Long.MAX_VALUE, 60 * 1000L) {
        override fun onTick(millisUntilFinished: Long) {
            if (millisUntilFinished < Long.MAX_VALUE - 60 * 1000L) {
                // a full tick interval has passed since the timer was started
                if (mMediaProjection != null) {
                    Log.d(TAG, "Stop Media Projection!!!")
                }

                cancel()
            }
        }

        override fun onFinish() {}
    }

    /**
     * Runs on the handler thread. Marks that a frame exists and, if a capture is waiting, takes it
     * now. It holds the same lock as startScreenCapture and release, so a frame is taken once and
     * never from a closed reader.
     */
    private class ImageAvailableReaderCallback : ImageReader.OnImageAvailableListener {
        override fun onImageAvailable(reader: ImageReader) = synchronized(SnapshotUtil) {
            isImageReaderAvailable = true

            if (isRequested)
                getImage()
        }
    }

    /**
     * Both flags are read and written only under the object's lock, from the caller's thread and
     * from the handler thread.
     */
    private var isImageReaderAvailable = false
    private var isRequested = false

    /**
     * A dedicated looper thread receives the reader's frame callbacks, so frame handling stays off
     * the main thread.
     */
    init {
        val handlerThread = HandlerThread("SnapshotHandler")
        handlerThread.start()
        mHandler = Handler(handlerThread.looper)
    }

    internal fun requestPermission(activity: Activity) {
        mMediaProjectionManager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        activity.startActivityForResult(mMediaProjectionManager!!.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION)
    }

    internal fun checkInit(): Boolean {
        return mMediaProjectionManager != null && mMediaProjection != null && mVirtualDisplay != null && mImageReader != null
    }

    /**
     * Needs requestPermission first, since it dereferences the projection manager; the result is
     * stored so startScreenCapture can rebuild the pipeline after release.
     */
    internal fun setupScreenCapture(resultCode: Int, resultData: Intent) {
        mResultCode = resultCode
        mResultData = resultData

        mMediaProjection = mMediaProjectionManager!!.getMediaProjection(mResultCode!!, mResultData!!)

        mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 1)
        mImageReader!!.setOnImageAvailableListener(ImageAvailableReaderCallback(), mHandler)

        mVirtualDisplay = mMediaProjection!!.createVirtualDisplay("PersonaVote", mWidth, mHeight, mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, mImageReader!!.surface, null, null)

        resetTimer.start()
    }

    @Synchronized
    internal fun startScreenCapture(activity: Activity, listener: FinishListener) {
        try {
            isRequested = true
            this.listener = listener

            if (isImageReaderAvailable) {
                // The flag said a frame existed but none could be acquired. So the pipeline is
                // rebuilt from the stored result and the request is re-armed, because getImage
                // cleared it, and the next frame callback then delivers the capture.
                if (!getImage()) {
                    release()
                    setupScreenCapture(mResultCode!!, mResultData!!)
                    isRequested = true
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Failed to start screen capture due to " + ex + ".")
            LogManager.log("Failed to start screen capture due to " + ex + ".", activity)
        }
    }

    @Synchronized
    internal fun release() {
        isImageReaderAvailable = false

        tearDownMediaProjection()
        stopScreenCapture()
    }

    private fun stopScreenCapture() {
        if (mImageReader != null) {
            mImageReader!!.close()
            mImageReader = null
        }

        if (mVirtualDisplay != null) {
            mVirtualDisplay!!.release()
            mVirtualDisplay = null
        }
    }

    private fun tearDownMediaProjection() {
        if (mMediaProjection != null) {
            mMediaProjection!!.stop()
            mMediaProjection = null
        }
    }

    private fun getImage(): Boolean {
        // Cleared first so each request is served at most once, even when no image turns out to be
        // available.
        isRequested = false

        val image = mImageReader?.acquireLatestImage() ?: return false

        try {
            val bitmap = convertImageToBitmap(image)
            // Posted to the main looper so onFinished runs on the UI thread, not on the handler
            // thread.
            Handler(Looper.getMainLooper()).post { listener?.onFinished(bitmap) }
        } catch (ex: Exception) {
            Log.e(TAG, "Failed to screenshot due to $ex.")
        } finally {
            // Closing frees the reader's only image slot, so later frames can be delivered.
            image.close()
        }

        // Returns true even when conversion threw, so startScreenCapture rebuilds only when no
        // image was acquired.
        return true
    }

    private fun convertImageToBitmap(image: Image): Bitmap {
        val planes = image.planes
        val buffer = planes[0].buffer
        val pixelStride = planes[0].pixelStride
        val rowStride = planes[0].rowStride
        // Rows may be wider than the image. With width 1080, pixelStride 4 and rowStride 4352,
        // rowPadding is 32 bytes, so the bitmap is 1088 pixels wide and copyPixelsFromBuffer fills
        // it row for row, with the last 8 columns holding padding.
        val rowPadding = rowStride - pixelStride * mWidth

        val bitmap = Bitmap.createBitmap(mWidth + rowPadding / pixelStride, mHeight, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(buffer)

        return bitmap
    }

    interface FinishListener {
        fun onFinished(bitmap: Bitmap?)
    }
}

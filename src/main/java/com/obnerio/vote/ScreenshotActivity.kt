/*
 * On creation it marks a capture as running in VoteManager, then either captures straight away
 * when SnapshotUtil is already set up or asks for media-projection consent. After consent,
 * onActivityResult waits 500 ms on the main looper, then sets up and starts the capture, with
 * isSnapshotStart preventing a second start. The listener swaps the new bitmap into VoteManager,
 * recycles the old one, opens SnapshotActivity and finishes. onDestroy clears the running flag and
 * tells snapshotAcquiredListener that the screenshot activity is gone, whatever path led there.
 */
package com.obnerio.vote

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obnerio.vote.utilities.LogManager
import com.obnerio.vote.utilities.VoteManager
import com.obnerio.vote.viewmodel.REQUEST_MEDIA_PROJECTION
import com.obnerio.vote.viewmodel.SnapshotUtil

/**
 * Obtains one screenshot, stores it in VoteManager.screenshotBitmap, and hands over to
 * SnapshotActivity.
 */
class ScreenshotActivity : Activity() {
    /**
     * Checked both before the delayed start is posted and inside it, so repeated results cannot
     * start two captures. It is set before setup, so a setup that throws still blocks a later
     * retry.
     */
    private var isSnapshotStart = false
    private val listener = SnapshotFinishListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogManager.logDebug("Screenshot activity created.", this)
        Log.d("Float", "Screenshot activity created.")
        // Paired with the false in onDestroy, so VoteManager sees capture as running exactly while
        // this activity exists.
        VoteManager.setScreenshotStarted(true)
        setContentView(R.layout.activity_screenshot)
        getScreenshot()
    }

    override fun onDestroy() {
        super.onDestroy()
        LogManager.logDebug("Screenshot activity destroyed.", this)
        Log.d("Float", "Screenshot activity destroyed.")
        VoteManager.setScreenshotStarted(false)
        VoteManager.snapshotAcquiredListener?.onScreenshotDestroyed()
    }

    private fun getScreenshot(){
        // Without prior setup, the user is asked for capture permission; onActivityResult handles
        // REQUEST_MEDIA_PROJECTION.
        if(SnapshotUtil.checkInit())
            SnapshotUtil.startScreenCapture(this, listener)
        else
            SnapshotUtil.requestPermission(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == REQUEST_MEDIA_PROJECTION){
            // On refusal, both listeners are still notified, so callers waiting on either are told
            // this run ended and no snapshot came.
            if(resultCode != RESULT_OK){
                LogManager.logDebug("Screenshot confirmation failed.", this)
                Log.d("Float", "Screenshot confirmation failed.")
                VoteManager.endListener?.onEnded()
                VoteManager.snapshotAcquiredListener?.onCancelled()
                this.finish()
                return
            }
            if(isSnapshotStart) return
            // The capture is started 500 ms later on the main thread, not directly inside the
            // result callback.
            Handler(Looper.getMainLooper()).postDelayed({
                if(isSnapshotStart) return@postDelayed
                try {
                    LogManager.logDebug("Screenshot started.", this)
                    Log.d("Float", "Screenshot started.")
                    isSnapshotStart = true
                    // A null data intent makes this throw; the catch below only logs it, and the
                    // activity stays open.
                    SnapshotUtil.setupScreenCapture(resultCode, data!!)
                    SnapshotUtil.startScreenCapture(this, listener)
                } catch(ex: Exception) {
                    LogManager.log("Failed to start screen capture due to $ex.", this)
                    Log.e("Float", "Failed to start screen capture due to $ex.")
                }
            }, 500)
        }
    }


    private inner class SnapshotFinishListener: SnapshotUtil.FinishListener{
        override fun onFinished(bitmap: Bitmap?) {
            // A null bitmap is logged but still stored and passed on below, so it replaces the
            // previous screenshot.
            if(bitmap == null) {
                LogManager.log("No screenshot is got.", this@ScreenshotActivity)
                Log.e("SnapshotActivity", "No screenshot is got.")
            }

            try {
                LogManager.logDebug("Screenshot got!!!", this@ScreenshotActivity)
                Log.d("Float", "Screenshot got!!!")
                // The old bitmap is recycled only after the new one is stored, so VoteManager
                // never exposes a recycled bitmap.
                val previousBitmap = VoteManager.screenshotBitmap
                VoteManager.screenshotBitmap = bitmap
                if(previousBitmap != null){
                    previousBitmap.recycle()
                    System.gc()
                }
                LogManager.logDebug("Snapshot activity requested.", this@ScreenshotActivity)
                Log.d("Float", "Snapshot activity requested.")
                val intent = Intent(this@ScreenshotActivity, SnapshotActivity::class.java)
                startActivity(intent)
                finish()
            }
            catch(ex: Exception){
                // If launching fails, this activity does not finish, but the new bitmap has
                // already been stored.
                LogManager.logDebug("Failed to create Screenshot activity due to $ex.", this@ScreenshotActivity)
                Log.e("Float", "Failed to create Screenshot activity due to $ex.")
            }
        }
    }
}

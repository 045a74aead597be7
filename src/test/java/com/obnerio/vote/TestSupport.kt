package com.obnerio.vote

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import screencapture.ShadowMediaProjection

/** Drives the app as Android and its user would under Robolectric. */
object TestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    /** The overlay windows, in the order they were added. */
    fun windows(): List<View> {
        val windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return Shadow.extract<ShadowWindowManagerImpl>(windowManager).views
    }

    fun startFloatingService(): FloatingService =
        Robolectric.buildService(FloatingService::class.java).create().startCommand(0, 1).get()

    fun touch(view: View, action: Int, x: Float = 10f, y: Float = 10f) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    fun tap(view: View) {
        touch(view, MotionEvent.ACTION_DOWN)
        touch(view, MotionEvent.ACTION_UP)
    }

    /** Runs what background threads posted to the main thread, until check holds or time is up. */
    fun idleUntil(timeoutMillis: Long = 5000, check: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return true
            Thread.sleep(20)
        }
        return check()
    }

    /**
     * Taps the floating button, opens the SnapshotActivity it asked for and answers its capture
     * request with the given result; the capture stand-in shows screen.
     */
    fun openSnapshot(screen: Bitmap?, resultCode: Int = Activity.RESULT_OK): ActivityController<SnapshotActivity> {
        ShadowMediaProjection.setScreen(screen)
        tap(windows()[0].findViewById(R.id.mainImageButton))
        val controller = Robolectric.buildActivity(SnapshotActivity::class.java,
                shadowOf(app).nextStartedActivity).setup()
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        shadowOf(controller.get()).receiveResult(request.intent, resultCode, Intent())
        return controller
    }
}

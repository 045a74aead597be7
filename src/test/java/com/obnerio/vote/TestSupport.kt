package com.obnerio.vote

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.obnerio.vote.utilities.LogManager
import com.obnerio.vote.utilities.VoteManager
import com.obnerio.vote.viewmodel.SnapshotUtil
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import screencapture.ShadowMediaProjection
import java.time.Duration

/** Runs under Robolectric and resets the app's shared objects after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @After fun resetShared() {
        VoteManager.resetVote()
        VoteManager.setImageAcquiredListener(null)
        VoteManager.setSnapshotAcquiredListener(null)
        VoteManager.sceenshotBitmap = null
        VoteManager.getBackgroundBitmap().eraseColor(0)
        SnapshotUtil.release()
        ShadowMediaProjection.setScreen(null)
        LogManager.isDebug = false
    }
}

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

    /** A blue 50 x 50 screen for the capture stand-in. */
    val screen: Bitmap get() = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }

    /** With the service running: taps, grants the capture and waits for the five buttons. */
    fun capture(): ActivityController<SnapshotActivity> =
            openSnapshot(screen).also { idleUntil { windows().size == 7 } }

    /** The satellite windows, sized in pixels: pen red, pen black, close, erase, vote. */
    fun buttons() = windows().filter { it.layoutParams.width > 0 }

    fun drag(view: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0)
        for (i in 1..4) touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4)
        touch(view, MotionEvent.ACTION_UP, x1, y1)
    }

    /** Advances the main looper clock, running what falls due. */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

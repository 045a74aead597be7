package com.obnerio.vote

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.obnerio.vote.utilities.LogManager
import com.obnerio.vote.utilities.VoteManager
import com.obnerio.vote.viewmodel.SnapshotUtil
import org.junit.After
import org.junit.Assert.assertTrue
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
        VoteManager.screenshotBitmap = null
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

    private fun centreInWindow(view: View): Pair<Float, Float> {
        shadowOf(Looper.getMainLooper()).idle()
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        return Pair(at[0] + view.width / 2f, at[1] + view.height / 2f)
    }

    /** A finger on the view's centre, delivered to its window rather than to the view. */
    fun tapAt(view: View) {
        val (x, y) = centreInWindow(view)
        touch(view.rootView, MotionEvent.ACTION_DOWN, x, y)
        touch(view.rootView, MotionEvent.ACTION_UP, x, y)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun drawWindow(view: View): Bitmap = Bitmap.createBitmap(view.rootView.width, view.rootView.height,
            Bitmap.Config.ARGB_8888).also { view.rootView.draw(Canvas(it)) }

    /** The button's word fits it and, drawn with its window, shows on the button's face. */
    fun assertShowsWord(button: View) {
        val word = button as? TextView ?: (button.parent as ViewGroup).let { parent ->
            (0 until parent.childCount).map { parent.getChildAt(it) }.filterIsInstance<TextView>().single() }
        val (x, y) = centreInWindow(button)
        assertTrue(word.text.isNotBlank() && word.paint.measureText(word.text.toString()) < button.width)
        val color = word.currentTextColor
        val shown = drawWindow(button)
        word.setTextColor(Color.TRANSPARENT)
        val hidden = drawWindow(button)
        word.setTextColor(color)
        val left = (x - button.width / 2f).toInt()
        val top = (y - button.height / 2f).toInt()
        val changed = (left until left + button.width).sumOf { px ->
            (top until top + button.height).count { py -> shown.getPixel(px, py) != hidden.getPixel(px, py) } }
        assertTrue(changed > 20)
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
        tapAt(windows()[0].findViewById(R.id.mainImageButton))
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

/*
 * Base activity that keeps the action bar and system bars hidden. Hiding runs in two steps on the
 * main-thread handler: hide() drops the action bar, and 100 ms later hidePart2Runnable sets the
 * immersive flags on the decor view. onCreate starts a Timer that repeats this, onPostCreate
 * schedules one delayed hide, and onDestroy cancels the Timer.
 */
package com.obnerio.vote.utilities

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.util.Timer
import java.util.TimerTask

abstract class FullscreenActivity : AppCompatActivity() {
    private var isFullscreen: Boolean = false
    /**
     * Handler() binds to the looper of the thread that builds the activity, which is the main
     * thread, so runnables posted here from the Timer thread still run where views may be touched.
     */
    private val hideHandler = Handler()
    /**
     * The Timer owns one background thread that keeps running until onDestroy cancels it.
     */
    private val timer = Timer()

    @SuppressLint("InlinedApi")
    private val hidePart2Runnable = Runnable {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly and then hides them again, and the
        // LAYOUT_* flags lay content out as if the bars were absent, so it does not shift when
        // they appear.
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        window.decorView.setOnSystemUiVisibilityChangeListener { }
    }

    private val hideRunnable = Runnable { hide() }

    /**
     * On press this restarts the 1000 ms hide countdown, and on release it calls performClick.
     * Returning false leaves the event unconsumed, so the view's own touch handling still runs.
     */
    private val delayHideTouchListener = View.OnTouchListener { view, motionEvent ->
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS)
            }
            MotionEvent.ACTION_UP -> view.performClick()
            else -> {
            }
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        isFullscreen = true
        // Keep re-hiding the system UI every few seconds
        // Fires at 0 ms and then every 5000 ms on the Timer's own thread, which hands hide() to
        // the main thread.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                hideHandler.post { hide() }
            }
        }, 0, 5000)
    }

    override fun onDestroy() {
        // Without this cancel the Timer thread would keep posting hide() every 5000 ms after the
        // activity is gone.
        timer.cancel()
        super.onDestroy()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // A first delayed hide once the views are set up, in addition to the Timer's immediate
        // one.
        delayedHide(UI_ANIMATION_DELAY)
    }

    private fun toggle() {
        if (isFullscreen) {
            hide()
        }
    }

    private fun hide() {
        supportActionBar?.hide()
        isFullscreen = false

        // Every call posts a fresh copy of the runnable, so hides called close together each apply
        // the flags 100 ms after their own call.
        hideHandler.postDelayed(hidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    private fun delayedHide(delayMillis: Int) {
        // Removing first keeps at most one pending hideRunnable, so each call restarts the
        // countdown; two touches 500 ms apart hide once at 1500 ms, not at 1000 and 1500.
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, delayMillis.toLong())
    }

    companion object {
        private const val AUTO_HIDE = true
        /**
         * Countdown restarted by each press in the touch listener.
         */
        private const val AUTO_HIDE_DELAY_MILLIS = 1000

        /**
         * Delay before the first hide, and also the gap between the action bar step and the system
         * UI step.
         */
        private const val UI_ANIMATION_DELAY = 100
    }
}

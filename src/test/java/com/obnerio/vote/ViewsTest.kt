/*
 * Covers the smaller screens and views: TestActivity opens the five-button cluster while the
 * service runs and the close button finishes it; LogoView loads its image; VoteAnswerView checks
 * once and ignores touches while locked; ProgressView shows its hint; and FullscreenActivity hides
 * the system bars with a timer thread that ends when the activity is destroyed.
 */
package com.obnerio.vote

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obnerio.vote.TestSupport.app
import com.obnerio.vote.utilities.FullscreenActivity
import com.obnerio.vote.view.LogoView
import com.obnerio.vote.view.ProgressView
import com.obnerio.vote.view.VoteAnswerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ViewsTest : AppTest() {
    /**
     * A bare subclass, so Robolectric can build FullscreenActivity's own behaviour with nothing
     * added.
     */
    class Screen : FullscreenActivity()

    /**
     * Counts live threads named the way java.util.Timer names its threads by default.
     */
    private fun timerThreads() = Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") }

    @Test fun testScreenOpensButtonsAndEndFinishesIt() {
        TestSupport.startFloatingService()
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        assertEquals(7, TestSupport.windows().size)
        assertTrue(TestSupport.buttons().all { it.visibility == View.VISIBLE })
        TestSupport.buttons()[2].performClick()
        assertTrue(activity.isFinishing)
    }

    @Test fun logoViewShowsLogo() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val logo = LogoView(activity, null)
        activity.setContentView(logo)
        // The logo's drawable is set later than the constructor returns, so the test polls for it.
        assertTrue(TestSupport.idleUntil { logo.findViewById<ImageView>(R.id.logoImageView).drawable != null })
    }

    @Test fun answerRowChecksOnceAndLockedRowIgnoresTouches() {
        var pressed = 0
        val listener = object : VoteAnswerView.CorrectListener {
            override fun onCorrectPressed(view: VoteAnswerView) { pressed++ }
        }
        val row = VoteAnswerView(app, 1, "Yes", listener, false)
        TestSupport.tap(row)
        // A second tap neither unchecks the row nor calls the listener again.
        TestSupport.tap(row)
        assertTrue(row.isChecked)
        assertEquals(1, pressed)
        val locked = VoteAnswerView(app, 2, "No", listener, false).apply { isLocked = true }
        TestSupport.tap(locked)
        assertFalse(locked.isChecked)
        // A locked row stays unchecked, and the count from the first row stays at 1.
        assertEquals(1, pressed)
    }

    @Test fun progressHintShowsText() {
        val progress = ProgressView(app, null)
        progress.setHint("Uploading")
        val hint = progress.findViewById<TextView>(R.id.progressHintText)
        assertEquals("Uploading", hint.text.toString())
        assertEquals(View.VISIBLE, hint.visibility)
    }

    @Test fun fullscreenActivityHidesSystemBarsUntilDestroyed() {
        val timers = timerThreads()
        val controller = Robolectric.buildActivity(Screen::class.java).setup()
        TestSupport.idleFor(300)
        assertTrue(controller.get().window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        // Exactly one more timer thread is running than before the activity was built.
        assertEquals(timers + 1, timerThreads()) // the re-hide timer
        controller.destroy()
        // The thread ends some time after destroy, so the count is polled until it is back to
        // where it started.
        assertTrue(TestSupport.idleUntil { timerThreads() == timers })
    }
}

/*
 * Checks the floating button overlay that FloatingService adds through the window manager: its
 * start position and dimming, dragging, tapping to open SnapshotActivity, and the cluster of five
 * buttons that appears after a capture. Window positions are compared as
 * WindowManager.LayoutParams x and y taken from the screen centre, so a window at the right edge
 * has x equal to half the screen width. assertButtonsOnScreen applies the same centre-based rule
 * to every satellite button.
 */
package com.obnerio.vote

import android.view.View
import android.view.WindowManager
import com.obnerio.vote.TestSupport.buttons
import com.obnerio.vote.TestSupport.windows
import com.obnerio.vote.utilities.SettingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

class FloatingServiceTest : AppTest() {
    private fun lp(view: View) = view.layoutParams as WindowManager.LayoutParams
    private fun mainButton() = windows()[0].findViewById<View>(R.id.mainImageButton)
    /**
     * With integer division, a 60-pixel button on a 480-pixel-wide screen passes while |x| + 30 ≤
     * 240, that is |x| ≤ 210.
     */
    private fun assertButtonsOnScreen() = buttons().forEach {
        assertTrue(abs(lp(it).x) + lp(it).width / 2 <= SettingManager.resolutionWidth / 2)
        assertTrue(abs(lp(it).y) + lp(it).height / 2 <= SettingManager.resolutionHeight / 2)
    }

    @Test fun showsNotificationAndButtonAtRightEdgeThatDims() {
        val service = TestSupport.startFloatingService()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(SettingManager.resolutionWidth / 2, lp(windows().single()).x)
        // The button still has full alpha after 2400 ms and is at 0.5 by 2800 ms, so the dimming
        // happens between the two.
        TestSupport.idleFor(2400)
        assertEquals(1f, mainButton().alpha)
        TestSupport.idleFor(400)
        assertEquals(0.5f, mainButton().alpha)
    }

    @Test fun dragMovesWindowAndDoesNotOpen() {
        TestSupport.startFloatingService()
        // The finger moves 40 left and 40 down, and the window follows by the same amounts;
        // because no activity is started, a drag is not taken for a tap.
        TestSupport.drag(mainButton(), 40f, 10f, 0f, 50f)
        assertEquals(SettingManager.resolutionWidth / 2 - 40, lp(windows()[0]).x)
        assertEquals(40, lp(windows()[0]).y)
        assertNull(shadowOf(TestSupport.app).nextStartedActivity)
    }

    @Test fun tapHidesButtonAndOpensSnapshot() {
        TestSupport.startFloatingService()
        TestSupport.tap(mainButton())
        assertEquals(View.INVISIBLE, windows()[0].visibility)
        assertEquals(SnapshotActivity::class.java.name,
                shadowOf(TestSupport.app).nextStartedActivity.component!!.className)
    }

    @Test fun captureOpensFiveButtonsPulledOnScreen() {
        TestSupport.startFloatingService()
        TestSupport.capture()
        // Seven windows are expected, and buttons() picks out the five that have a positive pixel
        // width.
        assertEquals(7, windows().size)
        assertTrue((windows().take(1) + buttons()).all { it.visibility == View.VISIBLE })
        // The red pen starts out selected, so its button is the enlarged 60-pixel one while the
        // rest are 50, as the widths in the pen test show.
        assertEquals(60, lp(buttons()[0]).width)
        assertButtonsOnScreen()
        (listOf(mainButton()) + buttons()).forEach(TestSupport::assertShowsWord)
    }

    @Test fun clusterOpenedAtLeftEdgeIsPulledJustOnScreen() {
        TestSupport.startFloatingService()
        // Dragging left by width − 40 moves the main window from x = width/2 to 40 − width/2,
        // close to the left edge, so the cluster would spill off screen unless it is pulled back.
        TestSupport.drag(mainButton(), SettingManager.resolutionWidth - 40f, 10f, 0f, 10f)
        TestSupport.capture()
        val vote = lp(buttons()[4])
        assertEquals(-SettingManager.resolutionWidth / 2, vote.x - vote.width / 2)
    }

    @Test fun penAndEraseSelectModeAndEnlargeTheirButton() {
        TestSupport.startFloatingService()
        TestSupport.capture()
        TestSupport.tapAt(buttons()[1])
        // Selecting a tool enlarges its button to 60 and shrinks the one selected before back to
        // 50.
        assertEquals(listOf(50, 60, 50, 50, 50), buttons().map { lp(it).width })
        TestSupport.tapAt(buttons()[3])
        assertEquals(listOf(50, 50, 50, 60, 50), buttons().map { lp(it).width })
        assertButtonsOnScreen()
    }

    @Test fun dragOfOpenClusterStopsAtScreenEdge() {
        TestSupport.startFloatingService()
        TestSupport.capture()
        val x = lp(windows()[0]).x
        val redX = lp(buttons()[0]).x
        TestSupport.drag(mainButton(), 60f, 10f, 20f, 10f)
        // A 40-pixel drag to the left moves the main window and the red button by the same 40.
        assertEquals(x - 40, lp(windows()[0]).x)
        assertEquals(redX - 40, lp(buttons()[0]).x)
        // A 100-pixel drag to the right only has to move the window right at all; the cluster must
        // still stay on screen and visible.
        TestSupport.drag(mainButton(), 20f, 10f, 120f, 10f)
        assertTrue(lp(windows()[0]).x > x - 40)
        assertButtonsOnScreen()
        assertTrue(buttons().all { it.visibility == View.VISIBLE })
    }

    @Test fun closeEndsServiceAndSnapshot() {
        val service = TestSupport.startFloatingService()
        val activity = TestSupport.capture().get()
        // The third button closes everything: the service stops itself and the snapshot activity
        // finishes.
        TestSupport.tapAt(buttons()[2])
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(activity.isFinishing)
        service.onDestroy()
        assertEquals(listOf(activity.window.decorView), windows()) // the overlays are gone
    }
}

package com.obnerio.vote

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.obnerio.vote.TestSupport.buttons
import com.obnerio.vote.TestSupport.windows
import com.obnerio.vote.utilities.VoteManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import screencapture.ShadowMediaProjection

class SnapshotTest : AppTest() {
    private lateinit var activity: SnapshotActivity
    private fun view(id: Int) = activity.findViewById<View>(id)
    /**
     * Reads the shared drawing layer rather than the screen, so strokes are checked where the
     * paint board stores them.
     */
    private fun pixel(x: Int, y: Int) = VoteManager.getDrawingBitmap().getPixel(x, y)
    /**
     * A horizontal drag from x 50 to 250 at height y, so the point (150, y) always lies on the
     * stroke.
     */
    private fun stroke(y: Float) = TestSupport.drag(view(R.id.paintBoardView), 50f, y, 250f, y)

    @Before fun start() {
        TestSupport.startFloatingService()
    }

    private fun capture() {
        activity = TestSupport.capture().get()
    }

    @Test fun grantedCaptureShowsScreenOnPaintBoard() {
        capture()
        assertEquals(View.VISIBLE, view(R.id.paintBoardView).visibility)
        // (10, 10) lies inside the 50 × 50 blue capture.
        assertEquals(Color.BLUE, VoteManager.getBackgroundBitmap().getPixel(10, 10))
        assertTrue(VoteManager.isVoting)
    }

    @Test fun refusedGrantEndsPhaseAndBringsButtonBack() {
        // A refused capture finishes the activity and shows the main button again, and the cluster
        // never opens, so only two windows remain instead of seven.
        activity = TestSupport.openSnapshot(TestSupport.screen, Activity.RESULT_CANCELED).get()
        assertTrue(activity.isFinishing)
        assertEquals(View.VISIBLE, windows()[0].visibility)
        assertEquals(2, windows().size)
    }

    @Test fun screenshotActivityStoresCaptureAndOpensSnapshot() {
        ShadowMediaProjection.setScreen(TestSupport.screen)
        val screenshot = Robolectric.buildActivity(ScreenshotActivity::class.java).setup().get()
        val request = shadowOf(screenshot).nextStartedActivityForResult
        // The capture request uses request code 1.
        assertEquals(1, request.requestCode)
        shadowOf(screenshot).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        TestSupport.idleFor(500)
        // The screenshot is stored by work that completes after the result, so the test idles and
        // then polls until it appears.
        assertTrue(TestSupport.idleUntil { VoteManager.screenshotBitmap != null })
        assertEquals(Color.BLUE, VoteManager.screenshotBitmap!!.getPixel(10, 10))
        assertEquals(SnapshotActivity::class.java.name,
                shadowOf(screenshot).nextStartedActivity.component!!.className)
        assertTrue(screenshot.isFinishing)
    }

    @Test fun redAndBlackPensDraw() {
        capture()
        stroke(100f)
        assertEquals(Color.RED, pixel(150, 100))
        buttons()[1].performClick()
        // After switching to the black pen a new stroke is black, while the earlier red one stays.
        stroke(200f)
        assertEquals(Color.BLACK, pixel(150, 200))
        assertEquals(Color.RED, pixel(150, 100))
    }

    @Test fun eraserClearsUnderRingAndItsClearButtonClearsAll() {
        capture()
        stroke(100f)
        // The clear area is hidden while a pen is in use and appears only with the eraser.
        assertEquals(View.GONE, view(R.id.clearDrawingArea).visibility)
        buttons()[3].performClick()
        assertEquals(View.VISIBLE, view(R.id.clearDrawingArea).visibility)
        // A drag with no movement at (100, 100) erases only nearby pixels to transparent 0, while
        // the red stroke at (200, 100), 100 pixels away, survives.
        TestSupport.drag(view(R.id.paintBoardView), 100f, 100f, 100f, 100f)
        assertEquals(0, pixel(100, 100))
        assertEquals(Color.RED, pixel(200, 100))
        TestSupport.assertShowsWord(view(R.id.drawingClearButton))
        TestSupport.tapAt(view(R.id.drawingClearButton))
        assertEquals(0, pixel(200, 100))
    }

    @Test fun voteFlattensIntoCropperAndConfirmOpensVoteView() {
        capture()
        stroke(100f)
        buttons()[4].performClick()
        // Choosing vote hides the paint board and the main button and shows the crop view.
        assertEquals(View.GONE, view(R.id.paintBoardView).visibility)
        assertEquals(View.INVISIBLE, windows()[0].visibility)
        val flat = ((view(R.id.cropImageView) as ImageView).drawable as BitmapDrawable).bitmap
        assertEquals(Color.BLUE, flat.getPixel(10, 10))
        // The cropper's bitmap holds the blue background and the red stroke drawn over it, so the
        // layers were merged.
        assertEquals(Color.RED, flat.getPixel(150, 100))
        TestSupport.assertShowsWord(view(R.id.confirmCropButton))
        TestSupport.tapAt(view(R.id.confirmCropButton))
        assertEquals(View.VISIBLE, windows().last().findViewById<View>(R.id.initVotePanel).visibility)
        assertTrue(activity.isFinishing)
        // Confirming opens the vote panel in the newest window, finishes the activity and lowers
        // isVoting.
        assertFalse(VoteManager.isVoting)
    }

    @Test fun draggedCropFrameGivesItsRegionToTheVote() {
        capture()
        buttons()[4].performClick()
        TestSupport.idleFor(100)
        val crop = view(R.id.cropImageView) as ImageView
        val flat = (crop.drawable as BitmapDrawable).bitmap
        val service = VoteManager.getImageAcquiredListener()!!
        var cropped: Bitmap? = null
        // Wraps the service's listener so the cropped bitmap is recorded and still passed on.
        VoteManager.setImageAcquiredListener(object : VoteManager.ImageAcquiredListener {
            override fun onImageAcquired(bitmap: Bitmap) = service.onImageAcquired(bitmap).also { cropped = bitmap }
            override fun onCancelled() = service.onCancelled()
        })
        // The point at 10% of the width and half the height of the bitmap, mapped through
        // imageMatrix to view coordinates, is where the test expects the left edge of the crop
        // frame.
        val edge = floatArrayOf(flat.width * 0.1f, flat.height * 0.5f).also { crop.imageMatrix.mapPoints(it) }
        TestSupport.touch(crop, MotionEvent.ACTION_DOWN, edge[0], edge[1])
        TestSupport.touch(crop, MotionEvent.ACTION_MOVE, edge[0] + 40f, edge[1])
        // The confirm panel is hidden during the drag and shown again on release.
        assertEquals(View.GONE, view(R.id.confirmCropPanel).visibility)
        TestSupport.touch(crop, MotionEvent.ACTION_UP, edge[0] + 40f, edge[1])
        assertEquals(View.VISIBLE, view(R.id.confirmCropPanel).visibility)
        view(R.id.confirmCropButton).performClick()
        val scale = FloatArray(9).also { crop.imageMatrix.getValues(it) }[Matrix.MSCALE_X]
        // The frame is expected to start at 80% of each side; moving its left edge 40 view pixels
        // shrinks the width by 40 / scale bitmap pixels, so a 1080-wide bitmap at scale 0.5 gives
        // 864 − 80 = 784, and the height stays 80%.
        assertEquals(flat.width * 0.8 - 40 / scale, cropped!!.width.toDouble(), 1.0)
        assertEquals(flat.height * 0.8, cropped!!.height.toDouble(), 1.0)
    }

    @Test fun cancelledCropReturnsToLastTool() {
        capture()
        buttons()[1].performClick()
        buttons()[4].performClick()
        TestSupport.assertShowsWord(view(R.id.cancelCropButton))
        TestSupport.tapAt(view(R.id.cancelCropButton))
        assertEquals(View.GONE, view(R.id.cropImageArea).visibility)
        assertEquals(View.VISIBLE, view(R.id.paintBoardView).visibility)
        assertEquals(View.VISIBLE, windows()[0].visibility)
        stroke(100f)
        // Cancel returns to the tool in use before, the black pen, so the next stroke is black.
        assertEquals(Color.BLACK, pixel(150, 100))
    }
}

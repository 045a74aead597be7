/*
 * Drives the vote feature through its views under Robolectric, against the in-process FTP server
 * of VoteTestSupport, and checks both what the window shows and the files that reach the server's
 * folder. Each test opens a fresh vote window into view, which v then searches. startVote confirms
 * the options and waits for the QR code, answer writes answer files into the folder as the vote's
 * result page would, and stopVote waits for the panel where correct answers are marked.
 * showResults chains these into a finished single-choice vote for the chart tests, and tearDown
 * clears the server, files and shared vote state after each test.
 */
package com.obnerio.vote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TabHost
import android.widget.TextView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.obnerio.vote.TestSupport.app
import com.obnerio.vote.TestSupport.idleUntil
import com.obnerio.vote.TestSupport.windows
import com.obnerio.vote.VoteTestSupport.click
import com.obnerio.vote.VoteTestSupport.folder
import com.obnerio.vote.utilities.SettingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The vote view, driven from the floating button as a teacher does. */
@RunWith(RobolectricTestRunner::class)
class VoteFlowTest {
    /**
     * Set by startVote or openVoteView at the start of each test; calling v before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: View

    /**
     * The view type is inferred from the call site, as in v<TextView>(...); a wrong type shows up
     * as a ClassCastException where the result is used.
     */
    private fun <T : View> v(id: Int): T = view.findViewById(id)

    @After fun tearDown() = VoteTestSupport.cleanUp()

    /** Opens the vote view, runs setOptions and confirms; returns the vote's name once the QR shows. */
    private fun startVote(multiple: Boolean = false, setOptions: () -> Unit = {}): String {
        // The server must be up before confirm, since without it the start fails with the image
        // message, as failedStartShowsToastAndOptionPanelAgain shows.
        VoteTestSupport.startFtp()
        view = VoteTestSupport.openVoteView()
        // Switched before setOptions and confirm, so the vote starts as multiple choice.
        if (multiple) click(v(R.id.multipleOptionSwitch))
        setOptions()
        click(v(R.id.confirmOptionButton))
        // The QR panel is the sign that the start succeeded; the uploads may take a while, hence
        // the 10 second wait.
        assertTrue(idleUntil(10000) { v<View>(R.id.qrcodePanel).isShown })
        // The vote's name is the uploaded image's name without .jpg, and the pages and answer
        // files are named after it; with no .jpg in the folder, first throws
        // NoSuchElementException.
        return folder.list()!!.first { it.endsWith(".jpg") }.removeSuffix(".jpg")
    }

    private fun answer(vote: String, vararg answers: String) {
        // Answer files are named <vote>_A<index>, one per voter, and several choices in one answer
        // are joined with &: answer("v", "A", "B&C") writes v_A0 holding A and v_A1 holding B&C.
        answers.forEachIndexed { i, a -> File(folder, "${vote}_A$i").writeText(a) }
        // Returns once polling shows as many votes as answers were written.
        assertTrue(idleUntil { v<TextView>(R.id.votedCountTextView).text == "${answers.size}" })
    }

    private fun stopVote() {
        click(v(R.id.stopVoteButton))
        assertTrue(idleUntil { v<View>(R.id.selectAnswerPanel).isShown })
    }

    /**
     * Copies the pixels row by row with the bitmap's width as stride, the layout
     * RGBLuminanceSource expects, then lets HybridBinarizer turn luminance into black and white
     * for QRCodeReader, which throws NotFoundException when it finds no code, failing the test.
     */
    private fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    @Test fun confirmUploadsImageAndPagesAndShowsQrCodeOfVotePage() {
        val vote = startVote {
            val image = v<ImageView>(R.id.voteImageView)
            assertTrue(idleUntil { image.drawable != null })
            assertTrue(image.width > 0 && image.height > 0)
            // A fifth of the track: about 2.1, rounded up to three options.
            val bar = v<View>(R.id.optionSeekbar)
            TestSupport.touch(bar, MotionEvent.ACTION_DOWN, bar.width * 0.2f)
        }
        // Exactly the image and the two pages are on the server before any answer arrives.
        assertEquals(setOf("$vote.jpg", "$vote.php", "${vote}Result.php"), folder.list()!!.toSet())
        File(folder, "$vote.jpg").readBytes().let { assertNotNull(BitmapFactory.decodeByteArray(it, 0, it.size)) }
        val page = File(folder, "$vote.php").readText()
        // Three options from the seekbar touch give A to C, so C is offered and D is not.
        assertTrue(page.contains("value=\"C\"") && !page.contains("value=\"D\""))
        // The result page names the <vote>_A prefix under which answer files are saved.
        assertTrue(File(folder, "${vote}Result.php").readText().contains("${vote}_A"))
        val qr = v<ImageView>(R.id.qrcodeImageView)
        assertTrue(idleUntil { qr.drawable != null })
        // The QR code must decode to the vote page's URL as SettingManager builds it.
        assertEquals(SettingManager.getQrcodeUrl("$vote.php"), decode((qr.drawable as BitmapDrawable).bitmap))
        click(v(R.id.stopVoteButton)) // ends the polling thread
    }

    @Test fun failedStartShowsToastAndOptionPanelAgain() {
        view = VoteTestSupport.openVoteView()
        fun fails(message: Int) {
            ShadowToast.reset()
            click(v(R.id.confirmOptionButton))
            // Waits for the toast and the option panel together, since a failed start returns to
            // that panel.
            assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() != null && v<View>(R.id.initVotePanel).isShown })
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
            assertFalse(v<View>(R.id.qrcodePanel).isShown)
        }
        val network = app.getSystemService(ConnectivityManager::class.java)
        val info = network.activeNetworkInfo
        // With no active network, the start is expected to fail with the page-generation message.
        shadowOf(network).setActiveNetworkInfo(null)
        fails(R.string.fail_generate_html)
        // Restoring the saved network lets the next failure come from the missing server instead.
        shadowOf(network).setActiveNetworkInfo(info)
        fails(R.string.fail_image) // no FTP server
        VoteTestSupport.startFtp()
        File(SettingManager.getExternalCachePath(app), "cacheHtml.php").mkdirs() // page cannot be written
        // With the server running, only the page writing fails, and the test expects the same
        // message as with no network.
        fails(R.string.fail_generate_html)
        // None of the failed starts left a page on the server.
        assertTrue(folder.list()!!.none { it.endsWith(".php") })
    }

    @Test fun pollingCountsEachAnswerOnceAndStopShowsOneBoxPerOption() {
        val vote = startVote(multiple = true)
        // Its name lacks the vote's prefix, so it must not be counted.
        File(folder, "other_A1").writeText("A") // another vote's answer
        answer(vote, "A", "B&C")
        idleUntil(1600) // a later poll lists both again
        // Still two: each answer file is counted once however many polls list it, and the other
        // vote's file is ignored.
        assertEquals("2", v<TextView>(R.id.votedCountTextView).text)
        // Each QR size radio sets the image's layout height (large 700, small 300, medium 500);
        // medium comes last so every click changes the height.
        for ((id, size) in listOf(R.id.largeQrcodeRadioButton to 700, R.id.smallQrcodeRadioButton to 300,
                R.id.mediumQrcodeRadioButton to 500)) {
            click(v(id))
            assertEquals(size, v<View>(R.id.qrcodeImageView).layoutParams.height)
        }
        stopVote()
        val area = v<ViewGroup>(R.id.answerCheckArea)
        // Hidden boxes in the area are left out of the comparison.
        val boxes = (0 until area.childCount).map { area.getChildAt(it) as CheckBox }.filter { it.isShown }
        // With no seekbar touch the vote has four options, one box each; the joined B&C answer
        // adds no box of its own.
        assertEquals(listOf("A", "B", "C", "D"), boxes.map { it.text.toString() })
        // Multiple choice is marked with check boxes, so the radio area stays hidden.
        assertFalse(v<View>(R.id.answerRadioArea).isShown)
    }

    @Test fun stopWhileCountingWaitsToReconnectShowsAnswerPanelOnce() {
        VoteTestSupport.refuseLogin = 3 // the counting's, after the image's and the pages'
        startVote()
        // The refused third login makes counting fail with the FTP toast while the vote still
        // runs.
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.fail_ftp) })
        click(v(R.id.stopVoteButton))
        // Stop must still reach the answer panel, here the single-choice one with radio buttons.
        assertTrue(idleUntil(8000) { v<View>(R.id.selectAnswerPanel).isShown && v<View>(R.id.RadioC).isShown })
        idleUntil(1000)
        // A second later the login count is still three: no login follows the stop.
        assertEquals(3, VoteTestSupport.logins)
    }

    @Test fun markingCorrectAnswersUploadsThemAndOpensResults() {
        val vote = startVote(multiple = true)
        stopVote()
        val confirm = v<View>(R.id.confirmAnswerButton)
        // Confirm stays hidden until an answer is marked.
        assertFalse(confirm.isShown)
        click(v(R.id.CheckA))
        click(v(R.id.CheckC))
        assertTrue(confirm.isShown)
        click(confirm)
        val correct = File(folder, "${vote}Correct.txt")
        // Marked answers are uploaded joined with &, A and C giving A&C.
        assertTrue(idleUntil { correct.exists() && correct.readText() == "A&C" })
        assertTrue(v<View>(R.id.resultChartPanel).isShown)
        // On screen the same answers are joined with a comma.
        assertEquals("A,C", v<TextView>(R.id.correctAnswerTextView).text.toString())
        assertEquals(1, v<TabHost>(R.id.tabHost).tabWidget.childCount) // no pie for multiple choice
    }

    /** Answers B, B, C to a single-choice vote, marks B (after A, which B unchecks): the results. */
    private fun showResults() {
        val vote = startVote()
        answer(vote, "B", "B", "C")
        stopVote()
        click(v(R.id.RadioA))
        click(v(R.id.RadioB))
        assertFalse(v<RadioButton>(R.id.RadioA).isChecked)
        click(v(R.id.confirmAnswerButton))
        // Waits for the marked answer's upload before the tests read the charts.
        assertTrue(idleUntil { File(folder, "${vote}Correct.txt").exists() })
    }

    @Test fun resultsChartAnswersPerOptionWithCorrectOneHighlighted() {
        showResults()
        val bar = v<BarChart>(R.id.barChart)
        // The chart spans the window's width inside its padding.
        assertEquals(view.width - view.paddingLeft - view.paddingRight, bar.width) // the panel fills the window
        // One bar per option A to D, its height the count of answers: B, B, C give 0, 2, 1, 0.
        assertEquals(listOf(0f, 2f, 1f, 0f), bar.data.dataSet.entries.map { it.y })
        // The bar for B, at x 1, is highlighted as the correct one.
        assertEquals(listOf(1f), bar.highlighted.map { it.x })
        // The pie has slices only for options that got answers.
        assertEquals(listOf("B", "C"), v<PieChart>(R.id.pieChart).data.dataSet.entries.map { it.label })
        // A single-choice vote gets two tabs, bar and pie.
        assertEquals(2, v<TabHost>(R.id.tabHost).tabWidget.childCount)
        assertEquals("B", v<TextView>(R.id.correctAnswerTextView).text.toString())
    }

    @Test fun closeRemovesVoteWindowAndFilesAndStopsBlinking() {
        showResults()
        val cache = File(SettingManager.getExternalCachePath(app))
        click(v(R.id.closeVoteButton))
        // The correct answer file is not among the files the vote deletes.
        assertTrue(idleUntil { folder.list()!!.all { it.endsWith("Correct.txt") } && cache.list()!!.isEmpty() })
        // The vote window is gone from the window list.
        assertNull(VoteTestSupport.voteWindow())
        // The first remaining window is visible.
        assertEquals(View.VISIBLE, windows()[0].visibility)
        val bar = v<BarChart>(R.id.barChart)
        idleUntil(900) // a blink tick under way ends
        // Taken after any tick under way; if blinking went on, the next tick would replace this
        // array.
        val highlighted = bar.highlighted
        idleUntil(1000) // each blink tick sets a new highlight array
        assertSame(highlighted, bar.highlighted)
    }

    @Test fun contactButtonShowsContactPanelAndCloseHidesIt() {
        view = VoteTestSupport.openVoteView()
        val panel = v<ViewGroup>(R.id.contactUsView)
        TestSupport.tapAt(v(R.id.contactUsButton))
        assertTrue(panel.isShown)
        val logo = v<ImageView>(R.id.logoImageView)
        assertTrue(idleUntil { logo.drawable != null })
        assertTrue(panel.getChildAt(1).top >= logo.bottom) // the contact text stands below the logo
        TestSupport.assertShowsWord(v(R.id.closeContactButton))
        TestSupport.tapAt(v(R.id.closeContactButton))
        assertFalse(panel.isShown)
    }
}

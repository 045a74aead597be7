/*
 * Serves the pages HtmlMaker produces with PHP's built-in web server from a temporary folder and
 * posts forms to the result page as a browser would, then checks the answer files that page writes
 * beside it. Running it needs a php executable on the path. Each test builds the pages, starts one
 * server through serve and talks to it through request; tearDown stops the process and deletes the
 * folder.
 */
package com.obnerio.vote

import com.obnerio.vote.TestSupport.app
import com.obnerio.vote.TestSupport.idleUntil
import com.obnerio.vote.model.VoteHtmlData
import com.obnerio.vote.utilities.HtmlMaker
import com.obnerio.vote.utilities.SettingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files

/** The pages HtmlMaker makes, served by php-cli as the web server serves the FTP folder. */
@RunWith(RobolectricTestRunner::class)
class VotePageTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own empty folder.
     */
    private val dir = Files.createTempDirectory("www").toFile()
    private var php: Process? = null
    private var port = 0

    @After fun tearDown() {
        php?.destroy()
        php?.waitFor()
        dir.deleteRecursively()
    }

    private fun pages(multiple: Boolean, vararg options: String): VoteHtmlData? {
        VoteTestSupport.initSettings()
        // The image URL is the QR URL of v1.jpg, which the multiple-choice test expects in the
        // page's img tag.
        val image = SettingManager.getQrcodeUrl("v1.jpg")
        return if (multiple) HtmlMaker.getMultipleVotePhpFile("v1", image, arrayOf(*options), app)
        else HtmlMaker.getVotePhpFile("v1", image, arrayOf(*options), app)
    }

    /** Puts the pages beside each other as v1.php and v1Result.php, serves them; returns v1.php. */
    private fun serve(data: VoteHtmlData?): String {
        data!!.voteHtmlFile.copyTo(File(dir, "v1.php"))
        data.voteHtmlResultFile.copyTo(File(dir, "v1Result.php"))
        // Binding port 0 picks a free port; the socket is closed again so php can bind it.
        port = ServerSocket(0).use { it.localPort }
        // php -S host:port -t dir serves dir; its output is discarded so an unread pipe cannot
        // fill up and stall the process.
        php = ProcessBuilder("php", "-S", "${SettingManager.ftpServerIp}:$port", "-t", dir.path)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Waits until the server accepts connections before the first request.
        idleUntil { runCatching { Socket(SettingManager.ftpServerIp, port).close() }.isSuccess }
        return request("v1.php")
    }

    private fun request(page: String, body: String? = null): String {
        val connection = URL("http://${SettingManager.ftpServerIp}:$port/$page").openConnection() as HttpURLConnection
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // The body is form-encoded, and repeated keys carry several choices, as in
            // option=A&option=C.
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // HttpURLConnection's inputStream throws on an HTTP error status, so a failing PHP page
        // fails the test.
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    /**
     * Reads every answer file v1_A*; directory order is not fixed, hence the sort before
     * comparing.
     */
    private fun answers() = dir.list()!!.filter { it.startsWith("v1_A") }.map { File(dir, it).readText() }

    @Test fun multipleChoicePageSavesEveryChosenOptionJoinedInNewFile() {
        val page = serve(pages(true, "A", "B", "C"))
        assertTrue(page.contains("<img src=\"${SettingManager.getQrcodeUrl("v1.jpg")}\""))
        assertTrue(page.contains("action=\"v1Result.php\""))
        assertEquals(3, Regex("name=\"option\" type=\"checkbox\"").findAll(page).count())
        // A and C go into one file as A&C, and the second post adds a separate file holding B.
        assertTrue(request("v1Result.php", "option=A&option=C").contains("Thank you"))
        request("v1Result.php", "option=B")
        assertEquals(listOf("A&C", "B"), answers().sorted())
    }

    @Test fun singleChoicePageHasOneRadioPerOptionAndEmptyPostSavesNothing() {
        val page = serve(pages(false, "A", "B"))
        assertEquals(2, Regex("name=\"option\" type=\"radio\"").findAll(page).count())
        // An empty post writes no answer file at all.
        request("v1Result.php", "")
        assertEquals(emptyList<String>(), answers())
    }
}

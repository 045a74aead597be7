/*
 * Checks that LogManager writes to the file at SettingManager.getLogFilePath on its own handler
 * thread, not on the caller's: entries are queued, each starts a new line with a bracketed
 * timestamp, and logDebug writes only while isDebug is true.
 */
package com.obnerio.vote

import com.obnerio.vote.TestSupport.app
import com.obnerio.vote.utilities.LogManager
import com.obnerio.vote.utilities.SettingManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.concurrent.CountDownLatch

class LogTest : AppTest() {
    private val file get() = File(SettingManager.getLogFilePath(app))
    private fun waitFor(text: String) = assertTrue(TestSupport.idleUntil { file.exists() && text in file.readText() })

    @Test fun logAppendsTimestampedLinesOnItsOwnThread() {
        file.delete()
        val gate = CountDownLatch(1)
        // Blocking the log handler on a latch holds back both queued writes, so a missing file
        // proves the calling thread wrote nothing itself.
        LogManager.logHandler.post { gate.await() }
        LogManager.log("first", app)
        LogManager.log(Exception("second"), app)
        assertFalse(file.exists())
        gate.countDown()
        waitFor("second")
        // Matches a newline, then a bracketed four-digit year and two-digit month, day, hour,
        // minute and second, then a space; the exception is written as its toString.
        val stamp = "\n\\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d] "
        assertTrue(Regex("${stamp}first${stamp}java.lang.Exception: second").matches(file.readText()))
    }

    @Test fun logDebugWritesOnlyWhileDebug() {
        LogManager.logDebug("hidden", app)
        LogManager.log("marker", app)
        // The handler runs entries in order, so once marker is written, hidden would already be in
        // the file had it been logged.
        waitFor("marker")
        LogManager.isDebug = true
        LogManager.logDebug("shown", app)
        waitFor("shown")
        assertFalse("hidden" in file.readText())
    }
}

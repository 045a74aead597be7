/*
 * Appends timestamped lines to the log file on one background HandlerThread. Callers on any thread
 * return at once, and writes keep the order in which they were posted.
 */
package com.obnerio.vote.utilities

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.io.FileOutputStream
import java.text.SimpleDateFormat

object LogManager {

    /**
     * Started in init and never quit, so the thread lives as long as the object does.
     */
    val logThread : HandlerThread = HandlerThread("Log")
    val logHandler : Handler

    /**
     * Gates logDebug only; log always writes.
     */
    var isDebug = false

    init {
        logThread.start()
        logHandler = Handler(logThread.looper)
    }

    fun logDebug(text: String, context: Context) {
        if (!isDebug) {
            return
        }

        log(text, context)
    }

    fun log(text: String, context: Context) {

        // The file is opened in append mode for each entry. Each entry starts with a newline, and
        // any exception while writing is swallowed, so a failed entry is silently lost.
        logHandler.post {
            try {
                // HH is the 24-hour clock, so entries order by time across the day.
                val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                val outputString = "\n[" + simpleDateFormat.format(System.currentTimeMillis()) + "] " + text
                val outputStream = FileOutputStream(SettingManager.getLogFilePath(context), true)
                outputStream.use { it.write(outputString.toByteArray()) }
            } catch (ex : Exception) {
            }
        }
    }

    fun log(ex: Exception, context: Context) {
        log(ex.toString(), context)
    }
}

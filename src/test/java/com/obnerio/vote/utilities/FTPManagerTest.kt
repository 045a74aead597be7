/*
 * Checks that FTPManager turns down a login with the wrong password and keeps no connection, so an
 * upload afterwards fails too.
 */
package com.obnerio.vote.utilities

import com.obnerio.vote.VoteTestSupport
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FTPManagerTest {
    private val ftp = FTPManager()

    @After fun tearDown() = VoteTestSupport.cleanUp()

    private fun connect() = ftp.connect(SettingManager.ftpServerIp, SettingManager.ftpUsername, SettingManager.ftpPassword)

    @Test fun wrongPasswordFailsAndKeepsNoConnection() {
        // The server expects the password other, not the one in the settings that connect sends.
        VoteTestSupport.startFtp(pass = "other")
        assertFalse(connect())
        assertFalse(ftp.uploadFile(File.createTempFile("vote", ".txt").path, SettingManager.ftpFolderName, "x"))
    }
}

package com.obnerio.vote

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.Button
import com.obnerio.vote.TestSupport.idleUntil
import com.obnerio.vote.TestSupport.tap
import com.obnerio.vote.TestSupport.windows
import com.obnerio.vote.utilities.ChartHelper
import com.obnerio.vote.utilities.SettingManager
import com.obnerio.vote.utilities.VoteManager
import com.obnerio.vote.viewmodel.SnapshotUtil
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.ftplet.FtpletResult
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files

/** An in-process FTP server and the vote view, reached as the app reaches it. */
object VoteTestSupport {
    private var server: FtpServer? = null
    private val root: File = Files.createTempDirectory("ftp").toFile()
    val folder get() = File(root, SettingManager.ftpFolderName)
    /** Logins the server has taken since it started; the one numbered refuseLogin is turned away. */
    @Volatile var logins = 0
    var refuseLogin = 0

    fun initSettings() {
        if (!SettingManager.isInitialized) SettingManager.init(TestSupport.app)
    }

    /** Serves root, holding the FTP folder, to the settings' user; pass sets another password. */
    fun startFtp(pass: String? = null) {
        initSettings()
        folder.mkdirs()
        logins = 0
        server = newServer(pass).apply { start() }
    }

    private fun newServer(pass: String?): FtpServer {
        val factory = FtpServerFactory()
        factory.addListener("default", ListenerFactory().apply {
            serverAddress = SettingManager.ftpServerIp
            port = 21
        }.createListener())
        factory.ftplets = hashMapOf("logins" to object : DefaultFtplet() {
            override fun beforeCommand(session: FtpSession, request: FtpRequest): FtpletResult? =
                if (request.command == "PASS" && ++logins == refuseLogin) FtpletResult.DISCONNECT
                else super.beforeCommand(session, request)
        })
        factory.userManager.save(BaseUser().apply {
            name = SettingManager.ftpUsername
            password = pass ?: SettingManager.ftpPassword
            homeDirectory = root.path
            authorities = listOf(WritePermission())
        })
        return factory.createServer()
    }

    /** For @After: the server (ending a vote's polling thread), its files, cache and shared state. */
    fun cleanUp() {
        server?.stop()
        server = null
        refuseLogin = 0
        // The port comes free a moment after stop; the next test may need it closed or free.
        idleUntil { runCatching { ServerSocket().use { it.bind(InetSocketAddress(SettingManager.ftpServerIp, 21)) } }.isSuccess }
        root.listFiles()?.forEach { it.deleteRecursively() }
        File(SettingManager.getExternalCachePath(TestSupport.app)).deleteRecursively()
        VoteManager.resetVote()
        SnapshotUtil.release()
        ChartHelper.stop()
    }

    /** A tap, then the click it posts. */
    fun click(view: View) {
        tap(view)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Service, capture, the vote satellite, crop confirm: returns the vote window. */
    fun openVoteView(): View {
        TestSupport.startFloatingService()
        val snapshot = TestSupport.openSnapshot(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
                .apply { eraseColor(Color.BLUE) })
        val satellites = { windows().filterIsInstance<Button>() }
        idleUntil { satellites().size == 5 }
        click(satellites().last())
        click(snapshot.get().findViewById(R.id.confirmCropButton))
        return voteWindow()!!
    }

    fun voteWindow() = windows().firstOrNull { it.findViewById<View>(R.id.initVotePanel) != null }
}

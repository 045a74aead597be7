/*
 * Holds display metrics and server settings in process-wide mutable fields, which init fills once
 * from a Context; until then the sizes are 0, the density is 1 and the strings keep their initial
 * values, and isInitialized becomes true only after every other field is set. isPortrait and
 * getDpValue derive from the stored metrics, getQrcodeUrl joins the stored base URL with the FTP
 * folder name, and the path helpers build locations under the app's own storage.
 */
package com.obnerio.vote.utilities

import android.content.Context
import com.obnerio.vote.R
import java.io.File
import java.net.NetworkInterface

/**
 * Display size and server settings. The server values come from res/values/settings.xml, read
 * once by init.
 */
object SettingManager {
    var isInitialized = false
    var resolutionWidth = 0
    var resolutionHeight = 0
    /**
     * True only when the height is strictly greater than the width, so a square display counts as
     * landscape, and before init (both 0) it is false.
     */
    val isPortrait: Boolean
        get() = resolutionWidth < resolutionHeight

    var ftpServerIp = ""
    var ftpUsername = ""
    var ftpPassword = ""
    var ftpFolderName = ""
    var loginFtpServerIp = ""
    var loginFtpUsername = ""
    var loginFtpPassword = ""
    var loginFilePath = ""
    var macAddress = ""
    private var qrcodeBaseUrl = ""
    private var density = 1f

    fun init(context: Context) {
        val metrics = context.resources.displayMetrics
        resolutionWidth = metrics.widthPixels
        resolutionHeight = metrics.heightPixels
        density = metrics.density

        ftpServerIp = context.getString(R.string.ftp_server_ip)
        ftpUsername = context.getString(R.string.ftp_username)
        ftpPassword = context.getString(R.string.ftp_password)
        ftpFolderName = context.getString(R.string.ftp_folder_name)
        qrcodeBaseUrl = context.getString(R.string.qrcode_base_url)
        loginFtpServerIp = context.getString(R.string.login_ftp_server_ip)
        loginFtpUsername = context.getString(R.string.login_ftp_username)
        loginFtpPassword = context.getString(R.string.login_ftp_password)
        // Built from the app's internal files folder, not read from resources like the values
        // above.
        loginFilePath = context.filesDir.absolutePath + "/login.dat"
        macAddress = readMacAddress()
        // Set last, so a caller that checks this flag on the same thread finds every field above
        // already filled.
        isInitialized = true
    }

    /**
     * Converts dp to pixels with the display density.
     */
    fun getDpValue(dp: Int): Float {
        // For example, a density of 2.0 turns 24 dp into 48f; before init the density is 1, so dp
        // comes back unchanged.
        return dp * density
    }

    /**
     * Public URL of a file uploaded into the FTP folder.
     */
    fun getQrcodeUrl(fileName: String): String {
        // No slash is trimmed, so with folder f and file a.png the result is the base URL followed
        // by "/f/a.png", and a base that ends in a slash gives a double slash.
        return "$qrcodeBaseUrl/$ftpFolderName/$fileName"
    }

    fun getExternalCachePath(context: Context): String {
        // Falls back to the internal cache when externalCacheDir is null; the result of mkdirs is
        // ignored, so a folder that cannot be created still yields its path.
        val folder = context.externalCacheDir ?: context.cacheDir
        folder.mkdirs()
        return folder.absolutePath
    }

    /**
     * Kept outside the cache folder, which closing a vote empties.
     */
    fun getLogFilePath(context: Context): String {
        return File(context.filesDir, "vote.log").absolutePath
    }

    private fun readMacAddress(): String {
        try {
            // Takes the first interface in enumeration order whose hardware address is non-empty;
            // each byte becomes two upper-case hex digits with colons between, so the bytes 0x0A
            // and -1 give "0A:FF". Any exception while enumerating ends the search.
            for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
                val address = networkInterface.hardwareAddress ?: continue
                if (address.isEmpty()) continue
                return address.joinToString(":") { String.format("%02X", it) }
            }
        } catch (ex: Exception) {
        }
        return ""
    }
}

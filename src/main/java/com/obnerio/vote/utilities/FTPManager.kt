package com.obnerio.vote.utilities

import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * FTP on port 21 with Apache commons-net. Each thread that connects gets its own connection, so
 * the polling, upload and clean-up threads of one vote do not share a socket.
 */
class FTPManager {
    private val client = ThreadLocal<FTPClient>()

    /**
     * Returns false when the server cannot be reached or refuses the login.
     */
    fun connect(ip: String, user: String, password: String): Boolean {
        closeFTP()
        val ftpClient = FTPClient()
        try {
            ftpClient.connectTimeout = 5000
            ftpClient.connect(ip, 21)
            if (!FTPReply.isPositiveCompletion(ftpClient.replyCode) || !ftpClient.login(user, password)) {
                ftpClient.disconnect()
                return false
            }
            ftpClient.enterLocalPassiveMode()
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
            client.set(ftpClient)
            return true
        } catch (ex: Exception) {
            if (ftpClient.isConnected) ftpClient.disconnect()
            return false
        }
    }

    fun changeDirectory(path: String): Boolean {
        return client.get()?.changeWorkingDirectory(path) ?: false
    }

    fun uploadFile(localPath: String, remoteName: String): Boolean {
        val ftpClient = client.get() ?: return false
        return FileInputStream(localPath).use { ftpClient.storeFile(remoteName, it) }
    }

    fun uploadFile(localPath: String, folder: String, name: String): Boolean {
        return uploadFile(localPath, "$folder/$name")
    }

    /**
     * A failed download leaves no local file behind.
     */
    fun downloadFile(localPath: String, remotePath: String): Boolean {
        val ftpClient = client.get() ?: return false
        val isDownloaded = FileOutputStream(localPath).use { ftpClient.retrieveFile(remotePath, it) }
        if (!isDownloaded) File(localPath).delete()
        return isDownloaded
    }

    fun deleteFile(remotePath: String): Boolean {
        return client.get()?.deleteFile(remotePath) ?: false
    }

    /**
     * Names of the files in folder that start with prefix.
     */
    fun getFiles(prefix: String, folder: String): List<String> {
        val names = client.get()?.listNames(folder) ?: return emptyList()
        return names.map { it.substringAfterLast('/') }.filter { it.startsWith(prefix) }
    }

    fun closeFTP() {
        val ftpClient = client.get() ?: return
        client.remove()
        try {
            ftpClient.logout()
        } catch (ex: Exception) {
        }
        if (ftpClient.isConnected) ftpClient.disconnect()
    }
}

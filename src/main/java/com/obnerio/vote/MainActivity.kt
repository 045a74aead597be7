/*
 * Entry activity that starts the floating service once both runtime permissions and the overlay
 * permission are granted. On create, and again from onRequestPermissionsResult and from
 * onActivityResult for the overlay request code, it calls start. start initialises SettingManager
 * and then starts the service unless it is already running, and finishes the activity.
 * startService checks permissions once more before launching. SnapshotUtil is released when the
 * activity is destroyed. checkLogin compares a stored login file against the device's MAC address,
 * and startLogin hands over to LoginActivity.
 */
package com.obnerio.vote

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obnerio.vote.utilities.FTPManager
import com.obnerio.vote.utilities.LogManager
import com.obnerio.vote.utilities.OVERLAY_REQUEST_CODE
import com.obnerio.vote.utilities.PermissionManager
import com.obnerio.vote.utilities.SettingManager
import com.obnerio.vote.view.ProgressView
import com.obnerio.vote.viewmodel.SnapshotUtil
import java.io.File

class MainActivity : AppCompatActivity() {
    private var errorPanel: LinearLayout?= null
    private var errorTextView: TextView?= null
    /**
     * Set to true once onCreate has finished.
     */
    private var isCreated = false
    private var progressPanel: ProgressView?= null
    private var tempProductKeyFilePath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // askPermission short-circuits, so the overlay permission is checked only when the runtime
        // permissions pass.
        if(askPermission()) start()
        isCreated = true
    }

    override fun onDestroy() {
        SnapshotUtil.release()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun start(){
        // Must come first, since the values used afterwards, such as macAddress and loginFilePath,
        // are read from SettingManager.
        SettingManager.init(this)

        // Any exception while starting is only logged, so a failed start does not crash the
        // activity.
        try{
            startVote()
        }catch(ex: Exception){
            LogManager.log("Failed to start float service due to $ex.", this)
        }
    }

    private fun startVote(){
        if(!checkServiceExisted()) startService()
        finish()
    }

    private fun checkLogin(): Boolean {
        val loginFile = File(SettingManager.loginFilePath)
        // The login file holds the MAC address it was written for.
        if(!loginFile.exists()) return false
        val loginText = loginFile.readText()
        // Only an exact match counts; content that differs at all, even by a trailing newline,
        // causes the file to be deleted and login to be required again.
        if(SettingManager.macAddress != loginText) {
            loginFile.delete()
            return false
        }

        return true
    }

    private fun startLogin(){
        val intent = Intent(this, LoginActivity::class.java)
        // With CLEAR_TOP, if LoginActivity is already in the task, the activities above it are
        // closed instead of a second copy being stacked.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    // Registers this device's MAC address in the product key file on the FTP server.
    // Returns -1 on success, otherwise the string resource id of the error.
    private fun checkProductKey(productKey: String): Int{
        val tempFileName = "Vot_$productKey.dat"
        tempProductKeyFilePath = "${this.applicationInfo.dataDir}/$tempFileName"

        try {
            val ftpManager = FTPManager()
            if (ftpManager.connect(SettingManager.loginFtpServerIp, SettingManager.loginFtpUsername, SettingManager.loginFtpPassword)) {
                val isSuccessfully = ftpManager.downloadFile(tempProductKeyFilePath, tempFileName)
                ftpManager.closeFTP()
                if(!isSuccessfully) return R.string.fail_wrong_productkey
            }
        }catch(ex: Exception){
            Log.e("Startup", "Failed to download prk file due to $ex")
            LogManager.log("Failed to download prk file due to $ex", this)
            return R.string.fail_login
        }

        val tempFile = File(tempProductKeyFilePath)
        // Example: "aa,bb" gives two entries; an empty file gives one empty entry, which is not
        // counted below.
        val macAddresses = tempFile.readText().split(',')
        if(macAddresses.contains(SettingManager.macAddress)) return -1

        var actualRegisteredCount = 0
        for(address in macAddresses){
            if(address.isNotEmpty()) actualRegisteredCount++
        }
        // Five registered devices per key is the limit.
        if(actualRegisteredCount >= 5) return R.string.fail_full_register

        try {
            // A comma is written only when entries exist, so the list never starts with a
            // separator.
            if(actualRegisteredCount > 0) tempFile.appendText(",")
            tempFile.appendText(SettingManager.macAddress)
            val ftpManager = FTPManager()
            if (ftpManager.connect(SettingManager.loginFtpServerIp, SettingManager.loginFtpUsername, SettingManager.loginFtpPassword)) {
                val isSuccessfully = ftpManager.uploadFile(tempProductKeyFilePath, tempFile.name)
                ftpManager.closeFTP()
                if (!isSuccessfully) return R.string.fail_login
            }
        }catch(ex: Exception){
            Log.e("Startup", "Failed to upload prk file due to $ex")
            LogManager.log("Failed to upload prk file due to $ex", this)
            return R.string.fail_login
        }

        // Failure to write the login file is logged but does not change the successful result.
        try{
            val file = File(SettingManager.loginFilePath)
            file.createNewFile()
            file.writeText(SettingManager.macAddress)
        }catch(ex: Exception){
            Log.e("Startup", "Failed to generate login file due to $ex")
            LogManager.log("Failed to generate login file due to $ex", this)
        }

        try{
            tempFile.delete()
        }catch(ex: Exception){
            Log.e("Startup", "Failed to delete temp prk file due to $ex")
            LogManager.log("Failed to delete temp prk file due to $ex", this)
        }

        return -1
    }

    private fun checkServiceExisted(): Boolean{
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches on the fully qualified class name of FloatingService.
        for(service in manager.getRunningServices(Int.MAX_VALUE))
            if(FloatingService::class.java.name == service.service.className){
                Log.d("Main", "Service has already existed.")
                return true
            }
        return false
    }

    private fun startService(){
        // Permissions are checked again here; if they fail, no service starts, although startVote
        // still finishes the activity.
        if(askPermission()) {
            startService(Intent(this.applicationContext, FloatingService::class.java))
            finishAndRemoveTask()
        }
    }

    private fun askPermission(): Boolean{
        return (PermissionManager.checkPermissions(this)
                && PermissionManager.checkOverlay(this))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs for any request code: whenever the checks now pass, the start flow resumes.
        if(askPermission()) start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only OVERLAY_REQUEST_CODE restarts; startService checks permissions again before launching.
        if (requestCode == OVERLAY_REQUEST_CODE)
            start()
    }
}

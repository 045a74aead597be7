/*
 * Shows the login panel, and each tap on the login button resets the progress and error views,
 * then starts the floating service unless it is already running and closes the activity. Control
 * runs start → checkServiceExisted → startService. A background HandlerThread is started while the
 * views are set up and is quit in onDestroy. checkProductKey works on a comma-separated list of
 * MAC addresses fetched by FTP: it adds this device's address when fewer than five are listed,
 * uploads the list back and writes a local login file holding the address.
 */
package com.obnerio.vote

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.obnerio.vote.utilities.FTPManager
import com.obnerio.vote.utilities.LogManager
import com.obnerio.vote.utilities.SettingManager
import com.obnerio.vote.view.ProgressView
import java.io.File

class LoginActivity : AppCompatActivity() {
    private var errorPanel: LinearLayout?= null
    private var errorTextView: TextView?= null
    private var progressPanel: ProgressView?= null
    /**
     * Set by checkProductKey to the local copy of the key file inside the app's data directory.
     */
    private var tempProductKeyFilePath = ""
    /**
     * A Thread may be started only once, so initLogin must run only once per instance; onCreate is
     * its only caller.
     */
    private val startupHandlerThread = HandlerThread("Startup")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initLogin()
    }

    override fun onDestroy() {
        // quitSafely lets messages already due run before the looper stops.
        startupHandlerThread.quitSafely()
        super.onDestroy()
    }

    private fun initLogin() {
        val loginPanel = findViewById<ConstraintLayout>(R.id.loginPanel)
        loginPanel?.let { 
            it.visibility = View.VISIBLE
        }

        // The thread has to be started before its looper is read, because getLooper returns null
        // for a thread that was never started.
        startupHandlerThread.start()
        Handler(startupHandlerThread.looper)

        findViewById<EditText>(R.id.productKeyEditText)

        val loginButton = findViewById<ImageButton>(R.id.loginImageButton)
        loginButton?.let {
            // Clears any error left by an earlier attempt before starting again.
            it.setOnClickListener {
                progressPanel?.visibility = View.VISIBLE
                errorPanel?.visibility = View.GONE
                errorTextView?.text = ""
                start()
            }
        }
        // These fields are assigned after the listener is installed, which works because the
        // listener reads them only on a click, after initLogin has returned.
        errorPanel = findViewById(R.id.errorPanel)
        errorTextView = findViewById(R.id.loginErrorTextView)
        progressPanel = findViewById(R.id.progressPanel)
    }

    // Registers this device's MAC address in the product key file on the FTP server.
    // Returns -1 on success, otherwise the string resource id of the error.
    private fun checkProductKey(productKey: String): Int{
        // For key "ABC" the name is "Vot_ABC.dat"; the same name is used on the server and for the
        // local copy.
        val tempFileName = "Vot_$productKey.dat"
        tempProductKeyFilePath = "${this.applicationInfo.dataDir}/$tempFileName"

        try {
            val ftpManager = FTPManager()
            if (ftpManager.connect(SettingManager.loginFtpServerIp, SettingManager.loginFtpUsername, SettingManager.loginFtpPassword)) {
                ftpManager.changeDirectory("/www/enc")
                val isSuccessfully = ftpManager.downloadFile(tempProductKeyFilePath, tempFileName)
                ftpManager.closeFTP()
                // A failed download of that name is reported as a wrong product key.
                if(!isSuccessfully) return R.string.fail_wrong_productkey
            }
        }catch(ex: Exception){
            Log.e("Startup", "Failed to download prk file due to $ex")
            LogManager.log("Failed to download prk file due to $ex", this)
            return R.string.fail_login
        }

        val tempFile = File(tempProductKeyFilePath)
        // Example: "aa,bb" splits into two entries; an empty file splits into one empty entry. If
        // this device is already listed, nothing is uploaded.
        val macAddresses = tempFile.readText().split(',')
        if(macAddresses.contains(SettingManager.macAddress)) return -1

        var actualRegisteredCount = 0
        for(address in macAddresses){
            // Empty entries, such as the one from an empty file, are not counted.
            if(address.isNotEmpty()) actualRegisteredCount++
        }
        // At most five devices may be registered to one key.
        if(actualRegisteredCount >= 5) return R.string.fail_full_register

        try {
            // The comma is added only after existing entries, so "" becomes "mac" and "aa,bb"
            // becomes "aa,bb,mac".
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

        // A failure here is only logged; the registration still counts as successful.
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

    private fun start(){
        // Checking first keeps a second copy of the service from being started.
        if(!checkServiceExisted()) startService()
        finish()
    }

    private fun checkServiceExisted(): Boolean{
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for(service in manager.getRunningServices(Int.MAX_VALUE))
            if(FloatingService::class.java.name == service.service.className){
                Log.d("Main", "Service has already existed.")
                return true
            }
        return false
    }

    private fun startService(){
        // Started from the application context so the intent is not tied to this activity;
        // finishAndRemoveTask also drops the task from recents.
        startService(Intent(this.applicationContext, FloatingService::class.java))
        finishAndRemoveTask()
    }
}

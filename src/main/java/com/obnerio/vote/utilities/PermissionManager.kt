/*
 * Checks the runtime permissions an activity needs and asks for any that are missing. Both public
 * methods return true only when nothing is missing; otherwise they start the request and return
 * false, and the answer reaches the activity later under PERMISSION_REQUEST_CODE or
 * OVERLAY_REQUEST_CODE.
 */
package com.obnerio.vote.utilities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat

object PermissionManager {


    /**
     * The checks short-circuit, and if any one fails, the whole list is requested in a single
     * call.
     */
    fun checkPermissions(activity: Activity): Boolean {
        if (checkReadExternalStoragePermission(activity) &&
            checkWriteExternalStoragePermission(activity) &&
            checkNetworkStatePermission(activity)
        ) {
            return true
        }
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CHANGE_NETWORK_STATE
            ),
            PERMISSION_REQUEST_CODE
        )
        return false
    }

    /**
     * Only PERMISSION_GRANTED counts; a denied permission gives false.
     */
    private fun checkWriteExternalStoragePermission(activity: Activity): Boolean {
        return (ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED)
    }

    private fun checkReadExternalStoragePermission(activity: Activity): Boolean {
        return (ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED)
    }

    private fun checkNetworkStatePermission(activity: Activity): Boolean {
        return (ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_NETWORK_STATE
        ) == PackageManager.PERMISSION_GRANTED)
    }


    fun checkOverlay(activity: Activity): Boolean {
        // Below API 23 the overlay permission is granted at install time, so the method returns
        // true without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(activity)) {

                /** if not construct intent to request permission  */
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.packageName)
                )
                /** request permission via start activity for result  */activity.startActivityForResult(
                intent,
                OVERLAY_REQUEST_CODE
            )
                return false
            }
        }
        return true
    }
}

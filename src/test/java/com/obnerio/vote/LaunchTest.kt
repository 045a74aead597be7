/*
 * Covers the start paths of MainActivity: with the runtime permissions and overlay permission it
 * starts FloatingService and finishes; without a runtime permission it requests them with code
 * 2222 and starts after the result; without overlay permission it opens the overlay settings
 * screen for result 1001 and starts once the permission is on. A FloatingService already listed as
 * running is not started again, and LoginActivity's button shows progress, starts the service and
 * closes.
 */
package com.obnerio.vote

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.provider.Settings
import android.view.View
import com.obnerio.vote.TestSupport.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class LaunchTest : AppTest() {
    private val perms = arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, ACCESS_NETWORK_STATE)
    private val floating = FloatingService::class.java.name
    private fun grant() = shadowOf(app).grantPermissions(*perms)
    /**
     * The class name of the next started service, or null if none; Robolectric removes each
     * service from its queue as it is read, so each call sees a start only once.
     */
    private fun started() = shadowOf(app).nextStartedService?.component?.className
    /**
     * Only create() runs, so these tests show that the decision is made within onCreate.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).create().get()

    @Test fun launchWithGrantsStartsServiceAndCloses() {
        grant()
        ShadowSettings.setCanDrawOverlays(true)
        val activity = launch()
        assertEquals(floating, started())
        assertTrue(activity.isFinishing)
    }

    @Test fun missingPermissionAsksAndStartsOnceGranted() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = launch()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(2222, request.requestCode)
        assertTrue(READ_EXTERNAL_STORAGE in request.requestedPermissions)
        assertNull(started())
        // Without the permission the activity stays open and waits for the result.
        assertFalse(activity.isFinishing)
        grant()
        // IntArray(3) holds three zeros, which equal PackageManager.PERMISSION_GRANTED, and
        // grant() above lets a fresh permission check pass as well.
        activity.onRequestPermissionsResult(2222, perms, IntArray(3))
        assertEquals(floating, started())
        assertTrue(activity.isFinishing)
    }

    @Test fun missingOverlayOpensSettingsAndStartsOnResult1001() {
        grant()
        val activity = launch()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals(1001, request.requestCode)
        assertNull(started())
        ShadowSettings.setCanDrawOverlays(true)
        // The permission is switched on before the result is delivered, so the start here depends
        // on the state seen when the result arrives.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(floating, started())
    }

    @Test fun runningServiceIsNotStartedAgain() {
        grant()
        ShadowSettings.setCanDrawOverlays(true)
        // Lists FloatingService among the running services, so the launch finishes at once without
        // a new start.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(
                ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, floating) }))
        assertTrue(launch().isFinishing)
        assertNull(started())
    }

    @Test fun loginButtonShowsProgressStartsServiceAndCloses() {
        // setup() takes the activity through create, start and resume, so the login panel is laid
        // out before the tap.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginPanel).visibility)
        TestSupport.assertShowsWord(activity.findViewById(R.id.loginImageButton))
        TestSupport.tapAt(activity.findViewById(R.id.loginImageButton))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressPanel).visibility)
        assertEquals(floating, started())
        assertTrue(activity.isFinishing)
    }
}

/*
 * Checks in one test what MainActivity sets up when it starts: the page and its bridge object, the
 * service binding, the media broadcast receiver, a single network callback, the audio permission
 * request and the battery optimisation settings screen.
 */
package com.renlevan.tqwa

import android.Manifest
import android.net.ConnectivityManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun `start loads the page with the bridge, binds the service and registers the listeners`() {
        val t = TestApp()
        val app = shadowOf(t.app)

        assertEquals("file:///android_asset/index.html", shadowOf(t.webView).lastLoadedUrl)
        assertTrue(shadowOf(t.webView).getJavascriptInterface("Android") is WebAppInterface)
        assertEquals(1, app.boundServiceConnections.size)
        assertTrue(app.registeredReceivers.any { it.intentFilter.hasAction("com.renlevan.tqwa.MEDIA_ACTION") })
        val connectivity = t.app.getSystemService(ConnectivityManager::class.java)
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
        assertTrue(Manifest.permission.READ_MEDIA_AUDIO in shadowOf(t.activity).lastRequestedPermission.requestedPermissions)
        // The battery settings screen is the first activity started after the activity itself.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(t.activity).nextStartedActivity.action)
    }
}

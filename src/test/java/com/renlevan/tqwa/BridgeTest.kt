/*
 * Tests the JavaScript bridge and MainActivity through TestApp. Effects are checked mostly as the
 * scripts the activity evaluates in its WebView, plus files, preferences, started intents and
 * toasts. waitForScript idles the main looper and sleeps between tries, so results that finish off
 * the main thread, such as downloads, have time to arrive. count matches only calls written with
 * empty parentheses.
 */
package com.renlevan.tqwa

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.Permission
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * JUnit creates a new instance for each test, so every test starts a fresh activity and
     * service.
     */
    private val t = TestApp()

    /**
     * Tries up to 1000 times with a 10 ms sleep each time, about ten seconds in all. Returns the
     * first script with the prefix, or fails and lists every script seen.
     */
    private fun waitForScript(prefix: String): String {
        repeat(1000) {
            t.idle()
            t.scripts.firstOrNull { it.startsWith(prefix) }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no $prefix in ${t.scripts}")
    }

    /**
     * Matches only argument-less calls such as onNetworkLost(); a call with arguments does not
     * count.
     */
    private fun count(function: String) = t.scripts.count { it.contains("$function()") }

    @Test
    fun `download from a server, check it, delete it, and a 404 ends in an error`() {
        // toByte wraps around, so the body repeats the bytes 0 to 255. A byte-for-byte comparison
        // then catches any lost or reordered data.
        val body = ByteArray(20_000) { it.toByte() }
        // Port 0 lets the OS pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Only /001.opus is served. Every other path gets a 404, where -1 means no response body.
        server.createContext("/") { exchange ->
            if (exchange.requestURI.path == "/001.opus") {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val folder = File(t.app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "downloads")
        val file = File(folder, "001.opus")
        try {
            assertFalse(t.bridge.isTrackDownloaded("001"))
            assertNull(t.bridge.getLocalTrackPath("001"))
            t.bridge.downloadTrack("001", "$base/001.opus", "Al-Fatiha")
            // The path is expected quoted with JSONObject.quote, so it reads back as a JavaScript
            // string literal.
            assertEquals("onDownloadComplete(\"001\", ${JSONObject.quote(file.absolutePath)});", waitForScript("onDownloadComplete("))
            assertTrue(t.scripts.contains("onDownloadProgress(\"001\", 100);"))
            assertArrayEquals(body, file.readBytes())
            assertTrue(t.bridge.isTrackDownloaded("001"))
            assertEquals(file.absolutePath, t.bridge.getLocalTrackPath("001"))

            // The 404 must end in onDownloadError and leave no partial file behind.
            t.bridge.downloadTrack("002", "$base/002.opus", "Missing")
            waitForScript("onDownloadError(\"002\", ")
            assertFalse(File(folder, "002.opus").exists())
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server listening.
            server.stop(0)
        }

        // Deleting the file that exists reports true; deleting the one that was never written
        // reports false.
        t.bridge.deleteTrack("001")
        t.bridge.deleteTrack("002")
        t.idle()
        assertFalse(file.exists())
        assertTrue(t.scripts.contains("onTrackDeleted(\"001\", true);"))
        assertTrue(t.scripts.contains("onTrackDeleted(\"002\", false);"))
    }

    @Test
    fun `language is ar by default and saved in the preferences and the user state`() {
        assertEquals("ar", t.bridge.getSavedLanguage())
        t.bridge.saveLanguagePreference("en")
        assertEquals("en", t.bridge.getSavedLanguage())
        // The saved language must show up in both places: what the bridge reads back and the
        // preferences stored in the user state.
        assertEquals("en", UserStateManager(t.app).getPreferences().language)
    }

    @Test
    fun `network changes reach the page once each in the foreground, and a start offline is told`() {
        // Idling 1.5 s lets delayed start-up checks run. With no validated network, the offline
        // start is reported exactly once.
        t.idle(1500)
        assertEquals(1, count("onAppStartedOffline"))
        val connectivity = t.app.getSystemService(ConnectivityManager::class.java)
        assertFalse(t.bridge.isOnline())
        // isOnline turns true only after both the INTERNET and the VALIDATED capability are
        // present.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        assertTrue(t.bridge.isOnline())

        val callback = shadowOf(connectivity).networkCallbacks.single()
        val network = connectivity.activeNetwork!!
        // Two onAvailable calls for the same network must produce a single onNetworkRestored. A
        // loss on another network (id 99), reported while an active network is still present, must
        // not reach the page.
        callback.onAvailable(network)
        callback.onAvailable(network)
        callback.onLost(ShadowNetwork.newInstance(99))
        t.idle()
        assertEquals(0, count("onNetworkLost"))
        // With no active network left, losing the known network is reported once.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        callback.onLost(network)
        t.idle()
        assertEquals(1, count("onNetworkRestored"))
        assertEquals(1, count("onNetworkLost"))

        // While the activity is paused, a network change does not reach the page.
        t.controller.pause()
        callback.onAvailable(network)
        t.idle()
        assertEquals(1, count("onNetworkRestored"))
    }

    @Test
    fun `a storage permission grant reaches the page`() {
        assertEquals(0, count("onStoragePermissionGranted"))
        // Request code 101 with READ_MEDIA_AUDIO granted must call onStoragePermissionGranted.
        t.activity.onRequestPermissionsResult(
            101, arrayOf(Manifest.permission.READ_MEDIA_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertEquals(1, count("onStoragePermissionGranted"))
    }

    @Test
    fun `a denied permission is asked again on a later return, not on the resume its dialog causes`() {
        // asked is the request made at start-up. The first resume after the denial, which is the
        // one the dialog itself causes, must make no new request. The next resume must make one.
        val asked = shadowOf(t.activity).lastRequestedPermission
        t.activity.onRequestPermissionsResult(
            100, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        t.controller.pause().resume()
        assertSame(asked, shadowOf(t.activity).lastRequestedPermission)
        t.controller.pause().resume()
        assertNotSame(asked, shadowOf(t.activity).lastRequestedPermission)
    }

    @Test
    fun `toast and assets`() {
        t.bridge.showToast("Hello")
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())
        assertTrue(JSONArray(t.bridge.loadAssetFile("tracks.json")).length() > 0)
        // A missing asset gives an empty string rather than an exception.
        assertEquals("", t.bridge.loadAssetFile("missing.json"))
    }

    @Test
    fun `browser and store links start VIEW intents, with fallbacks when nothing opens them`() {
        val app = shadowOf(t.app)
        // Drops the intents started at launch, such as the battery optimisation settings screen,
        // so the next started activity is the one this test causes.
        app.clearNextStartedActivities()
        t.bridge.openInBrowser("https://audio.test/001.opus")
        val browser = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://audio.test/001.opus", browser.dataString)
        t.bridge.openGooglePlay("com.renlevan.tqwa")
        // The store link tries the market: scheme first.
        assertEquals("market://details?id=com.renlevan.tqwa", app.nextStartedActivity.dataString)

        // Only the store's web page can be opened now.
        app.checkActivities(true)
        val web = "https://play.google.com/store/apps/details?id=com.renlevan.tqwa"
        shadowOf(t.app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        )
        t.bridge.openGooglePlay("com.renlevan.tqwa")
        assertEquals(web, app.nextStartedActivity.dataString)
        t.bridge.openInBrowser("https://audio.test/none")
        // When nothing opens the link, no activity is started and the Arabic error toast is shown.
        assertNull(app.nextStartedActivity)
        assertEquals("لا يمكن فتح المتصفح", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `exitApp finishes the activity`() {
        // exitApp ends the process with System.exit; a security manager turns that into an
        // exception, which exitApp catches, so that the test's own process goes on.
        val previous = System.getSecurityManager()
        // The empty checkPermission lets setting and restoring the manager go through, while
        // checkExit turns System.exit into an exception.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            t.bridge.exitApp()
            t.idle()
        } finally {
            // Restored in finally so that later tests run without this manager.
            System.setSecurityManager(previous)
        }
        assertTrue(t.activity.isFinishing)
    }

    @Test
    fun `back goes back in the WebView while it can, and its state survives a rotation`() {
        val web = shadowOf(t.webView)
        // After recreate, the new activity's WebView must still show the entry that was pushed
        // before.
        web.pushEntryToHistory("file:///android_asset/index.html#list")
        t.controller.recreate()
        assertEquals("file:///android_asset/index.html#list", t.webView.copyBackForwardList().currentItem?.url)

        // Back must call goBack while the WebView can go back, and finish the activity only when
        // it cannot.
        shadowOf(t.webView).setCanGoBack(true)
        t.activity.onBackPressed()
        assertEquals(1, shadowOf(t.webView).goBackInvocations)
        assertFalse(t.activity.isFinishing)
        shadowOf(t.webView).setCanGoBack(false)
        t.activity.onBackPressed()
        assertTrue(t.activity.isFinishing)
    }
}

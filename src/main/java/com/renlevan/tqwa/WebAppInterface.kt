/*
 * Bridges JavaScript calls from a WebView page to native Android code: each @JavascriptInterface
 * method is a thin adapter that forwards to a constructor-supplied callback, or uses the Context
 * or the UserStateManager directly. Playback and download requests go through the injected
 * lambdas. Assets, intents, connectivity and SharedPreferences are handled here. Most methods wrap
 * their work in try/catch, so a failure is logged and becomes a fallback value ("", false, null,
 * "{}" or "ar") instead of reaching the page as an exception. The language choice is written both
 * to the "AppPreferences" SharedPreferences file and to the state manager, but it is read back
 * only from SharedPreferences.
 */
package com.renlevan.tqwa

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject

/**
 * The class keeps no state of its own beyond the injected callbacks and stateManager, so every
 * call's effect depends on what those callbacks do.
 */
class WebAppInterface(
    private val context: Context,
    private val onPlayAudio: (String, String, Int, Int, String) -> Unit,
    private val onPauseAudio: () -> Unit,
    private val onStopAudio: () -> Unit,
    private val onSeekTo: (Int) -> Unit,
    private val onDownloadTrack: (String, String, String) -> Unit,
    private val onDeleteTrack: (String) -> Unit,
    private val onCheckDownloaded: (String) -> Boolean,
    private val onGetLocalPath: (String) -> String?,
    private val stateManager: UserStateManager
) {
    companion object {
        private const val TAG = "WebAppInterface"
    }
    
    @JavascriptInterface
    fun playAudio(url: String, trackName: String, duration: Int, startTime: Int, reader: String) {
        Log.d(TAG, "playAudio called: $trackName (reader: $reader)")
        try {
            onPlayAudio(url, trackName, duration, startTime, reader)
        } catch (e: Exception) {
            Log.e(TAG, "Error in playAudio", e)
        }
    }
    
    @JavascriptInterface
    fun pauseAudio() {
        Log.d(TAG, "pauseAudio called")
        try {
            onPauseAudio()
        } catch (e: Exception) {
            Log.e(TAG, "Error in pauseAudio", e)
        }
    }
    
    @JavascriptInterface
    fun stopAudio() {
        Log.d(TAG, "stopAudio called")
        try {
            onStopAudio()
        } catch (e: Exception) {
            Log.e(TAG, "Error in stopAudio", e)
        }
    }
    
    @JavascriptInterface
    fun resumeAudio() {
        Log.d(TAG, "resumeAudio called")
        try {
            // Resume goes through the pause callback
            onPauseAudio()
        } catch (e: Exception) {
            Log.e(TAG, "Error in resumeAudio", e)
        }
    }
    
    @JavascriptInterface
    fun seekTo(positionSeconds: Int) {
        Log.d(TAG, "seekTo called: $positionSeconds seconds")
        try {
            onSeekTo(positionSeconds)
        } catch (e: Exception) {
            Log.e(TAG, "Error in seekTo", e)
        }
    }
    
    @JavascriptInterface
    fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
    
    @JavascriptInterface
    fun loadAssetFile(path: String): String {
        Log.d(TAG, "loadAssetFile called: $path")
        return try {
            val inputStream = context.assets.open(path)
            val reader = BufferedReader(InputStreamReader(inputStream))
            val content = reader.readText()
            reader.close()
            content
        } catch (e: Exception) {
            Log.e(TAG, "Error loading asset: $path", e)
            ""
        }
    }
    
    @JavascriptInterface
    fun downloadTrack(trackId: String, url: String, trackName: String) {
        Log.d(TAG, "downloadTrack called: $trackName ($trackId) from $url")
        try {
            onDownloadTrack(trackId, url, trackName)
        } catch (e: Exception) {
            Log.e(TAG, "Error in downloadTrack", e)
        }
    }
    
    @JavascriptInterface
    fun deleteTrack(trackId: String) {
        Log.d(TAG, "deleteTrack called: $trackId")
        try {
            onDeleteTrack(trackId)
        } catch (e: Exception) {
            Log.e(TAG, "Error in deleteTrack", e)
        }
    }
    
    @JavascriptInterface
    fun isTrackDownloaded(trackId: String): Boolean {
        Log.d(TAG, "isTrackDownloaded called: $trackId")
        return try {
            onCheckDownloaded(trackId)
        } catch (e: Exception) {
            Log.e(TAG, "Error in isTrackDownloaded", e)
            false
        }
    }
    
    @JavascriptInterface
    fun getLocalTrackPath(trackId: String): String? {
        Log.d(TAG, "getLocalTrackPath called: $trackId")
        return try {
            onGetLocalPath(trackId)
        } catch (e: Exception) {
            Log.e(TAG, "Error in getLocalTrackPath", e)
            null
        }
    }
    
    @JavascriptInterface
    fun openInBrowser(url: String) {
        Log.d(TAG, "openInBrowser called: $url")
        try {
            // Uri.parse does not validate the text; a URL that no installed app can handle fails
            // at startActivity and ends in the toast below. FLAG_ACTIVITY_NEW_TASK lets the start
            // work when the context is not an Activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening browser", e)
            Toast.makeText(context, "لا يمكن فتح المتصفح", Toast.LENGTH_SHORT).show()
        }
    }
    
    @JavascriptInterface
    fun openGooglePlay(packageName: String) {
        Log.d(TAG, "openGooglePlay called: $packageName")
        try {
            // Try to open in Google Play app first
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // If Google Play app is not installed, open in browser
            Log.d(TAG, "Google Play app not found, opening in browser")
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Error opening browser for Google Play", e)
                Toast.makeText(context, "لا يمكن فتح متجر Google Play", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Any other exception from the first attempt skips the browser fallback and goes
            // straight to the toast.
            Log.e(TAG, "Error opening Google Play", e)
            Toast.makeText(context, "لا يمكن فتح متجر Google Play", Toast.LENGTH_SHORT).show()
        }
    }
    
    @JavascriptInterface
    fun getSavedPlaybackState(): String {
        Log.d(TAG, "getSavedPlaybackState called")
        return try {
            val state = stateManager.getPlaybackState()
            val url = state.trackUrl
            val trackName = state.trackName
            val currentPosition = state.currentPosition
            val duration = state.duration
            val reader = state.reader
            // JSONObject escapes every string, so quotes and backslashes in any field reach the
            // page intact; the position and duration are written as numbers.
            JSONObject()
                .put("url", url)
                .put("trackName", trackName)
                .put("currentPosition", currentPosition)
                .put("duration", duration)
                .put("reader", reader)
                .toString()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting saved playback state", e)
            "{}"
        }
    }
    
    @JavascriptInterface
    fun clearSavedPlaybackState() {
        Log.d(TAG, "clearSavedPlaybackState called")
        try {
            // Reads the stored state before clearing it, the same load-then-write order that
            // saveLanguagePreference uses.
            stateManager.loadState()
            stateManager.clearPlaybackState()
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing saved playback state", e)
        }
    }
    
    @JavascriptInterface
    fun isOnline(): Boolean {
        Log.d(TAG, "isOnline called")
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            // On API 23+ the connection counts as online only with both INTERNET and VALIDATED,
            // meaning the system has confirmed it can reach the internet; a network behind a
            // captive portal therefore reports false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // With no active network, or no capabilities for it, the method returns false at
                // once.
                val network = connectivityManager.activeNetwork ?: return false
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
                
                val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                Log.d(TAG, "Network status: hasInternet=$hasInternet")
                hasInternet
            } else {
                @Suppress("DEPRECATION")
                val networkInfo = connectivityManager.activeNetworkInfo
                val isConnected = networkInfo != null && networkInfo.isConnected
                Log.d(TAG, "Network status (legacy): isConnected=$isConnected")
                isConnected
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking network status", e)
            false
        }
    }
    
    @JavascriptInterface
    fun saveLanguagePreference(language: String) {
        Log.d(TAG, "saveLanguagePreference called: $language")
        try {
            // Save to SharedPreferences directly
            val sharedPrefs = context.getSharedPreferences("AppPreferences", android.content.Context.MODE_PRIVATE)
            val editor = sharedPrefs.edit()
            // commit writes synchronously and returns whether the write succeeded; that result is
            // only logged, and the state manager is updated even when it is false.
            val success = editor.putString("language", language).commit()
            Log.d(TAG, "SharedPreferences commit result: $success")
            
            // Also save to user state manager, reloaded first so that what the service saved stays
            stateManager.loadState()
            stateManager.updatePreferences(language)
            Log.d(TAG, "Language preference saved: $language")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving language preference", e)
        }
    }
    
    @JavascriptInterface
    fun getSavedLanguage(): String {
        return try {
            val sharedPrefs = context.getSharedPreferences("AppPreferences", android.content.Context.MODE_PRIVATE)
            // Falls back to "ar" when the key was never written; the elvis operator also covers a
            // null coming back from getString.
            val language = sharedPrefs.getString("language", "ar") ?: "ar"
            Log.d(TAG, "getSavedLanguage from SharedPreferences: $language")
            language
        } catch (e: Exception) {
            Log.e(TAG, "Error getting saved language", e)
            "ar"
        }
    }
    
    @JavascriptInterface
    fun exitApp() {
        Log.d(TAG, "exitApp called - closing application completely")
        try {
            // If the context is not a MainActivity, the call does nothing at all.
            if (context is MainActivity) {
                // Execute on UI thread
                context.runOnUiThread {
                    try {
                        // Finish the current activity
                        context.finish()
                        
                        // Kill the entire process to ensure complete closure
                        android.os.Process.killProcess(android.os.Process.myPid())
                        
                        // Also call system exit as backup
                        System.exit(0)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error exiting app", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in exitApp", e)
        }
    }
}

/*
 * Hosts a WebView that loads a bundled HTML page and connects that page to native playback,
 * downloads, saved state and network monitoring. Calls from the page arrive through the object
 * registered as "Android" and are forwarded to a bound playback service or to the download
 * manager. Results go back as JavaScript strings run with evaluateJavascript. Playback events
 * reach the page through two routes: the service callback, set once the bind connects, and in-app
 * broadcasts. onCreate must build the managers before the WebView, and the static instance lets
 * code without a reference to the activity run script while the activity is alive.
 */
package com.renlevan.tqwa

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    
    /**
     * Assigned in onCreate from the layout; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView
    /**
     * Built in onCreate just before setupDownloadManager attaches its progress listener to it.
     */
    private lateinit var audioDownloadManager: AudioDownloadManager
    /**
     * Must be assigned before setupWebView, which passes it to the JavaScript bridge; onCreate
     * keeps that order.
     */
    private lateinit var stateManager: UserStateManager
    
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; while it is null, the ?.
     * calls below turn pause, stop and seek into no-ops.
     */
    private var mediaPlayerService: MediaPlayerService? = null
    /**
     * Records whether onDestroy still owes an unbindService call.
     */
    private var serviceBound = false
    
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast expects the binder of a service running in this process; a binder of any
            // other type would throw ClassCastException here.
            val binder = service as MediaPlayerService.LocalBinder
            mediaPlayerService = binder.getService()
            serviceBound = true
            Log.d("MainActivity", "Service connected, setting callback")
            // From this point the service reports completion and progress through mediaCallback
            // rather than only through broadcasts.
            mediaPlayerService?.setMediaCallback(mediaCallback)
        }
        
        // The system calls this when the connection drops unexpectedly, not after unbindService.
        // Setting serviceBound to false stops onDestroy from unbinding, and onPlayAudio goes back
        // to startService.
        override fun onServiceDisconnected(name: ComponentName?) {
            mediaPlayerService?.setMediaCallback(null)
            mediaPlayerService = null
            serviceBound = false
        }
    }
    
    // Media callback to receive track completion
    private val mediaCallback = object : MediaPlayerService.MediaCallback {
        // runOnUiThread lets the service invoke this from any thread, since WebView must be used
        // on the UI thread; a failure in the script call is logged instead of crashing.
        override fun onTrackCompleted() {
            Log.d("MainActivity", "========================================")
            Log.d("MainActivity", "✓ mediaCallback.onTrackCompleted() called!")
            Log.d("MainActivity", "========================================")
            runOnUiThread {
                try {
                    Log.d("MainActivity", "Executing JS: onTrackCompleted()")
                    webView.evaluateJavascript("onTrackCompleted();") { result ->
                        Log.d("MainActivity", "JS onTrackCompleted() executed, result: $result")
                    }
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error executing onTrackCompleted()", e)
                }
            }
        }
        
        // Both values are Ints placed straight into the script, so no quoting is needed: 42 and
        // 300 give updateProgress(42, 300);.
        override fun onProgressUpdate(currentTime: Int, duration: Int) {
            runOnUiThread {
                webView.evaluateJavascript("updateProgress($currentTime, $duration);", null)
            }
        }
    }
    
    // Broadcast receiver for media actions
    private val mediaActionReceiver = object : android.content.BroadcastReceiver() {
        // Reads the verb from the string extra "action". An intent without it returns at once, and
        // an unknown verb matches no branch and does nothing.
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.getStringExtra("action") ?: return
            Log.d("MainActivity", ">>> Broadcast received: $action")
            
            runOnUiThread {
                try {
                    when (action) {
                        "nextTrack" -> {
                            Log.d("MainActivity", "Calling JS nextTrack()")
                            webView.evaluateJavascript("nextTrack();") { result ->
                                Log.d("MainActivity", "nextTrack() result: $result")
                            }
                        }
                        "previousTrack" -> {
                            Log.d("MainActivity", "Calling JS previousTrack()")
                            webView.evaluateJavascript("previousTrack();") { result ->
                                Log.d("MainActivity", "previousTrack() result: $result")
                            }
                        }
                        "trackCompleted" -> {
                            Log.d("MainActivity", "Calling JS onTrackCompleted() from broadcast")
                            webView.evaluateJavascript("onTrackCompleted();") { result ->
                                Log.d("MainActivity", "onTrackCompleted() result: $result")
                            }
                        }
                        "updateProgress" -> {
                            // A missing extra becomes 0, so a broadcast that sends neither value
                            // produces updateProgress(0, 0);.
                            val currentTime = intent.getIntExtra("currentTime", 0)
                            val duration = intent.getIntExtra("duration", 0)
                            webView.evaluateJavascript("updateProgress($currentTime, $duration);", null)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error handling broadcast action: $action", e)
                }
            }
        }
    }
    
    // Network monitoring
    private lateinit var connectivityManager: ConnectivityManager
    
    // Lifecycle tracking
    private var isAppInForeground = false
    
    // Network state tracking (to avoid duplicate calls)
    private var lastNetworkState: Boolean? = null
    
    // Set by a permission result, so the resume that its dialog causes asks nothing again
    private var returningFromPermissionRequest = false
    
    /**
     * Registered in onCreate for internet-capable networks and removed in onDestroy; both
     * overrides feed handleNetworkChange, which drops repeated states.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Reports online as soon as an internet-capable network appears, without the validation
        // check that isCurrentlyOnline requires.
        override fun onAvailable(network: Network) {
            Log.d("MainActivity", "Network available")
            handleNetworkChange(true)
        }
        
        override fun onLost(network: Network) {
            Log.d("MainActivity", "Network lost")
            // Another network (mobile data when Wi-Fi goes) may still carry the internet.
            handleNetworkChange(isCurrentlyOnline())
        }
    }
    
    // Permission request codes
    companion object {
        /**
         * The two request codes let onRequestPermissionsResult tell notification results from
         * storage results.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 100
        private const val STORAGE_PERMISSION_REQUEST_CODE = 101
        /**
         * Set in onCreate and cleared in onDestroy, so executeJavaScript only reaches an activity
         * that has not been destroyed.
         */
        private var instance: MainActivity? = null
        
        /**
         * If no activity exists, the ?. call skips everything and the script is dropped without a
         * log line. instance is read again inside the posted block, so an activity destroyed
         * before the block runs leads to the warning branch.
         */
        fun executeJavaScript(script: String) {
            try {
                instance?.runOnUiThread {
                    try {
                        val view = instance?.webView
                        if (view != null) {
                            view.evaluateJavascript(script, null)
                            Log.d("MainActivity", "Executed JS: $script")
                        } else {
                            Log.w("MainActivity", "WebView is null, cannot execute: $script")
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error executing JavaScript", e)
                    }
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Error in executeJavaScript", e)
            }
        }
    }
    
    /**
     * Order matters here: instance is set first, the download and state managers are built before
     * setupWebView uses them, and connectivityManager is set before the network state is
     * initialised.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        instance = this
        
        // Initialize managers
        audioDownloadManager = AudioDownloadManager(this)
        setupDownloadManager()
        
        stateManager = UserStateManager(this)
        // Migration runs before anything reads state, including the resume check scheduled at the
        // end of onCreate.
        stateManager.migrateFromSharedPreferences(this)
        Log.d("MainActivity", "UserStateManager initialized, state file: ${stateManager.getStateFilePath()}")
        
        // Setup WebView
        webView = findViewById(R.id.webView)
        setupWebView()
        
        // Request permissions
        requestNotificationPermission()
        // Both permission requests can be issued in this one onCreate; each result returns through
        // onRequestPermissionsResult under its own request code.
        requestStoragePermission()
        
        // Request battery optimization exemption
        requestBatteryOptimizationExemption()
        
        // Register broadcast receiver for media actions
        val intentFilter = IntentFilter("com.renlevan.tqwa.MEDIA_ACTION")
        Log.d("MainActivity", "Registering broadcast receiver for MEDIA_ACTION")
        // The flag argument exists from API 33. RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps away from this receiver, and older releases use the two-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mediaActionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(mediaActionReceiver, intentFilter)
        }
        Log.d("MainActivity", "Broadcast receiver registered successfully")
        
        // Setup network monitoring
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only internet-capable networks trigger networkCallback. Validation is not part of the
        // request, so onAvailable can fire before the network has been proven to reach the
        // internet.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Registration can report networks that are already up. isAppInForeground is still false
        // at this point, so handleNetworkChange only records the state and the next line
        // overwrites it.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        Log.d("MainActivity", "Network callback registered")
        
        // Initialize last network state
        lastNetworkState = isCurrentlyOnline()
        
        // Bind to media service
        val intent = Intent(this, MediaPlayerService::class.java)
        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected arrives
        // asynchronously, so until then onPlayAudio starts the service with intent extras instead.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        
        // Check current network state on startup and offer resume
        checkNetworkOnStartup()
    }
    
    /**
     * Looks up ConnectivityManager itself rather than using the lateinit field. On API 23+ it
     * requires both INTERNET and VALIDATED on the active network, so a connected network without
     * working internet counts as offline.
     */
    private fun isCurrentlyOnline(): Boolean {
        return try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // No active network, or no capabilities for it, means offline.
                val network = connectivityManager.activeNetwork ?: return false
                val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
                // Check if we have internet capability AND can actually validate it
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } else {
                @Suppress("DEPRECATION")
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                @Suppress("DEPRECATION")
                activeNetworkInfo != null && activeNetworkInfo.isConnected
            }
        } catch (e: Exception) {
            // Any exception thrown while querying connectivity is treated as offline.
            false
        }
    }
    
    /**
     * Samples connectivity once, immediately, then acts on it later. The offline prompt therefore
     * uses the state at launch, not the state when the delayed block runs.
     */
    private fun checkNetworkOnStartup() {
        val isOnline = isCurrentlyOnline()
        Log.d("MainActivity", "Startup network check: isOnline=$isOnline")
        
        // Check if there's a saved playback state to resume
        webView.postDelayed({
            Log.d("MainActivity", "Checking for resume on startup")
            checkAndOfferResume()
            
            // If offline, ask JavaScript what to do
            if (!isOnline) {
                Log.d("MainActivity", "App started offline, asking to switch to offline mode")
                webView.evaluateJavascript("if (typeof onAppStartedOffline === 'function') onAppStartedOffline();", null)
            }
        }, 1500)
    }
    
    /**
     * Offers resume only for a saved track with a position above 0; trackName "X" at 0 seconds
     * shows no dialog. The playing and paused flags are only logged and do not affect the choice.
     */
    private fun checkAndOfferResume() {
        val playbackState = stateManager.getPlaybackState()
        val wasPlaying = playbackState.isPlaying
        val isPaused = playbackState.isPaused
        val trackName = playbackState.trackName
        val position = playbackState.currentPosition
        val lastSaveTime = playbackState.lastSaveTime
        
        // Always check if there's a saved track to resume (regardless of paused/playing state)
        if (trackName.isNotEmpty() && position > 0) {
            Log.d("MainActivity", "Showing resume dialog for: $trackName at ${position} seconds (wasPlaying=$wasPlaying, isPaused=$isPaused)")
            showResumePlaybackDialog(trackName, position)
        } else {
            Log.d("MainActivity", "No resume state available (trackName='$trackName', position=$position)")
        }
    }
    
    private fun showResumePlaybackDialog(trackName: String, position: Int) {
        // Whole minutes are not capped at 60: position 125 gives 2 and 5, shown as "2:05", while
        // 3725 gives "62:05".
        val minutes = position / 60
        val seconds = position % 60
        val timeStr = String.format("%d:%02d", minutes, seconds)
        
        // Get current language from state manager or SharedPreferences
        val preferences = stateManager.getPreferences()
        var language = preferences.language
        
        // An empty language in the state file falls back to the "language" key in the
        // "AppPreferences" SharedPreferences, defaulting to "ar".
        if (language.isEmpty()) {
            val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            language = prefs.getString("language", "ar") ?: "ar"
        }
        
        Log.d("MainActivity", "Resume dialog language: $language")
        
        // Get localized text
        val (title, message, yesButton, noButton) = if (language == "en") {
            Quadruple(
                "Resume Playback",
                "Do you want to continue listening to:\n$trackName\nFrom time: $timeStr",
                "Yes, Resume",
                "No, Start Fresh"
            )
        } else {
            Quadruple(
                "استئناف التشغيل",
                "هل تريد متابعة الاستماع إلى:\n$trackName\nمن الوقت: $timeStr",
                "نعم، استئناف",
                "لا، ابدأ من جديد"
            )
        }
        
        // Create and show dialog
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(yesButton) { _, _ ->
                // Resume playback
                webView.evaluateJavascript("resumeFromSavedPosition();", null)
                Log.d("MainActivity", "User chose to resume playback")
            }
            .setNegativeButton(noButton) { _, _ ->
                // Don't resume - clear saved state
                stateManager.clearPlaybackState()
                Log.d("MainActivity", "User chose to start fresh")
            }
            .setCancelable(true)
            .create()
        
        // AlertDialog buttons exist only after show(), so the colours are applied afterwards; the
        // ?. covers a button that is absent.
        dialog.show()
        
        // Style the buttons
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(getColor(android.R.color.holo_green_dark))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(getColor(android.R.color.holo_red_dark))
    }
    
    // Helper data class for destructuring
    private data class Quadruple<A, B, C, D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D
    )
    
    /**
     * Configures the settings, installs the bridge and clients, then loads the asset page. The
     * bridge is added before loadUrl so the page's script can see it from its first run.
     */
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        
        // Add JavaScript interface for audio playback and downloads
        webView.addJavascriptInterface(
            WebAppInterface(
                context = this,
                onPlayAudio = { url, trackName, duration, startTime, reader -> 
                    onPlayAudio(url, trackName, duration, startTime, reader)
                },
                onPauseAudio = { onPauseAudio() },
                onStopAudio = { onStopAudio() },
                onSeekTo = { seconds -> onSeekTo(seconds) },
                onDownloadTrack = { trackId, url, trackName -> 
                    onDownloadTrack(trackId, url, trackName)
                },
                onDeleteTrack = { trackId -> onDeleteTrack(trackId) },
                onCheckDownloaded = { trackId -> onCheckDownloaded(trackId) },
                onGetLocalPath = { trackId -> onGetLocalPath(trackId) },
                stateManager = stateManager
            ),
            "Android"
        )
        
        // Set WebViewClient to handle page loading
        webView.webViewClient = object : WebViewClient() {
            // Runs after every page load, including back navigation, so the flag and the
            // onAndroidReady call are repeated each time.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                
                // Inject Android flag - our native app is always available
                view?.evaluateJavascript(
                    "window.isAndroidApp = true; if(window.onAndroidReady) window.onAndroidReady();",
                    null
                )
                
                Log.d("MainActivity", "Page loaded, Android interface ready")
            }
        }
        
        // Enable JavaScript alerts, confirms, prompts
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true marks the message as handled after copying its text and line number
            // into the "WebConsole" log tag.
            override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
                Log.d("WebConsole", "${consoleMessage?.message()} -- Line: ${consoleMessage?.lineNumber()}")
                return true
            }
        }
        
        /**
         * This static switch applies to every WebView in the process, not only this one.
         */
        WebView.setWebContentsDebuggingEnabled(true)
        
        // Load local HTML file
        webView.loadUrl("file:///android_asset/index.html")
    }
    
    // Audio playback control methods
    private fun onPlayAudio(url: String, trackName: String, duration: Int, startTime: Int, reader: String) {
        // With a live binding the service is called directly. Otherwise the playback parameters
        // travel as extras on a start intent with the ACTION_PLAY action.
        if (serviceBound && mediaPlayerService != null) {
            mediaPlayerService?.playAudio(url, trackName, duration, startTime, reader)
        } else {
            // Start service
            val intent = Intent(this, MediaPlayerService::class.java).apply {
                action = "com.renlevan.tqwa.ACTION_PLAY"
                putExtra("url", url)
                putExtra("trackName", trackName)
                putExtra("reader", reader)
                putExtra("duration", duration)
                putExtra("startTime", startTime)
            }
            startService(intent)
        }
    }
    
    /**
     * Acts as a toggle: it pauses when the service reports playing and resumes otherwise. Nothing
     * happens while the service is not connected.
     */
    fun onPauseAudio() {
        if (mediaPlayerService != null) {
            if (mediaPlayerService?.isPlaying() == true) {
                mediaPlayerService?.pauseAudio()
            } else {
                mediaPlayerService?.resumeAudio()
            }
        }
    }
    
    /**
     * A no-op when the service is not connected.
     */
    fun onStopAudio() {
        mediaPlayerService?.stopAudio()
    }
    
    /**
     * The position is passed in seconds, unchanged, and nothing happens without a connected
     * service.
     */
    fun onSeekTo(positionSeconds: Int) {
        mediaPlayerService?.seekTo(positionSeconds)
    }
    
    // Download management methods
    private fun setupDownloadManager() {
        // Each event is turned into a call to a page function of the matching name. runOnUiThread
        // means the manager may report from any thread.
        audioDownloadManager.setProgressListener(object : AudioDownloadManager.DownloadProgressListener {
            override fun onProgressUpdate(trackId: String, progress: Int) {
                // Update UI with download progress
                runOnUiThread {
                    // JSONObject.quote emits a quoted, escaped JavaScript string literal, so the
                    // id a"b becomes "a\"b" and cannot break the script.
                    webView.evaluateJavascript("onDownloadProgress(${JSONObject.quote(trackId)}, $progress);", null)
                }
            }
            
            override fun onDownloadComplete(trackId: String, localPath: String) {
                // Notify WebView of completion
                runOnUiThread {
                    webView.evaluateJavascript("onDownloadComplete(${JSONObject.quote(trackId)}, ${JSONObject.quote(localPath)});", null)
                }
            }
            
            override fun onDownloadError(trackId: String, error: String) {
                // Notify WebView of error
                runOnUiThread {
                    webView.evaluateJavascript("onDownloadError(${JSONObject.quote(trackId)}, ${JSONObject.quote(error)});", null)
                }
            }
        })
    }
    
    /**
     * The download is keyed by trackId and url only; trackName is used only in the log line.
     */
    fun onDownloadTrack(trackId: String, url: String, trackName: String) {
        Log.d("MainActivity", "Download requested: $trackName ($trackId) from $url")
        audioDownloadManager.downloadTrack(trackId, url)
    }
    
    fun onDeleteTrack(trackId: String) {
        Log.d("MainActivity", "Delete requested: $trackId")
        // The Boolean result is inserted as a literal, giving for example onTrackDeleted("t1",
        // false);.
        val success = audioDownloadManager.deleteTrack(trackId)
        runOnUiThread {
            webView.evaluateJavascript("onTrackDeleted(${JSONObject.quote(trackId)}, $success);", null)
        }
    }
    
    /**
     * The answer returns synchronously through the bridge lambda to the calling script.
     */
    fun onCheckDownloaded(trackId: String): Boolean {
        return audioDownloadManager.isTrackDownloaded(trackId)
    }
    
    /**
     * Returns the manager's path as is, possibly null, straight back through the bridge.
     */
    fun onGetLocalPath(trackId: String): String? {
        return audioDownloadManager.getLocalPath(trackId)
    }
    
    /**
     * setIntent makes later getIntent calls return this newest intent; nothing else is done with
     * it here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        Log.d("MainActivity", "onNewIntent called - Activity brought to foreground")
    }
    
    /**
     * WebView history is consumed first, and the activity's default back handling runs only when
     * the page has nowhere to go back to.
     */
    override fun onBackPressed() {
        // Handle back button for WebView navigation
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
    
    /**
     * Undoes each registration made in onCreate. The unbind is skipped when the connection was
     * already reported lost or never came up.
     */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
        unregisterReceiver(mediaActionReceiver)
        connectivityManager.unregisterNetworkCallback(networkCallback)
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
    }
    
    /**
     * Clearing isAppInForeground makes handleNetworkChange record network changes without calling
     * the page.
     */
    override fun onPause() {
        super.onPause()
        isAppInForeground = false
        webView.onPause()
        Log.d("MainActivity", "Activity paused - WebView state preserved")
    }
    
    /**
     * Runs after every pause, including the one caused by the battery-exemption screen and the
     * permission dialogs.
     */
    override fun onResume() {
        super.onResume()
        isAppInForeground = true
        webView.onResume()
        Log.d("MainActivity", "Activity resumed - WebView state restored")
        
        // Check for missing permissions and remind user, unless this resume closes a permission dialog
        if (returningFromPermissionRequest) {
            // The flag is consumed once, so the next ordinary resume checks permissions again.
            returningFromPermissionRequest = false
        } else {
            checkAndRemindPermissions()
        }
    }
    
    
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
        Log.d("MainActivity", "WebView state saved")
    }
    
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
        Log.d("MainActivity", "WebView state restored")
    }
    
    /**
     * Check for missing permissions each time app resumes (not when a permission dialog closes) and remind user
     */
    private fun checkAndRemindPermissions() {
        // Check notification permission
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS exists only from API 33, so older releases skip this check.
            val notificationPermission = android.Manifest.permission.POST_NOTIFICATIONS
            if (ContextCompat.checkSelfPermission(this, notificationPermission) != 
                PackageManager.PERMISSION_GRANTED) {
                // Permission missing - remind user
                requestNotificationPermission()
            }
        }
        
        // Check storage permission
        checkStoragePermission()
    }
    
    /**
     * Check if storage permission is granted
     */
    private fun checkStoragePermission() {
        // On releases before 33 this checks the read permission, while requestStoragePermission
        // decides by the write permission. A reminder therefore fires only when read access is
        // missing.
        val storagePermission = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            android.Manifest.permission.READ_MEDIA_AUDIO
        } else {
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        }
        
        if (ContextCompat.checkSelfPermission(this, storagePermission) != 
            PackageManager.PERMISSION_GRANTED) {
            // Permission missing - remind user
            requestStoragePermission()
        }
    }
    
    /**
     * Request notification permission for media playback
     */
    private fun requestNotificationPermission() {
        // Does nothing below API 33. When already granted, it only logs.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val permission = android.Manifest.permission.POST_NOTIFICATIONS
            if (ContextCompat.checkSelfPermission(this, permission) != 
                PackageManager.PERMISSION_GRANTED) {
                Log.d("MainActivity", "Requesting notification permission")
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(permission),
                    NOTIFICATION_PERMISSION_REQUEST_CODE
                )
            } else {
                Log.d("MainActivity", "Notification permission already granted")
            }
        }
    }
    
    /**
     * The system delivers this before the onResume that follows the dialog, so the flag set here
     * reaches onResume in time.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Set for either request code, so the resume after any permission dialog skips the
        // reminders.
        returningFromPermissionRequest = true
        
        when (requestCode) {
            NOTIFICATION_PERMISSION_REQUEST_CODE -> {
                // An empty result array, as for an interrupted request, is treated as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("MainActivity", "Notification permission granted")
                } else {
                    Log.w("MainActivity", "Notification permission denied")
                }
            }
            STORAGE_PERMISSION_REQUEST_CODE -> {
                // Only the first result decides. On older releases that is READ_EXTERNAL_STORAGE,
                // even though write access is requested alongside it.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("MainActivity", "Storage permission granted")
                    // Notify WebView to refresh audio library
                    webView.evaluateJavascript("onStoragePermissionGranted();", null)
                } else {
                    Log.w("MainActivity", "Storage permission denied")
                }
            }
        }
    }
    
    /**
     * Request storage permission to access downloaded audio files
     */
    private fun requestStoragePermission() {
        // On either branch, when the permission is already held the page is told at once, the same
        // as after a fresh grant.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ (API 33+) uses READ_MEDIA_AUDIO
            val permission = android.Manifest.permission.READ_MEDIA_AUDIO
            if (ContextCompat.checkSelfPermission(this, permission) != 
                PackageManager.PERMISSION_GRANTED) {
                Log.d("MainActivity", "Requesting storage permission (READ_MEDIA_AUDIO)")
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(permission),
                    STORAGE_PERMISSION_REQUEST_CODE
                )
            } else {
                Log.d("MainActivity", "Storage permission already granted")
                // This can run from onCreate before the page has loaded, and then the call has no
                // function to reach.
                webView.evaluateJavascript("onStoragePermissionGranted();", null)
            }
        } else {
            // Android 12 and below use READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
                PackageManager.PERMISSION_GRANTED) {
                // The decision uses WRITE_EXTERNAL_STORAGE, but read and write are asked for
                // together under one request code.
                Log.d("MainActivity", "Requesting storage permission (WRITE_EXTERNAL_STORAGE)")
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    STORAGE_PERMISSION_REQUEST_CODE
                )
            } else {
                Log.d("MainActivity", "Storage permission already granted")
                webView.evaluateJavascript("onStoragePermissionGranted();", null)
            }
        }
    }
    
    /**
     * Request battery optimization exemption to allow background operation
     */
    private fun requestBatteryOptimizationExemption() {
        // Exemption exists from API 23. When already exempt, only a log line follows.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                Log.d("MainActivity", "Requesting battery optimization exemption")
                try {
                    // The package: URI tells the system screen which app to exempt.
                    val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = android.net.Uri.parse("package:$packageName")
                    }
                    // Opening this screen pauses the activity, so returning from it triggers
                    // onResume and its permission reminders.
                    startActivity(intent)
                } catch (e: Exception) {
                    // An exception here, such as no activity handling the intent, is logged and
                    // startup continues.
                    Log.e("MainActivity", "Error requesting battery exemption", e)
                }
            } else {
                Log.d("MainActivity", "Battery optimization already disabled")
            }
        }
    }
    
    /**
     * Handle network state change, ignoring repeated reports of the same state
     * @param isOnline true if network is available, false if lost
     */
    private fun handleNetworkChange(isOnline: Boolean) {
        // Ignore duplicate state changes
        if (lastNetworkState == isOnline) {
            // Example: Wi-Fi drops while mobile data is validated, so onLost passes true, which
            // equals the stored true, and the page hears nothing.
            Log.d("MainActivity", "Network state unchanged: $isOnline, ignoring")
            return
        }
        
        // The new state is stored before the foreground check. A change that happens in the
        // background is therefore never replayed on resume unless the state changes again.
        lastNetworkState = isOnline
        Log.d("MainActivity", "Network state changed to: ${if (isOnline) "ONLINE" else "OFFLINE"}")
        
        // Only call JavaScript if app is in foreground
        if (!isAppInForeground) {
            Log.d("MainActivity", "App not in foreground, skipping notification")
            return
        }
        
        // Network callbacks are not delivered on the main thread by default, and WebView calls
        // must happen there.
        runOnUiThread {
            // Call appropriate JavaScript function
            if (isOnline) {
                Log.d("MainActivity", "Calling JavaScript: onNetworkRestored()")
                // The typeof guard makes the call harmless when the page does not define the
                // handler.
                webView.evaluateJavascript("if (typeof onNetworkRestored === 'function') onNetworkRestored();", null)
            } else {
                Log.d("MainActivity", "Calling JavaScript: onNetworkLost()")
                webView.evaluateJavascript("if (typeof onNetworkLost === 'function') onNetworkLost();", null)
            }
        }
    }
}

/*
 * Plays one audio track at a time through a MediaPlayer that is prepared asynchronously. The
 * prepared listener seeks to the start time, starts playback, rebuilds the foreground notification
 * and starts a progress task that repeats once a second. Playback state is written to
 * UserStateManager when a track starts, on pause and on every progress tick, and each write
 * reloads the state first. Notification buttons come back in as start commands: the toggle button
 * is handled here, while previous and next are passed on. Progress, completion, previous and next
 * reach a MediaCallback when one is set, and otherwise go out as a broadcast.
 */
package com.renlevan.tqwa

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Plays one track at a time as a foreground service with a media notification, and tells
 * MainActivity of progress and track ends: through the callback when one is set, else through
 * the MEDIA_ACTION broadcast that MainActivity's receiver handles.
 */
class MediaPlayerService : Service() {
    
    /**
     * The ACTION_* strings are matched in onStartCommand. MEDIA_ACTION is the broadcast action.
     * Every call to startForeground reuses NOTIFICATION_ID, so each new notification replaces the
     * last one.
     */
    companion object {
        private const val TAG = "MediaPlayerService"
        private const val CHANNEL_ID = "playback"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_PLAY = "com.renlevan.tqwa.ACTION_PLAY"
        private const val ACTION_PREVIOUS = "com.renlevan.tqwa.ACTION_PREVIOUS"
        private const val ACTION_TOGGLE = "com.renlevan.tqwa.ACTION_TOGGLE"
        private const val ACTION_NEXT = "com.renlevan.tqwa.ACTION_NEXT"
        private const val MEDIA_ACTION = "com.renlevan.tqwa.MEDIA_ACTION"
    }
    
    /**
     * Both values passed to onProgressUpdate are whole seconds.
     */
    interface MediaCallback {
        fun onTrackCompleted()
        fun onProgressUpdate(currentTime: Int, duration: Int)
    }
    
    /**
     * getService returns this service object itself, so a bound client calls its methods directly
     * on the client's own thread.
     */
    inner class LocalBinder : Binder() {
        fun getService(): MediaPlayerService = this@MediaPlayerService
    }
    
    private val binder = LocalBinder()
    /**
     * Uses the main looper, so progressTask runs on the main thread. removeCallbacks works only
     * because the same handler is used to post and to remove.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var stateManager: UserStateManager
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set to true in the prepared listener and reset by releasePlayer. It guards seeking, resuming
     * and reading the position, none of which a MediaPlayer allows before preparation.
     */
    private var prepared = false
    private var mediaCallback: MediaCallback? = null
    
    private var trackUrl = ""
    private var trackName = ""
    private var reader = ""
    /**
     * trackDuration and startTime are in seconds, as the caller gave them. They are the fallback
     * values while the player is not prepared or reports no duration.
     */
    private var trackDuration = 0
    private var startTime = 0
    
    // Reports progress and saves the position once a second while the player plays.
    private val progressTask = object : Runnable {
        override fun run() {
            // Returning without reposting ends the chain, so a paused or stopped player stops the
            // ticks.
            if (mediaPlayer?.isPlaying != true) return
            val current = currentSeconds()
            val duration = durationSeconds()
            // onProgressUpdate returns a non-null Unit, so the broadcast is sent only when no
            // callback is set.
            mediaCallback?.onProgressUpdate(current, duration)
                ?: sendMediaAction("updateProgress", current, duration)
            saveState(isPlaying = true, isPaused = false)
            // Posting itself again keeps the loop running once a second.
            handler.postDelayed(this, 1000)
        }
    }
    
    override fun onCreate() {
        super.onCreate()
        stateManager = UserStateManager(this)
        // Notification channels exist only on API 26 and later. IMPORTANCE_LOW keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }
    
    override fun onBind(intent: Intent?): IBinder = binder
    
    /**
     * A null intent matches no branch and does nothing. START_NOT_STICKY means the system does not
     * recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // A missing string extra becomes an empty string, and a missing number becomes 0,
            // which means "play from the start".
            ACTION_PLAY -> playAudio(
                intent.getStringExtra("url") ?: "",
                intent.getStringExtra("trackName") ?: "",
                intent.getIntExtra("duration", 0),
                intent.getIntExtra("startTime", 0),
                intent.getStringExtra("reader") ?: ""
            )
            ACTION_PREVIOUS -> sendMediaAction("previousTrack")
            ACTION_NEXT -> sendMediaAction("nextTrack")
            // The notification's single play/pause button is resolved here against the player's
            // current state.
            ACTION_TOGGLE -> if (isPlaying()) pauseAudio() else resumeAudio()
        }
        return START_NOT_STICKY
    }
    
    fun setMediaCallback(callback: MediaCallback?) {
        mediaCallback = callback
    }
    
    /**
     * Plays url (a web address or a local file path) from startTime seconds, in place of any
     * track playing.
     */
    fun playAudio(url: String, trackName: String, duration: Int, startTime: Int, reader: String) {
        Log.d(TAG, "playAudio: $trackName from $startTime s ($url)")
        // Releasing first stops the progress task, frees the previous player and resets prepared
        // before the new track's fields are overwritten.
        releasePlayer()
        this.trackUrl = url
        this.trackName = trackName
        this.reader = reader
        this.trackDuration = duration
        this.startTime = startTime
        
        // The player is stored before preparation, so stopAudio called from the error listener, or
        // any later call, releases this player.
        val player = MediaPlayer()
        mediaPlayer = player
        try {
            player.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                // Runs once the player is ready. For example, a startTime of 30 seeks to 30000 ms.
                // The notification is rebuilt so that it shows Pause now that isPlaying is true.
                setOnPreparedListener {
                    prepared = true
                    if (startTime > 0) it.seekTo(startTime * 1000)
                    it.start()
                    showNotification()
                    handler.post(progressTask)
                }
                setOnCompletionListener { onTrackEnded() }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                setOnErrorListener { _, what, extra ->
                    Log.e(TAG, "Player error $what/$extra for $url")
                    stopAudio()
                    true
                }
                setDataSource(url)
                // prepareAsync returns at once, and playback begins later in the prepared
                // listener.
                prepareAsync()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error starting playback of $url", e)
            releasePlayer()
            return
        }
        
        // Puts the service in the foreground straight away, before preparation ends. Because
        // isPlaying is still false, the notification shows Play until the prepared listener
        // rebuilds it.
        showNotification()
        // Saved as playing before preparation. currentSeconds reports startTime until then.
        saveState(isPlaying = true, isPaused = false)
    }
    
    fun isPlaying(): Boolean = mediaPlayer?.isPlaying == true
    
    fun pauseAudio() {
        val player = mediaPlayer ?: return
        // Only a player that is actually playing gets paused, so a second pause changes nothing.
        if (!player.isPlaying) return
        player.pause()
        handler.removeCallbacks(progressTask)
        showNotification()
        saveState(isPlaying = false, isPaused = true)
    }
    
    fun resumeAudio() {
        val player = mediaPlayer ?: return
        // Starting an unprepared player is an invalid state, so a resume during preparation is
        // ignored.
        if (!prepared || player.isPlaying) return
        player.start()
        showNotification()
        // Restarts the tick loop. Its first run saves the state with isPlaying set to true.
        handler.post(progressTask)
    }
    
    fun stopAudio() {
        releasePlayer()
        // Removes the notification. stopSelf ends only the started state, and the service stays
        // alive while a client is still bound to it.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
    
    fun seekTo(positionSeconds: Int) {
        // Converts seconds to milliseconds. The call is ignored before preparation.
        if (prepared) mediaPlayer?.seekTo(positionSeconds * 1000)
    }
    
    override fun onDestroy() {
        releasePlayer()
        super.onDestroy()
    }
    
    /**
     * Called from the completion listener. The player is not released, so prepared stays true
     * until the next playAudio or stopAudio.
     */
    private fun onTrackEnded() {
        Log.d(TAG, "Track completed: $trackName")
        handler.removeCallbacks(progressTask)
        // Reloads the state so the history entry is added to the latest saved state, not a stale
        // copy.
        stateManager.loadState()
        stateManager.addToHistory(trackName, reader)
        mediaCallback?.onTrackCompleted() ?: sendMediaAction("trackCompleted")
    }
    
    private fun releasePlayer() {
        // Removing the task first prevents a tick from reading a released player. Calling this
        // twice is harmless because a null player is skipped.
        handler.removeCallbacks(progressTask)
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
    }
    
    private fun currentSeconds(): Int =
        if (prepared) (mediaPlayer?.currentPosition ?: 0) / 1000 else startTime
    
    private fun durationSeconds(): Int {
        // A zero or negative player duration falls back to the caller's value. With a 120000 ms
        // file and a caller value of 100, this reports 120 once the player is prepared and 100
        // before that.
        val playerDuration = if (prepared) mediaPlayer?.duration ?: 0 else 0
        return if (playerDuration > 0) playerDuration / 1000 else trackDuration
    }
    
    // Reloads first, so that preferences the activity saved meanwhile are not written back over.
    private fun saveState(isPlaying: Boolean, isPaused: Boolean) {
        stateManager.loadState()
        stateManager.updatePlaybackState(
            isPlaying = isPlaying,
            isPaused = isPaused,
            reader = reader,
            trackName = trackName,
            trackUrl = trackUrl,
            currentPosition = currentSeconds(),
            duration = durationSeconds(),
            startTime = startTime
        )
    }
    
    /**
     * setPackage limits delivery to receivers in this app. Time and duration default to 0 for
     * actions that carry no progress.
     */
    private fun sendMediaAction(action: String, currentTime: Int = 0, duration: Int = 0) {
        sendBroadcast(
            Intent(MEDIA_ACTION)
                .setPackage(packageName)
                .putExtra("action", action)
                .putExtra("currentTime", currentTime)
                .putExtra("duration", duration)
        )
    }
    
    /**
     * Each button gets its own request code, 1 to 3. FLAG_IMMUTABLE is required for PendingIntents
     * on Android 12 and later.
     */
    private fun servicePendingIntent(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getService(
            this, requestCode, Intent(this, MediaPlayerService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    
    /**
     * Rebuilt on every play, pause and prepare. Reusing the same ID replaces the old notification,
     * and setOnlyAlertOnce stops each rebuild from alerting again.
     */
    private fun showNotification() {
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Read once, so the icon, the label and the ongoing flag always agree.
        val playing = isPlaying()
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(trackName)
            .setContentText(reader)
            .setContentIntent(openApp)
            .setOngoing(playing)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_media_previous, "Previous", servicePendingIntent(ACTION_PREVIOUS, 1))
            .addAction(
                if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (playing) "Pause" else "Play",
                servicePendingIntent(ACTION_TOGGLE, 2)
            )
            .addAction(android.R.drawable.ic_media_next, "Next", servicePendingIntent(ACTION_NEXT, 3))
            .build()
        // From Android 10 onward, the foreground service type is passed as media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }
}

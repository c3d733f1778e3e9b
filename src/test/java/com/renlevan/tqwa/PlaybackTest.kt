/*
 * Drives the real MediaPlayerService through the bridge, with ShadowMediaPlayer standing in for
 * the platform player. Each test begins with a 120-second track playing from 30 s. Checks cover
 * the player state, the foreground notification, the scripts that reach the page and the state
 * UserStateManager saved.
 */
package com.renlevan.tqwa

import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val url = "https://audio.test/001.opus"
    private val players = mutableListOf<MediaPlayer>()
    private lateinit var t: TestApp

    /**
     * The newest player created, since playAudio makes a new one for each track.
     */
    private val player get() = shadowOf(players.last())
    private val notification get() = shadowOf(t.service).lastForegroundNotification

    @Before
    fun playTrack() {
        // The player reports a duration of 120000 ms and takes 10 ms to prepare, so
        // durationSeconds gives 120 rather than the 100 passed to playAudio.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(120_000, 10))
        ShadowMediaPlayer.setCreateListener { mediaPlayer, _ -> players += mediaPlayer }
        t = TestApp()
        t.bridge.playAudio(url, "Al-Fatiha", 100, 30, "Reader")
        // 100 ms is enough for the 10 ms preparation and for the prepared listener's seek and
        // start.
        t.idle(100)
    }

    @Test
    fun `play starts at startTime with a notification and reports progress each second, by callback or broadcast`() {
        assertEquals(State.STARTED, player.state)
        assertEquals(30, players.last().currentPosition / 1000)
        assertEquals("Al-Fatiha", notification.extras.getString("android.title"))
        assertEquals("Reader", notification.extras.getString("android.text"))
        // One second later the next tick sees 31 s and saves that position.
        t.idle(1000)
        assertTrue(t.scripts.contains("updateProgress(31, 120);"))
        assertEquals(31, UserStateManager(t.app).getPlaybackState().currentPosition)

        // Without a callback the news goes out as the MEDIA_ACTION broadcast.
        t.service.setMediaCallback(null)
        t.idle(1000)
        // Another second later the position is 32; this time it reaches the page through
        // MainActivity's receiver.
        assertTrue(t.scripts.contains("updateProgress(32, 120);"))
    }

    @Test
    fun `pause and resume, seek and stop reach the player`() {
        t.bridge.pauseAudio()
        assertEquals(State.PAUSED, player.state)
        assertTrue(UserStateManager(t.app).getPlaybackState().isPaused)
        t.bridge.resumeAudio()
        assertEquals(State.STARTED, player.state)

        t.bridge.seekTo(60)
        t.idle()
        // seekTo takes seconds, so 60 lands at 60000 ms.
        assertEquals(60, players.last().currentPosition / 1000)

        t.bridge.stopAudio()
        // END shows that stopAudio released the player.
        assertEquals(State.END, player.state)
        assertTrue(shadowOf(t.service).isForegroundStopped)
    }

    @Test
    fun `the end of a track reaches the page and the history`() {
        // From 30 s into a 120 s track, 90 s remain; 91 s of idling reaches the end with a second
        // to spare.
        t.idle(91_000)
        assertTrue(t.scripts.contains("onTrackCompleted();"))
        val history = UserStateManager(t.app).getHistory()
        assertEquals("Al-Fatiha", history.single().trackName)
    }

    @Test
    fun `the page's language and clear calls keep what the service saved`() {
        // Saving the language while paused must not erase the track the service saved. Clearing
        // the playback state after the track ends must keep its history entry.
        t.bridge.pauseAudio()
        t.bridge.saveLanguagePreference("en")
        assertEquals("Al-Fatiha", UserStateManager(t.app).getPlaybackState().trackName)
        t.bridge.resumeAudio()
        t.idle(91_000)
        t.bridge.clearSavedPlaybackState()
        assertEquals(1, UserStateManager(t.app).getHistory().size)
    }

    @Test
    fun `notification actions reach the page and its tap opens MainActivity`() {
        // The actions are in the order the service adds them: 0 is previous, 1 is play/pause, 2 is
        // next. Each saved intent is passed to onStartCommand the way the system would deliver it.
        val next = notification.actions[2].actionIntent
        t.service.onStartCommand(shadowOf(next).savedIntent, 0, 1)
        t.idle()
        assertTrue(t.scripts.contains("nextTrack();"))

        val toggle = notification.actions[1].actionIntent
        // Pressing toggle while playing pauses the player.
        t.service.onStartCommand(shadowOf(toggle).savedIntent, 0, 2)
        assertEquals(State.PAUSED, player.state)

        val tap = shadowOf(notification.contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component?.className)
    }
}

/*
 * Tests how UserStateManager stores state across app starts, and the resume dialog that a saved
 * track triggers. The dialog appears after 1.5 s of idling, and its text follows the saved
 * language. The tests also cover quoted strings passing through the bridge's JSON, recovery from a
 * corrupt state file via its backup, and the one-time migration of the MediaPlayerPrefs values.
 */
package com.renlevan.tqwa

import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StateTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Saves a playing track at 75 s of 120. When language is given it is stored with the
     * preferences.
     */
    private fun saveTrack(name: String, position: Int = 75, language: String? = null) = UserStateManager(app).apply {
        updatePreferences(language = language)
        updatePlaybackState(isPlaying = true, reader = "Reader", trackName = name, trackUrl = "https://audio.test/1.opus",
            currentPosition = position, duration = 120)
    }

    private fun startAndOpenDialog(): Pair<TestApp, AlertDialog> {
        val t = TestApp()
        // Idles 1.5 s so the dialog has time to appear.
        t.idle(1500)
        return t to ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun `resume dialog in English, its yes button resumes in the page`() {
        saveTrack("Al-Fatiha", language = "en")
        val (t, dialog) = startAndOpenDialog()
        // 75 s is shown as 1:15.
        assertEquals("Do you want to continue listening to:\nAl-Fatiha\nFrom time: 1:15", dialog.message())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        t.idle()
        assertTrue(t.scripts.contains("resumeFromSavedPosition();"))
    }

    @Test
    fun `resume dialog in Arabic by default, its no button clears the state`() {
        // 605 s is shown as 10:05, minutes then two-digit seconds.
        saveTrack("الفاتحة", position = 605)
        val (t, dialog) = startAndOpenDialog()
        assertEquals("هل تريد متابعة الاستماع إلى:\nالفاتحة\nمن الوقت: 10:05", dialog.message())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        t.idle()
        // Pressing No leaves the track name at the default PlaybackState value.
        assertEquals(PlaybackState().trackName, UserStateManager(app).getPlaybackState().trackName)
    }

    @Test
    fun `saved playback state reaches the page as JSON that reads back unchanged`() {
        // Quotes and a backslash in names and URLs check that the JSON escaping reads back
        // unchanged.
        val name = "Surah \"A\" \\ part"
        UserStateManager(app).updatePlaybackState(isPlaying = false, isPaused = true, reader = "Re\"ader",
            trackName = name, trackUrl = "file:///x/\"1\".opus", currentPosition = 42, duration = 90)
        val json = JSONObject(TestApp().bridge.getSavedPlaybackState())
        assertEquals("file:///x/\"1\".opus", json.getString("url"))
        assertEquals(name, json.getString("trackName"))
        assertEquals(42, json.getInt("currentPosition"))
        assertEquals(90, json.getInt("duration"))
        assertEquals("Re\"ader", json.getString("reader"))

        TestApp().bridge.clearSavedPlaybackState()
        assertEquals("", UserStateManager(app).getPlaybackState().trackName)
    }

    @Test
    fun `a corrupt state file falls back to the backup, then to a fresh state`() {
        // After the second save the backup holds the first state. With the main file corrupt, the
        // first track and its userId come back from the backup.
        val userId = saveTrack("First").getState().userId
        saveTrack("Second")
        val stateFile = File(app.filesDir, "user_state.json")
        stateFile.writeText("{ corrupt")
        assertEquals("First", JSONObject(TestApp().bridge.getSavedPlaybackState()).getString("trackName"))
        assertEquals(userId, UserStateManager(app).getState().userId)

        stateFile.writeText("{ corrupt")
        File(app.filesDir, "user_state_backup.json").writeText("{ corrupt")
        // With both files corrupt, a fresh state is created with an empty track name and a new,
        // non-empty userId.
        assertEquals("", JSONObject(TestApp().bridge.getSavedPlaybackState()).getString("trackName"))
        val fresh = UserStateManager(app).getState().userId
        assertTrue(fresh.isNotEmpty())
        assertNotEquals(userId, fresh)
    }

    @Test
    fun `old MediaPlayerPrefs values are migrated on the first start only`() {
        // The legacy values are copied on the first start only; a change made to them later is not
        // copied again.
        val prefs = app.getSharedPreferences("MediaPlayerPrefs", Context.MODE_PRIVATE)
        prefs.edit().putString("currentUrl", "https://audio.test/2.opus").putString("trackName", "Old")
            .putString("currentReader", "Reader").putInt("currentPosition", 42).commit()
        val first = JSONObject(TestApp().bridge.getSavedPlaybackState())
        assertEquals("Old", first.getString("trackName"))
        assertEquals(42, first.getInt("currentPosition"))

        prefs.edit().putString("trackName", "Changed").commit()
        assertEquals("Old", JSONObject(TestApp().bridge.getSavedPlaybackState()).getString("trackName"))
    }
}

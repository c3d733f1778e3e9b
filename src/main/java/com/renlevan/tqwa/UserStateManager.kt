/*
 * Keeps one UserState as pretty-printed JSON in the app's files directory, with the previous
 * version of that file kept as a backup. Construction loads the main file. If reading it throws,
 * the backup is tried, and if that also fails a fresh state is created. Each update method copies
 * currentState with one part replaced and then calls saveState. saveState backs up the existing
 * file, stamps lastUpdated and rewrites the main file. Getters read only the in-memory state, and
 * a migration step feeds old SharedPreferences playback values through updatePlaybackState.
 */
package com.renlevan.tqwa

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.UUID

/**
 * UserStateManager - نظام إدارة حالة المستخدم
 */
class UserStateManager(private val context: Context) {
    
    /**
     * Pretty printing applies to both the saved file and the string returned by exportAsJson.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    private val stateFile: File = File(context.filesDir, STATE_FILE_NAME)
    private val backupFile: File = File(context.filesDir, BACKUP_FILE_NAME)
    // Read before init creates the file, so that migration can tell a first start.
    private val stateFileExisted: Boolean = stateFile.exists()
    
    /**
     * Placeholder only; the init block below replaces it through loadState before the constructor
     * returns.
     */
    private var currentState: UserState = UserState()
    
    companion object {
        private const val TAG = "UserStateManager"
        private const val STATE_FILE_NAME = "user_state.json"
        private const val BACKUP_FILE_NAME = "user_state_backup.json"
        // Caps playbackHistory; addToHistory enforces it by dropping the oldest entry.
        private const val MAX_HISTORY_ENTRIES = 50
    }
    
    /**
     * This block must stay below the property declarations. Kotlin runs initializers in source
     * order, so moving it up would call loadState while the file fields are still null.
     */
    init {
        loadState()
    }
    
    /**
     * تحميل الحالة من الملف
     */
    fun loadState(): UserState {
        // Returns the state it ends up holding and always leaves currentState set, whichever of
        // the three paths (main file, backup, new state) is taken.
        return if (stateFile.exists()) {
            try {
                Log.d(TAG, "Loading state from: ${stateFile.absolutePath}")
                FileReader(stateFile).use { reader ->
                    currentState = gson.fromJson(reader, UserState::class.java)
                    Log.d(TAG, "State loaded successfully. Version: ${currentState.version}")
                }
                currentState
            } catch (e: Exception) {
                // Any exception while opening, parsing or logging the main file sends control to
                // the backup path.
                Log.e(TAG, "Error loading state file, trying backup", e)
                tryLoadBackup()
            }
        } else {
            Log.d(TAG, "No state file found, creating new state")
            createNewState()
        }
    }
    
    /**
     * محاولة تحميل الملف الاحتياطي
     */
    private fun tryLoadBackup(): UserState {
        return if (backupFile.exists()) {
            try {
                Log.d(TAG, "Loading from backup file")
                FileReader(backupFile).use { reader ->
                    currentState = gson.fromJson(reader, UserState::class.java)
                    // Saving again right away rewrites the main state file from the recovered
                    // backup contents. The unreadable main file goes first, so that saveState
                    // does not copy it over the good backup.
                    stateFile.delete()
                    // With the main file already deleted, saveState skips its backup copy, so the
                    // good backup survives. The rewrite also refreshes lastUpdated. Its Boolean
                    // result is ignored, so the recovered state is returned even if the write
                    // fails.
                    saveState(currentState)
                }
                currentState
            } catch (e: Exception) {
                Log.e(TAG, "Backup file also corrupted, creating new state", e)
                createNewState()
            }
        } else {
            Log.w(TAG, "No backup file found, creating new state")
            createNewState()
        }
    }
    
    /**
     * إنشاء حالة جديدة
     */
    private fun createNewState(): UserState {
        // Only userId and lastUpdated are set; every other field takes the UserState defaults.
        // saveState then stamps lastUpdated once more.
        currentState = UserState(
            userId = UUID.randomUUID().toString(),
            lastUpdated = System.currentTimeMillis()
        )
        saveState(currentState)
        return currentState
    }
    
    /**
     * حفظ الحالة في الملف
     */
    fun saveState(state: UserState = currentState): Boolean {
        // The existing file is copied to the backup before being overwritten, so an interrupted
        // write still leaves the last saved version in the backup. The default argument is read at
        // call time, so saveState() persists whatever currentState holds. The method returns false
        // on any exception. By then currentState may already hold the new timestamp, even though
        // the write did not finish.
        return try {
            // إنشاء نسخة احتياطية قبل الحفظ
            if (stateFile.exists()) {
                stateFile.copyTo(backupFile, overwrite = true)
            }
            
            // تحديث الطابع الزمني
            val updatedState = state.copy(lastUpdated = System.currentTimeMillis())
            currentState = updatedState
            
            // حفظ الحالة الجديدة
            FileWriter(stateFile).use { writer ->
                gson.toJson(updatedState, writer)
            }
            
            Log.d(TAG, "State saved successfully to: ${stateFile.absolutePath}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error saving state", e)
            false
        }
    }
    
    /**
     * تحديث حالة التشغيل
     */
    fun updatePlaybackState(
        isPlaying: Boolean,
        isPaused: Boolean = false,
        reader: String = "",
        trackName: String = "",
        trackUrl: String = "",
        trackIndex: Int = 0,
        currentPosition: Int = 0,
        duration: Int = 0,
        startTime: Int = 0
    ) {
        // Every field is replaced. Arguments left out fall back to their defaults, not to the
        // previous playback values. For example, omitting trackIndex resets it to 0.
        val newPlaybackState = PlaybackState(
            isPlaying = isPlaying,
            isPaused = isPaused,
            reader = reader,
            trackName = trackName,
            trackUrl = trackUrl,
            trackIndex = trackIndex,
            currentPosition = currentPosition,
            duration = duration,
            startTime = startTime,
            lastSaveTime = System.currentTimeMillis()
        )
        
        // The state changes in memory first, and the no-argument saveState then writes it; a
        // failed save is not reported to the caller.
        currentState = currentState.copy(playbackState = newPlaybackState)
        saveState()
    }
    
    /**
     * تحديث التفضيلات
     */
    fun updatePreferences(
        language: String? = null,
        onlineMode: Boolean? = null,
        downloadMode: Boolean? = null,
        lastSelectedReader: String? = null
    ) {
        val currentPrefs = currentState.userPreferences
        // A null argument keeps the existing value, so this method cannot set a preference to
        // null.
        val newPrefs = currentPrefs.copy(
            language = language ?: currentPrefs.language,
            onlineMode = onlineMode ?: currentPrefs.onlineMode,
            downloadMode = downloadMode ?: currentPrefs.downloadMode,
            lastSelectedReader = lastSelectedReader ?: currentPrefs.lastSelectedReader
        )
        
        currentState = currentState.copy(userPreferences = newPrefs)
        saveState()
    }
    
    /**
     * إضافة سجل إلى التاريخ
     */
    fun addToHistory(trackName: String, reader: String, completedPercentage: Int = 100) {
        val historyEntry = HistoryEntry(
            trackName = trackName,
            reader = reader,
            timestamp = System.currentTimeMillis(),
            completedPercentage = completedPercentage
        )
        
        val newHistory = currentState.playbackHistory.toMutableList()
        // The newest entry goes to index 0, so the history reads newest first.
        newHistory.add(0, historyEntry) // إضافة في البداية
        
        // الاحتفاظ بآخر 50 سجل فقط
        if (newHistory.size > MAX_HISTORY_ENTRIES) {
            // Removes one entry per call. With 50 entries, adding one gives 51, and dropping the
            // last index brings it back to 50 without the oldest record.
            newHistory.removeAt(newHistory.size - 1)
        }
        
        currentState = currentState.copy(playbackHistory = newHistory)
        saveState()
    }
    
    /**
     * مسح حالة التشغيل
     */
    fun clearPlaybackState() {
        // Replaces the playback state with a default PlaybackState; preferences and history are
        // untouched.
        currentState = currentState.copy(playbackState = PlaybackState())
        saveState()
        Log.d(TAG, "Playback state cleared")
    }
    
    /**
     * الحصول على الحالة الحالية
     */
    fun getState(): UserState = currentState
    
    /**
     * الحصول على حالة التشغيل
     */
    fun getPlaybackState(): PlaybackState = currentState.playbackState
    
    /**
     * الحصول على التفضيلات
     */
    fun getPreferences(): UserPreferences = currentState.userPreferences
    
    /**
     * الحصول على التاريخ
     */
    fun getHistory(): List<HistoryEntry> = currentState.playbackHistory
    
    /**
     * تصدير الحالة كـ JSON String
     */
    fun exportAsJson(): String = gson.toJson(currentState)
    
    /**
     * الحصول على مسار ملف الحالة
     */
    fun getStateFilePath(): String = stateFile.absolutePath
    
    /**
     * ترحيل البيانات من SharedPreferences القديمة
     */
    fun migrateFromSharedPreferences(context: Context): Boolean {
        // Returns true only when values were copied, and false when skipped, when there is nothing
        // to migrate or on an exception. The skip test uses stateFileExisted, captured before init
        // ran. On a first start createNewState has already written a file, but the flag is still
        // false, so migration proceeds.
        return try {
            // إذا كان الملف موجوداً مسبقاً، لا حاجة للترحيل
            if (stateFileExisted && currentState.userId.isNotEmpty()) {
                Log.d(TAG, "Migration already completed, skipping")
                return false
            }
            
            // Uses the context passed in here, not the constructor's, to open the MediaPlayerPrefs
            // store.
            val prefs = context.getSharedPreferences("MediaPlayerPrefs", Context.MODE_PRIVATE)
            
            // The currentUrl key alone decides whether there is anything to migrate.
            if (!prefs.contains("currentUrl")) {
                Log.d(TAG, "No SharedPreferences data to migrate")
                return false
            }
            
            Log.d(TAG, "Migrating data from SharedPreferences to state file")
            
            // نقل بيانات التشغيل
            val isPlaying = prefs.getBoolean("isPlaying", false)
            // The elvis operator turns a possible null from getString into an empty string to
            // match the non-null parameters.
            val currentReader = prefs.getString("currentReader", "") ?: ""
            val trackName = prefs.getString("trackName", "") ?: ""
            val currentUrl = prefs.getString("currentUrl", "") ?: ""
            val currentPosition = prefs.getInt("currentPosition", 0)
            val duration = prefs.getInt("duration", 0)
            val startTime = prefs.getInt("startTime", 0)
            
            // trackIndex and isPaused have no stored counterpart and are fixed at 0 and false.
            // This call also persists the state. The SharedPreferences entries stay in place; only
            // the check at the top prevents a repeat.
            updatePlaybackState(
                isPlaying = isPlaying,
                isPaused = false,
                reader = currentReader,
                trackName = trackName,
                trackUrl = currentUrl,
                trackIndex = 0,
                currentPosition = currentPosition,
                duration = duration,
                startTime = startTime
            )
            
            Log.d(TAG, "Migration completed successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error during migration", e)
            false
        }
    }
}

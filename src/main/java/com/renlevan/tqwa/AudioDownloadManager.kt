/*
 * Downloads audio files over HTTP into an app-specific music folder and answers per-track queries
 * about them. A track id maps to "<id>.opus" inside a "downloads" subfolder. downloadTrack
 * launches a background coroutine that streams the body into "<id>.temp" through downloadFile,
 * then renames it to the .opus name. Progress, completion and errors reach the registered listener
 * on the main dispatcher, so setProgressListener should be called before downloadTrack.
 * cancelAllDownloads ends the shared scope.
 */
package com.renlevan.tqwa

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manages downloading audio files from server URLs to local storage
 */
class AudioDownloadManager(private val context: Context) {
    
    companion object {
        private const val TAG = "AudioDownloadManager"
    }
    
    /**
     * SupervisorJob keeps one failed download from cancelling the others launched here, and the IO
     * dispatcher carries the blocking network and file work.
     */
    private val downloadScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    /**
     * All callbacks are invoked on the main dispatcher. Progress is a whole percentage, or 0 when
     * the server gives no length.
     */
    interface DownloadProgressListener {
        fun onProgressUpdate(trackId: String, progress: Int)
        fun onDownloadComplete(trackId: String, localPath: String)
        fun onDownloadError(trackId: String, error: String)
    }
    
    /**
     * Read afresh at each callback, so swapping or clearing the listener mid-download affects only
     * the callbacks that follow.
     */
    private var progressListener: DownloadProgressListener? = null
    
    fun setProgressListener(listener: DownloadProgressListener?) {
        progressListener = listener
    }
    
    // Get the downloads directory
    private fun getDownloadsDirectory(): File {
        // Each lookup rebuilds this path and creates the folder when absent, so callers need no
        // setup step.
        val downloadsDir = File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "downloads")
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs()
            Log.d(TAG, "Created downloads directory: ${downloadsDir.absolutePath}")
        }
        return downloadsDir
    }
    
    // Check if a track is already downloaded
    fun isTrackDownloaded(trackId: String): Boolean {
        // Only the final .opus name counts, so a .temp file left by an unfinished download is not
        // reported as downloaded.
        val opusFile = File(getDownloadsDirectory(), "$trackId.opus")
        return opusFile.exists()
    }
    
    // Get local path for a downloaded track (null if not downloaded)
    fun getLocalPath(trackId: String): String? {
        val opusFile = File(getDownloadsDirectory(), "$trackId.opus")
        return if (opusFile.exists()) opusFile.absolutePath else null
    }
    
    // Download a track file
    fun downloadTrack(trackId: String, url: String) {
        Log.d(TAG, "Starting download for track: $trackId from $url")
        
        // Returns at once; the caller learns the outcome only through the listener.
        downloadScope.launch {
            try {
                // Writing to a temporary name keeps isTrackDownloaded and getLocalPath from seeing
                // a partly written file.
                val tempFile = File(getDownloadsDirectory(), "$trackId.temp")
                val opusFile = File(getDownloadsDirectory(), "$trackId.opus")
                
                // Download the file
                downloadFile(url, tempFile, trackId)
                
                // If download successful, move temp file to final location
                if (tempFile.exists()) {
                    // downloadFile rethrows on failure, so this point is reached only after the
                    // whole body has been copied.
                    tempFile.renameTo(opusFile)
                    Log.d(TAG, "Download completed for $trackId: ${opusFile.absolutePath}")
                    
                    withContext(Dispatchers.Main) {
                        progressListener?.onDownloadComplete(trackId, opusFile.absolutePath)
                    }
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "Error downloading track $trackId", e)
                // A throwable without a message is reported as "Unknown error".
                withContext(Dispatchers.Main) {
                    progressListener?.onDownloadError(trackId, e.message ?: "Unknown error")
                }
            }
        }
    }
    
    // Download file with progress updates
    private suspend fun downloadFile(url: String, destFile: File, trackId: String) {
        withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            try {
                val urlObj = URL(url)
                connection = urlObj.openConnection() as HttpURLConnection
                connection.connect()
                
                // HttpURLConnection reports -1 here when the response carries no length.
                val totalBytes = connection.contentLength
                inputStream = connection.inputStream
                outputStream = FileOutputStream(destFile)
                
                val buffer = ByteArray(8192)
                var downloadedBytes = 0L
                var bytesRead: Int
                
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    // downloadedBytes is a Long, so multiplying by 100 cannot overflow Int. For
                    // example, with totalBytes 2,000,000 and 500,000 bytes received, 500,000 * 100
                    // / 2,000,000 gives 25.
                    downloadedBytes += bytesRead
                    
                    // Report progress after every chunk
                    val progress = if (totalBytes > 0) {
                        (downloadedBytes * 100 / totalBytes).toInt()
                    } else {
                        0
                    }
                    
                    // Suspends on the main dispatcher after each chunk of up to 8192 bytes, so the
                    // listener runs before the next read.
                    withContext(Dispatchers.Main) {
                        progressListener?.onProgressUpdate(trackId, progress)
                    }
                }
                
                outputStream.flush()
                outputStream.close()
                inputStream.close()
                
                Log.d(TAG, "Download completed: ${destFile.absolutePath}")
                
            } catch (e: Exception) {
                Log.e(TAG, "Error downloading file", e)
                // Rethrown so the caller's catch reports the error and skips the rename.
                throw e
            } finally {
                // Runs on both success and failure, so the streams and connection are always released.
                outputStream?.close()
                inputStream?.close()
                connection?.disconnect()
            }
        }
    }
    
    // Delete a downloaded track
    fun deleteTrack(trackId: String): Boolean {
        // Only the .opus file is removed. The result is false when it is absent or the delete
        // fails.
        val opusFile = File(getDownloadsDirectory(), "$trackId.opus")
        return if (opusFile.exists()) {
            val deleted = opusFile.delete()
            Log.d(TAG, "Deleted track $trackId: $deleted")
            deleted
        } else {
            Log.w(TAG, "Track $trackId not found for deletion")
            false
        }
    }
    
    // Cancel all downloads
    fun cancelAllDownloads() {
        // Cancelling the scope also cancels its job, so downloadTrack calls made afterwards launch
        // nothing. Running downloads stop at their next suspension, such as the progress
        // withContext.
        downloadScope.cancel()
        Log.d(TAG, "Cancelled all downloads")
    }
}

/*
 * Downloads a list of songs concurrently and publishes running counts to DownloadManager's batch
 * progress state. Each song runs in its own async coroutine gated by a semaphore, downloads on the
 * IO dispatcher and is then counted as completed or failed. Once all coroutines are awaited, a
 * final snapshot is stored and returned.
 */
package com.lanlavia.android.download

import android.content.Context
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.preferences.AudioQuality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.runBatchDownload(
    songs: List<Song>,
    maxConcurrent: Int,
    context: Context,
    quality: AudioQuality
): Result<DownloadManager.BatchDownloadProgress> {
    return try {
        val totalCount = songs.size
        var completedCount = 0
        var failedCount = 0
        // Progress is reset before any coroutine launches, so the later copy calls have a non-null
        // value to update.
        DownloadManager._batchDownloadProgress.value = DownloadManager.BatchDownloadProgress(
            total = totalCount, completed = 0, failed = 0, downloading = 0
        )
        // With maxConcurrent = 3 and 10 songs, all 10 coroutines start but only 3 hold a permit at
        // once. A value of 0 or less makes Semaphore throw, and the outer catch turns that into a
        // failure.
        val semaphore = Semaphore(maxConcurrent)
        val jobs = songs.map { song ->
            async {
                semaphore.withPermit {
                    try {
                        DownloadManager._batchDownloadProgress.value = DownloadManager._batchDownloadProgress.value?.copy(
                            downloading = DownloadManager._batchDownloadProgress.value!!.downloading + 1, currentSong = song.name
                        )
                        val result = withContext(Dispatchers.IO) { startDownloadBody(context, song, quality) }
                        // A failed Result and a thrown exception both count as failed, and either
                        // way downloading drops by one.
                        if (result.isSuccess) {
                            completedCount++
                            DownloadManager._batchDownloadProgress.value = DownloadManager._batchDownloadProgress.value?.copy(completed = completedCount, downloading = DownloadManager._batchDownloadProgress.value!!.downloading - 1)
                        } else {
                            failedCount++
                            DownloadManager._batchDownloadProgress.value = DownloadManager._batchDownloadProgress.value?.copy(failed = failedCount, downloading = DownloadManager._batchDownloadProgress.value!!.downloading - 1)
                        }
                        result
                    } catch (e: Exception) {
                        failedCount++
                        DownloadManager._batchDownloadProgress.value = DownloadManager._batchDownloadProgress.value?.copy(failed = failedCount, downloading = DownloadManager._batchDownloadProgress.value!!.downloading - 1)
                        Result.failure(e)
                    }
                }
            }
        }
        // The results are discarded here; awaiting only ensures every song has finished before the
        // totals are read.
        jobs.map { it.await() }
        // The snapshot is built fresh from the counters with downloading forced to 0, rather than
        // copied from the live value.
        val finalProgress = DownloadManager.BatchDownloadProgress(total = totalCount, completed = completedCount, failed = failedCount, downloading = 0)
        DownloadManager._batchDownloadProgress.value = finalProgress
        Result.success(finalProgress)
    } catch (e: Exception) {
        DownloadManager._batchDownloadProgress.value = null
        Result.failure(e)
    }
}

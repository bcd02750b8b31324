/*
 * Reads download records from the DAO as Flows and one-shot queries, and hands starting and
 * deleting to the download package along with this repository's Context. Live per-song states come
 * from DownloadManager's shared StateFlow. The DAO is fetched once at construction, so every
 * member reads the same database. fixLegacyData rewrites stored songIds in place.
 */
package com.lanlavia.android.data.repository

import android.content.Context
import com.lanlavia.android.data.database.AppDatabase
import com.lanlavia.android.data.database.DownloadDao
import com.lanlavia.android.data.database.entity.DownloadEntity
import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.preferences.AudioQuality
import com.lanlavia.android.download.DownloadManager
import com.lanlavia.android.download.deleteSongDownload
import com.lanlavia.android.download.startDownloadBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Thin layer over the download table and DownloadManager; starting and deleting go through
 * the download package, not the DAO.
 */
class DownloadRepository(private val context: Context) {
    private val downloadDao: DownloadDao = AppDatabase.getDatabase(context).downloadDao()

    /**
     * Each access calls the DAO again and returns a new Flow rather than a cached one.
     */
    val allDownloads: Flow<List<DownloadEntity>> get() = downloadDao.getAllDownloads()
    val activeDownloads: Flow<List<DownloadEntity>> get() = downloadDao.getActiveDownloads()
    val completedDownloads: Flow<List<DownloadEntity>> get() = downloadDao.getCompletedDownloads()

    suspend fun isDownloaded(songId: String): Boolean {
        return downloadDao.isDownloaded(songId)
    }

    suspend fun getDownloadBySongId(songId: String): DownloadEntity? {
        return downloadDao.getDownloadBySongId(songId)
    }

    suspend fun startDownload(song: Song, quality: AudioQuality): Result<String> {
        // The whole start body runs on the IO dispatcher, and its Result is returned unchanged.
        return withContext(Dispatchers.IO) { startDownloadBody(context, song, quality) }
    }

    suspend fun deleteDownload(songId: String): Result<Unit> {
        // Runs in the caller's context, so any thread switching is left to deleteSongDownload.
        return deleteSongDownload(context, songId)
    }

    val downloadStates: StateFlow<Map<String, DownloadManager.DownloadState>>
        get() = DownloadManager.downloadStates

    // 修复旧数据 songId 问题
    suspend fun fixLegacyData(): Pair<Int, Int> {
        var success = 0
        var failed = 0
        // Works on a one-time snapshot, so rows added during the loop are not visited.
        val allDownloads = downloadDao.getAllDownloadsOnce()
        
        for (download in allDownloads) {
            try {
                // 检查 songId 是否有下划线（旧格式）
                if (download.songId.contains("_")) {
                    val parts = download.songId.split("_")
                    if (parts.size >= 2) {
                        // Keeps only the text after the last underscore, so "abc_123" becomes
                        // "123" and "a_b_9" becomes "9".
                        val cleanId = parts.last()
                        val updatedDownload = download.copy(songId = cleanId)
                        downloadDao.updateDownload(updatedDownload)
                        success++
                    }
                }
            } catch (e: Exception) {
                failed++
            }
        }
        
        // Rows without an underscore count as neither success nor failure, and failed counts only
        // thrown exceptions.
        return Pair(success, failed)
    }
}

/*
 * Reads and writes download records, with updates and deletes keyed by songId. The unique songId
 * index makes each of those target at most one row. The Flow queries re-emit whenever the
 * downloads table changes; the suspend ones read or write once.
 */
package com.lanlavia.android.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lanlavia.android.data.database.entity.DownloadEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {

    @Query("SELECT * FROM downloads ORDER BY createdAt DESC")
    fun getAllDownloads(): Flow<List<DownloadEntity>>

    // 未完成的（下载中与失败的）
    @Query("SELECT * FROM downloads WHERE status != :completedStatus ORDER BY createdAt DESC")
    fun getActiveDownloads(completedStatus: String = "COMPLETED"): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM downloads WHERE status = :status ORDER BY completedAt DESC")
    fun getCompletedDownloads(status: String = "COMPLETED"): Flow<List<DownloadEntity>>

    /**
     * EXISTS yields 0 or 1, which Room maps to false or true. A row that is still downloading or
     * has failed gives false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM downloads WHERE songId = :songId AND status = :status)")
    suspend fun isDownloaded(songId: String, status: String = "COMPLETED"): Boolean

    @Query("SELECT * FROM downloads WHERE songId = :songId")
    suspend fun getDownloadBySongId(songId: String): DownloadEntity?

    @Query("SELECT * FROM downloads")
    suspend fun getAllDownloadsOnce(): List<DownloadEntity>

    // 同一首歌再次下载时替换旧记录
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownload(download: DownloadEntity): Long

    @Update
    suspend fun updateDownload(download: DownloadEntity)

    /**
     * errorMessage defaults to null, so a status change made without one clears any earlier error.
     */
    @Query("UPDATE downloads SET status = :status, errorMessage = :errorMessage WHERE songId = :songId")
    suspend fun updateStatus(songId: String, status: String, errorMessage: String? = null)

    @Query("UPDATE downloads SET progress = :progress, downloadedSize = :downloadedSize WHERE songId = :songId")
    suspend fun updateProgress(songId: String, progress: Int, downloadedSize: Long)

    /**
     * fileSize is copied from the row's own downloadedSize column, so the last updateProgress
     * value becomes the final size. For example, if the last progress write stored 5,000,000
     * bytes, fileSize becomes 5,000,000.
     */
    @Query("UPDATE downloads SET status = :status, progress = :progress, filePath = :filePath, fileSize = downloadedSize, completedAt = :completedAt WHERE songId = :songId")
    suspend fun markAsCompleted(songId: String, filePath: String, completedAt: Long, status: String = "COMPLETED", progress: Int = 100)

    @Query("DELETE FROM downloads WHERE songId = :songId")
    suspend fun deleteDownloadBySongId(songId: String)
}

/*
 * Immutable record of one song download, holding its metadata, status, progress and file details,
 * with defaults describing a newly queued pending task.
 */
package com.lanlavia.android.data.model

/**
 * createdAt is taken at construction, and copy() keeps the original value unless it is passed in.
 */
data class DownloadTask(
    val songId: String,
    val songName: String,
    val artist: String,
    val album: String,
    val albumArt: String,
    val platform: String,
    val status: DownloadStatus = DownloadStatus.PENDING,
    val progress: Int = 0,
    val downloadUrl: String? = null,
    val filePath: String? = null,
    val fileSize: Long = 0,
    val downloadedSize: Long = 0,
    val errorMessage: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val completedAt: Long? = null
)

/*
 * Describes one row of the downloads table. The unique songId index makes a second insert for the
 * same song conflict, and insertDownload's REPLACE strategy resolves that conflict.
 */
package com.lanlavia.android.data.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 下载记录；每首歌（songId）只有一条，status 为 DownloadStatus 的名字（DOWNLOADING / FAILED / COMPLETED）
 */
@Entity(
    tableName = "downloads",
    indices = [Index(value = ["songId"], unique = true)]
)
/**
 * createdAt defaults to the construction time in milliseconds.
 */
data class DownloadEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val songId: String,
    val songName: String,
    val artist: String,
    val album: String,
    val picUrl: String,
    val platform: String,
    val quality: String,
    val status: String,
    val progress: Int = 0,
    val filePath: String? = null,
    val fileSize: Long = 0,
    val downloadedSize: Long = 0,
    val errorMessage: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val completedAt: Long? = null
)

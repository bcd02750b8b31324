package com.lanlavia.android.data.model

/**
 * 当前播放队列备份数据
 */
data class CurrentPlaylistBackup(
    val playlist: List<BackupSong>,
    val playlistId: String?,
    val currentIndex: Int
)
